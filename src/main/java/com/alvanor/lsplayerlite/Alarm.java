/*
 * Runs a once-a-day job that collects, from each configured share folder, the images whose
 * filename date falls on today's month and day. It saves them locally with an HT_ prefix and posts
 * a notification that opens Hoptime. SetAlarm schedules a daily wake-up broadcast at about 03:30
 * and CancelAlarm removes it. onReceive holds a partial wake lock and does the work on a new
 * thread, but only between 03:00 and 04:59. The work is a chain: getItemList lists curdir into the
 * static ar, then dohoptime filters and downloads the matches, moves curdir to the next entry of
 * hoparr and calls getItemList again until every folder is done. Connection settings, the login
 * cookie and the hop counters live in instance fields shared by all these steps, so onReceive must
 * set them before the first getItemList call.
 */
package com.alvanor.lsplayerlite;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;

public class Alarm extends BroadcastReceiver {  
    public void onReceive(Context context, Intent intent) {
          
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
          
        // A partial wake lock keeps the CPU running after onReceive returns, because the work
        // continues on the thread below; the thread releases it as its last step.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lsplayer");
        wl.acquire();

  	   // Kept in a field because the worker thread, getItemList and dohoptime (for its
  	   // notification) all need it after onReceive has returned.
  	   mycontext=context;
  	   Thread t = new Thread() {
             public void run() {
            	 Log.e("hi","START PROCESS");
               	Calendar cal = Calendar.getInstance();
               	cal.setTime(new Date());
               	int hour = cal.get(Calendar.HOUR_OF_DAY);
               	Log.e("hi","it is hour "+hour);
               	// Accepts 03:00 through 04:59, the window around the 03:30 trigger from SetAlarm,
               	// since inexact delivery can shift it; a broadcast outside this window only
               	// releases the lock.
               	if (hour>=3 && hour <=4) {       		
               		
               		settings = mycontext.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
               		String hopdirs = settings.getString("hoptimedir2", "");
           	    	// An empty preference splits into one empty element, so the next line forces
           	    	// the count to zero; for example "a,b" gives two folders and "" gives none.
           	    	hoparr = hopdirs.split(",");
           	    	int hoplength = hoparr.length;
           	    	if (hopdirs.equals("")) hoplength = 0;
           	    	
           	    	
           	    	if (hoplength>0) {
           	    		// Setting timehopping makes getItemList hand its listing to dohoptime;
           	    		// hopcount indexes hoparr, and hoppicct counts downloads across all
           	    		// folders.
           	    		timehopping = true;
	       				hopcount = 0;
	   	    	    	hoppicct = 0;
	   	    	    	curdir = hoparr[hopcount];   

					    cacheDir = Environment.getExternalStorageDirectory();
			            File f = new File(cacheDir.toString() + "/lsplayer/");
			            f.mkdirs();
			            
			            File dir = new File(Environment.getExternalStorageDirectory().toString() + "/lsplayer/");
			    		if (dir.exists()) {
			    			// Removes every HT_ file left from an earlier run so only today's
			    			// downloads are shown; files renamed to SV_ by Hoptime are left alone.
			    			File[] files = dir.listFiles();
			    			if (files != null && files.length > 0) {
			
			    				for (int i=0; i<files.length; i++) {				
			    					if (files[i].getName().contains("HT_"))
			    						files[i].delete();
			    				}
			    			}
			    		}
		            
            		if (settings.getBoolean("useSSL", false))
            			useSSL = true;
			        if (useSSL) hostname = "https://";
			        else hostname = "http://";
			        hostname = hostname + settings.getString("txtHostname", "") + ":" + settings.getString("txtPort", "");
			        sharedir = "/shares/" + settings.getString("txtShare", "");
			        sharedirraw = settings.getString("txtShare", "");
			        username = settings.getString("txtUsername", "");
			        password = settings.getString("txtPassword", "");
			        // useNewfirmware selects the cookie login and listing in getItemList and the
			        // cookie headers in downloadPicFile.
			        if (settings.getBoolean("rblFirmwareNew", false)) {
			        	useNewfirmware = true;
			        }
			        // With credentials off, loggedIn is preset so the new-firmware branch skips
			        // login and lists with the empty cookie.
			        if (settings.getBoolean("useUsernamePass", false)) {
			        	useUsernamePass = true;
			        } else loggedIn = true;    
	
			        getItemList();

           	    	}
               	}
               	wl.release();
             }
          };
          t.start();
  	       
          
    
    }

    /**
     * The first trigger is 03:30 today; if that time has already passed, AlarmManager delivers it
     * right away, then roughly once a day. The PendingIntent is built the same way as in
     * CancelAlarm so both refer to one alarm.
     */
    public void SetAlarm(Context context)
    {
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, Alarm.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
       
        calendar.set(Calendar.HOUR_OF_DAY,3);
        calendar.set(Calendar.MINUTE,30);

        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

    /**
     * An equal Intent with request code 0 yields a PendingIntent matching the one from SetAlarm,
     * which cancel needs in order to find it.
     */
    public void CancelAlarm(Context context)
    {
        Intent intent = new Intent(context, Alarm.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
	
	public static final String PREFS_NAME = "MyPrefsFile";
	private Boolean useUsernamePass = false;
	private Boolean useSSL = false;
	private Boolean loggedIn = false;
	private String loggedInCookie = "";
	private Boolean useNewfirmware = false;
	
	private String curdir = "/";
	private SharedPreferences settings;
	private Boolean timehopping = false;
	private int hopcount = 0;
    private int hoppicct = 0;

	private Context mycontext;
	private String[] hoparr;

	private String hostname, username, password, sharedir, sharedirraw;
	private File cacheDir;
	
	/**
	 * Holds the current folder listing; getItemList replaces it and dohoptime reads it, and
	 * because it is static all instances share it.
	 */
	public static ArrayList<String> ar;
	
	  /**
	   * Picks one of three listing calls from the firmware and credential flags, building the
	   * old-firmware URL with or without the /login path. After a listing, timehopping hands
	   * control to dohoptime, which may call back into this method for the next folder, so a whole
	   * run is one recursive chain.
	   */
	  public void getItemList(){
		  
		try{
	        if (useNewfirmware) {
	        	if (!loggedIn) {        	
	            	loggedInCookie = RestClient.login(hostname,username,password);
	            	// An empty cookie means the login gave nothing, so the listing falls back to
	            	// an empty list.
	            	if (!loggedInCookie.equals("")) loggedIn = true;
	        	}
	        	if (loggedIn)
	        		ar = RestClient.connect(loggedInCookie,hostname, curdir, sharedirraw, useNewfirmware);
	        	else ar = new ArrayList<String>();
	        }
	    	else if (useUsernamePass) {
				String oldUrl = hostname + "/login/cgi" + "?action=getJSONRPC";
				ar = RestClient.connectOld(oldUrl,username,password,curdir,useUsernamePass,sharedirraw);
			}
			else {
				String oldUrl = hostname + "/cgi" + "?action=getJSONRPC";
				ar = RestClient.connectOld(oldUrl,username,password,curdir,useUsernamePass,sharedirraw);
			}
	
    	  
	    	if (timehopping) {	    		
	    		// Cleared before the call so the fallback below does not run dohoptime a second
	    		// time for the same folder.
	    		timehopping = false;
	    		dohoptime();
	    	}
        	
        }
        catch (JSONException e) {
    		Log.e("hi",e.getMessage()+e.getStackTrace().toString());
             e.printStackTrace();
        }
    	catch (Exception e) {
    		Log.e("hi",e.getMessage()+e.getStackTrace());
       	 e.printStackTrace();
        }
		// Still set only when the listing threw before the flag was cleared; an empty list lets
		// dohoptime skip this folder and still advance to the next one.
		if (timehopping) {
			timehopping = false;
			ar = new ArrayList<String>();
			dohoptime();
		}
	  }

	/**
	 * Keeps the names in ar dated today's month and day and downloads each as HT_<name> under
	 * cacheDir/lsplayer. It then advances hopcount and either posts the notification or restarts
	 * listing for the next folder.
	 */
	private void dohoptime() {
		Calendar today = Calendar.getInstance();
        List<String> dlar = new ArrayList<String>(); 
        for(int i = 0; i < ar.size(); i++){
        	if (ar.get(i).indexOf("_")!=-1 || ar.get(i).indexOf(" ")!=-1) {				
        		try {
        			// The part count picks the format. Two parts read the first as MMddyy
        			// ("061512_a.jpg" is 15 June 2012). One part means there is no underscore, so
        			// the text before the first space is read as yyyy-MM-dd. Three or more read
        			// the second part as yyyyMMdd ("IMG_20120615_1.jpg"). A name that fails to
        			// parse is skipped.
        			String[] tmp = ar.get(i).split("_");
        			Calendar comparedate = Calendar.getInstance();
        			if (tmp.length == 2) {    				
        				SimpleDateFormat df2 = new SimpleDateFormat("MMddyy");
        		        comparedate.setTime(df2.parse(tmp[0]));        		        
        		        
        			} else if (tmp.length == 1) {
        				tmp = ar.get(i).split(" ");
        				SimpleDateFormat df3 = new SimpleDateFormat("yyyy-MM-dd");
        				comparedate.setTime(df3.parse(tmp[0]));
        			} else {
        				SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        		        comparedate.setTime(df.parse(tmp[1]));
        			}
        			
        			// The year is ignored, so matching photos from any year are kept.
        			if (today.get(Calendar.MONTH)==comparedate.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH)==comparedate.get(Calendar.DAY_OF_MONTH) ) {
        				dlar.add(ar.get(i));
        			}
        		} catch (ParseException e) {   		
        			e.printStackTrace();
        		}
        	}	        		        	
        }
        
		
		for(int i = 0; i < dlar.size(); i++) {
			String url;
			// URLEncoder turns "/" into %2F and spaces into "+", so the next two lines restore the
			// slashes and use %20; for example, curdir "/pics/" and "a b.jpg" end as
			// "/pics/a%20b.jpg".
			if (useNewfirmware) url = hostname + "/rpc/cat"  +  URLEncoder.encode(curdir+dlar.get(i));
        	else url = hostname + sharedir + URLEncoder.encode(curdir+dlar.get(i));
        	        
	       	 	url = url.replace("%2F", "/");
	       	 	url = url.replace("+", "%20");
        	try {
        		File picDir = new File(cacheDir, "lsplayer");
        		// A name that resolves outside the lsplayer folder, such as one containing "../",
        		// is skipped before anything is downloaded.
        		if (!isInsideFolder(picDir, new File(picDir, "HT_"+dlar.get(i)))) continue;
        		
        		downloadPicFile(url,"HT_"+dlar.get(i));
        		String file = cacheDir + "/lsplayer/HT_"+dlar.get(i);
                ExifInterface exifInterface = new ExifInterface(file);
                String orientation = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
                // Only orientation "6" is handled. The picture is decoded downsampled towards
                // 500x500, rotated 90 degrees and written back over the download as JPEG at
                // quality 100, so the stored copy is smaller than the original.
                if ("6".equals(orientation)) {
	                Matrix mat = new Matrix();
	                Bitmap bMap = decodeSampledBitmap(file, 500, 500);
 
	                mat.postRotate(90);
	                Bitmap bMapRotate = Bitmap.createBitmap(bMap, 0, 0,
	                bMap.getWidth(), bMap.getHeight(), mat, true);
	                
	                OutputStream fOutputStream = new FileOutputStream(file);
	
	                bMapRotate.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
	
	                fOutputStream.flush();
	                fOutputStream.close();
                }
                // Counts every file handled without an IOException, across all folders; the count
                // decides below whether a notification is posted.
                hoppicct++;
        	}
        	catch (IOException e) {
                 e.printStackTrace();
            }
		}
		hopcount++;        	
		// After the last folder, a notification is posted only if at least one picture was saved;
		// otherwise the run ends silently.
		if (hopcount==hoparr.length) {
			if (hoppicct != 0) {

		        NotificationManager mNotifyMgr = (NotificationManager) mycontext.getSystemService(Context.NOTIFICATION_SERVICE);
		        int icon = android.R.drawable.stat_sys_download_done;        // icon from resources
		        CharSequence tickerText = "LinkStation Player HopTime Downloaded!";              // ticker-text
		        long when = System.currentTimeMillis();         // notification time
		        CharSequence contentTitle = "Today's HopTime is ready!";  // message title
		        CharSequence contentText = "LinkStation Player";      // message text
		        Notification notification = new Notification(icon, tickerText, when);

		        Intent myIntent = new Intent(mycontext, Hoptime.class);
		        
		        PendingIntent contentIntent = PendingIntent.getActivity(mycontext, Intent.FLAG_ACTIVITY_SINGLE_TOP,  myIntent, 0);
		
		        notification.setLatestEventInfo(mycontext, contentTitle, contentText, contentIntent);
		        // Auto-cancel removes the notification when it is tapped, and the fixed id 2 makes
		        // a later run replace it rather than add another.
		        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		        final int NOTIFICATION_ID = 2;
		
		        // Pass the Notification to the NotificationManager:
		        mNotifyMgr.notify(NOTIFICATION_ID, notification);
			}
		} else {
			// Moves to the next folder and re-enters getItemList with timehopping set; each folder
			// adds one level of recursion until hopcount reaches hoparr.length.
			curdir = hoparr[hopcount];   	
			timehopping = true;
			ar.clear();
            ar.add(0,"..");
          	getItemList();
		}
	}

	/**
	 * Fetches url with the auth headers for the current mode and streams the body into
	 * cacheDir/lsplayer/filename. The client is created per call, and finally shuts its connection
	 * manager down whether or not the download finished.
	 */
	private void downloadPicFile(String url, String filename) throws IOException {
			InputStream is = null;
			FileOutputStream fos = null;
			HttpClient httpclient = getHttpClient();	
			try {
				// Braces are percent-encoded because HttpGet parses the string as a URI, which
				// does not allow them raw.
				String s = url.replace("{", "%7B").replace("}", "%7D");
	            HttpGet urlget = new HttpGet(s);	
	            
				
				if (useNewfirmware) {
        			urlget.setHeader("Cookie", loggedInCookie);
                    urlget.setHeader("x-requested-with","XMLHttpRequest");
				} else if (useUsernamePass) {	            	
	            	// The Basic header carries the encoder's output for username:password.
	            	BASE64Encoder encoder = new BASE64Encoder();	            	
	            	String encoding = encoder.encode(username+":"+password);
		            urlget.setHeader("Authorization", "Basic " + encoding);
		        }
			    
	            HttpResponse response = httpclient.execute(urlget);
	            is = response.getEntity().getContent();
	
	            File mediaFile;
	            File mediaStorageDir;
	            mediaStorageDir = new File(cacheDir, "lsplayer");
	            mediaFile = new File(mediaStorageDir, filename);
	            // Repeats the caller's folder check just before the file is opened; when it fails,
	            // nothing is written and finally closes the connection.
	            if (!isInsideFolder(mediaStorageDir, mediaFile)) {
	            	return;
	            }
	            
	            fos = new FileOutputStream(mediaFile);

	            byte[] buf = new byte[16384];
	            int numread=0;
	            
	            Log.i("FileOutputStream","Download as " + filename +" (Length:"+response.getEntity().getContentLength()+")");
	            // read returns -1 at the end of the stream, which ends the loop; the 16 KB buffer
	            // only sets the chunk size.
	            while((numread=is.read(buf))>0){
	            	fos.write(buf,0,numread);
	            }
	            fos.flush();
	            fos.close();                                    
	
	            Log.i("FileOutputStream","Done downloading!");	      
	        } finally {
	        	if (fos != null) fos.close();
	        	httpclient.getConnectionManager().shutdown();
	        }
	}

	/**
	 * Canonical paths resolve ".." and links before the comparison; the appended separator stops a
	 * sibling such as /sdcard/lsplayer2/x from matching the base /sdcard/lsplayer.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Builds a fresh client for HTTP/1.1 with UTF-8 content, without the Expect: 100-continue
	 * handshake, with socket factories for http on port 80 and https on port 443, backed by a
	 * thread-safe connection manager.
	 */
	public static HttpClient getHttpClient()
	{
	    HttpParams params = new BasicHttpParams();
	    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	    HttpProtocolParams.setContentCharset(params, "utf-8");
	    params.setBooleanParameter("http.protocol.expect-continue", false);

	    // Register the "http" protocol scheme, it is required
	    // by the default operator to look up socket factories.
	    SchemeRegistry registry = new SchemeRegistry();
	    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    registry.register(new Scheme("https",new EasySSLSocketFactory(), 443));
	    ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

	    return new DefaultHttpClient(ccm, params);
	}
	
	/**
	 * Works in two passes: the first reads only the image size into options, and the second
	 * decodes the pixels using the sample size computed from that size.
	 */
	public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {

	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path, options);

	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    
	    return BitmapFactory.decodeFile(path, options);
	}
	
	/**
	 * Returns a power of two. For 4000x3000 and 500x500, the halves 2000x1500 divided by 1 and
	 * then 2 still exceed 500, so the factor doubles to 4; at 4, 2000/4 = 500 is no longer larger,
	 * so the loop stops and the bitmap decodes at 1000x750.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        // Double inSampleSize while both halved dimensions stay larger than the requested ones
	        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}
}

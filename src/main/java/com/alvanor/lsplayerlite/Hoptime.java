/*
 * Shows the HT_ images downloaded by Alarm as one web page, grouped under "N years ago today"
 * headings for one to nine years back, each with the weekday of the original date. Tapping an
 * image calls the Java object exposed to the page as "ok". That object offers to share the image,
 * or to save it by renaming HT_ to SV_ and asking the media scanner to index it. Pressing back
 * deletes every remaining HT_ file, so only saved images outlive the screen.
 */
package com.alvanor.lsplayerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Hoptime extends Activity {
	@Override
	public void onBackPressed() {
		// Deletion runs before the activity finishes; saved images have SV_ names and stay.
		File dir = new File(Environment.getExternalStorageDirectory().toString() + "/lsplayer/");
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null && files.length > 0) {

				for (int i=0; i<files.length; i++) {				
					if (files[i].getName().contains("HT_")) 
						files[i].delete();
				}
			}
		}
		super.onBackPressed();
	}

	
	@Override
	 public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.hoptime);

	  String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head><body>";
	  Calendar today = Calendar.getInstance();
		  File dir = new File(Environment.getExternalStorageDirectory().toString() + "/lsplayer/");
			if (dir.exists()) {
				File[] files = dir.listFiles();
				if (files != null && files.length > 0) {
					// Each pass checks every file for one year offset, so images are grouped by
					// year from newest to oldest; images dated this year are never listed.
					for (int yearinc=1; yearinc<10; yearinc++) {
						boolean headerprint = false;
						for (int i=0; i<files.length; i++) {				
							String fname = files[i].getName();
							if (fname.contains("HT_")) {
				
								Calendar cal = Calendar.getInstance();
								try {		    			
					    			// Names here still carry the HT_ prefix, so each format has
					    			// one more part than in Alarm. Three parts read the second as
					    			// MMddyy ("HT_061512_a.jpg"), two read yyyy-MM-dd from the
					    			// second, and more read the third as yyyyMMdd. If parsing
					    			// fails, cal keeps the current date and the file matches no
					    			// year below.
					    			String[] tmp = fname.split("_");
					    			if (tmp.length==3) {
					    				SimpleDateFormat df2 = new SimpleDateFormat("MMddyy");
						    	        cal.setTime(df2.parse(tmp[1]));		
						    	        fname = cal.get(Calendar.YEAR)+fname;
					    			} else if (tmp.length==2) {					    				
					    				SimpleDateFormat df3 = new SimpleDateFormat("yyyy-MM-dd");
					    				cal.setTime(df3.parse(tmp[1].split(" ")[0]));
					    			} else {
					    				SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
							    		cal.setTime(df.parse(tmp[2]));
					    			}
								}
								catch (ParseException e) { 
									
									e.printStackTrace();
								}
								
								if (fname.contains("HT_")) {
									if (cal.get(Calendar.YEAR)==today.get(Calendar.YEAR)-yearinc) {
										if (!headerprint) {
											// For example, yearinc 2 and a Friday date give "2
											// years ago today... (Fri)"; the header is written
											// once per year, before that year's first image.
											html = html + "<tr><td><h2>" + yearinc + " year";
											if (yearinc>1) html = html + "s";
											html = html + " ago today... (" + new SimpleDateFormat("EEE").format(cal.getTime()) +")</h2></td></tr>";
											headerprint=true;
										}									
								    	html = html + "<img border=0 width=100% src='file://"+ files[i].getAbsolutePath() +"' onclick='ok.performClick(this.src);' /><br />";
									}
								}
							}
						}
					}
				}				
			}
		  String prodid = "lsplayer";
		  String url = "https://play.google.com/store/apps/details?id=com.alvanor."+prodid;
		  html = html + "<center><h2 style='color:red'>LSPlayer Lite only shows 2 of your HopTime images.. <a href='" + url + "'>upgrade now</a> to see them all!</h2></center>";
	  
		  html = html + "</body></html>";
		  WebView mWebView = findViewById(R.id.webView1);
		  
		  mWebView.getSettings().setAllowFileAccess(true);
		  mWebView.getSettings().setDisplayZoomControls(false);
		  mWebView.getSettings().setLoadWithOverviewMode(true);
		  mWebView.getSettings().setUseWideViewPort(true);
		  
		  WebSettings ws = mWebView.getSettings();
		    ws.setJavaScriptEnabled(true);
		    
		    // Registered under the name "ok" used by each image's onclick; only methods marked
		    // @JavascriptInterface can be reached from the page.
		    mWebView.addJavascriptInterface(new Object()
		    {
		    	@JavascriptInterface
		        public void performClick(final String url)
		        {
		            CharSequence[] options = new CharSequence[] {"Share..", "Save.."};

		            AlertDialog.Builder builder = new AlertDialog.Builder(Hoptime.this);
		            builder.setItems(options, new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    // the user clicked on options[which]
		                    switch (which) {
		                        case 0: // share
		                            Intent intent = new Intent();
		                            intent.setAction(Intent.ACTION_SEND);
		                            intent.putExtra(Intent.EXTRA_TEXT, "Shared via HopTime in LinkStation Player (https://play.google.com/store/apps/details?id=com.alvanor.lsplayer)!");
		                            intent.putExtra(Intent.EXTRA_STREAM,Uri.parse(url));
		                            intent.setType("image/*");
		                            startActivity(Intent.createChooser(intent, "Share!"));
		                            break;
		                        case 1: // save
		                        	// Renaming HT_ to SV_ keeps the image out of the deletion in
		                        	// onBackPressed.
		                        	File f = new File(Uri.parse(url).getPath());
		                        	File f2 = new File(f.getAbsolutePath().replace("HT_","SV_"));
		                        	f.renameTo(f2);
		                        	 
		                            Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		                            i.setData(Uri.parse(Environment.getExternalStorageDirectory().toString()+"/lsplayer/" + f2.getName()));
		                            sendBroadcast(i);

		                            MediaScannerConnection.MediaScannerConnectionClient mcc = new MediaScannerConnection.MediaScannerConnectionClient() {
		                                public void onMediaScannerConnected() {
		                                    scanner.scanFile(Environment.getExternalStorageDirectory().toString()+"/lsplayer/"+f2.getName(), null);
		                                }

		                                public void onScanCompleted(String p, Uri u) {	                                   	
		                                    scanner.disconnect();
		                                    
		                                }
		                            };

		                            // connect leads to onMediaScannerConnected, which scans the
		                            // renamed file, and onScanCompleted then disconnects; the
		                            // field lets both callbacks reach the connection.
		                            scanner = new MediaScannerConnection(Hoptime.this, mcc);
		                            scanner.connect();
		                        	Toast.makeText(getApplicationContext(), "Saved to gallery", Toast.LENGTH_SHORT).show();
		                        	break;
		                        default: break;
		                    }
		                }
		            });
		            builder.show();

		        }
		    }, "ok");
		    mWebView.loadDataWithBaseURL("", html ,"text/html", "utf-8", "");
	 }
	 MediaScannerConnection scanner = null;
}

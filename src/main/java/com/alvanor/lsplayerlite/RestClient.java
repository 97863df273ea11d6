/*
 * Logs in to a media server over HTTP and lists a remote folder, returning the subfolder names
 * with a "Dir > " prefix and only those file names that look like audio or image files. login
 * posts form credentials to /rpc/login and returns the Set-Cookie value, which the caller then
 * passes to connect. connect sends that cookie on a GET to /rpc/ls plus the path and parses a JSON
 * array. connectOld instead posts a JSON-RPC GetFileList request, with optional Basic
 * authorization. Every call builds its own client through getHttpClient and shuts down its
 * connection manager before returning, so no connection is kept between calls.
 */
package com.alvanor.lsplayerlite;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {
	/**
	 * Appends "\n" after every line, so the result ends with a newline even when the body did not.
	 * On a read error it returns the text read so far, and the finally block always closes the
	 * stream.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Turning off expect-continue makes POST bodies go out at once instead of waiting for a 100
	 * Continue reply.
	 */
	public static HttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		params.setBooleanParameter("http.protocol.expect-continue", false);

		// Create and initialize scheme registry 
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(
				new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(
				new Scheme("https", new EasySSLSocketFactory(), 443));

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

		return new DefaultHttpClient(cm, params);
	}

	/**
	 * Returns an empty string when the request fails, the response has no entity, or no Set-Cookie
	 * header arrives. If several Set-Cookie headers arrive, the loop keeps only the last one's
	 * value.
	 */
	public static String login(String url, String userName, String passWord)  {
		HttpClient httpclient = getHttpClient();
		HttpPost httppost = new HttpPost(url + "/rpc/login");
		HttpEntity entity;

		try {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user", userName));
			params.add(new BasicNameValuePair("password", passWord));

			// Sends the body form-encoded as user=...&password=....
			entity = new UrlEncodedFormEntity(params);
			httppost.setEntity(entity);
		} catch (UnsupportedEncodingException e2) {
			Log.e("hi", "err1");
		}
		String cookie = "";
		try {
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity responseEntity = response.getEntity();
			if (responseEntity != null) {
				Header[] headers = response.getAllHeaders();
				for (int i = 0; i < headers.length; i++) {
					Header h = headers[i];
					// The header name must match "Set-Cookie" exactly, including case.
					if (h.getName().equals("Set-Cookie")) {
						cookie = h.getValue();
					}

				}
			}
		} catch (ClientProtocolException e1) {
			Log.e("hi", "err2");

		} catch (IOException e1) {
			Log.e("hi", "err3" + e1.getMessage() + e1.getStackTrace());
		}     
		// Every exception above is caught, so this shutdown runs on every path.
		httpclient.getConnectionManager().shutdown();
		return(cookie);
	}

	public static ArrayList connect(String cookie ,String url, String curdir, String sharedirraw, boolean newfirmware) throws ClientProtocolException, IOException, JSONException {
		ArrayList ar = new ArrayList();

		HttpClient httpclient = getHttpClient();
		httpclient.getParams().setBooleanParameter("http.protocol.expect-continue", false);


		// Restores the slashes that URL-encoding turned into %2F, and turns "+" spaces into %20.
		// For example, "/My Music/a" becomes "%2FMy+Music%2Fa" and then "/My%20Music/a". A literal
		// "+" in a name encodes as %2B, so the second replace leaves it alone.
		HttpGet httpget = new HttpGet(url + "/rpc/ls" + URLEncoder.encode(curdir, "UTF-8").replace("%2F", "/").replace("+", "%20"));
		httpget.setHeader("Cookie", cookie);
		httpget.setHeader("x-requested-with", "XMLHttpRequest");


		HttpResponse response = httpclient.execute(httpget);
		HttpEntity entity = response.getEntity();
		InputStream instream = entity.getContent();
		String result = convertStreamToString(instream);

		// The body must parse as a JSON array, or a JSONException goes to the caller.
		JSONArray jsonarray = new JSONArray(result);

		// With newfirmware set, sorted directories come first and then sorted matching files, with
		// ar holding the files for now. Without it, entries keep the server's order.
		if (newfirmware) {
			ArrayList files = new ArrayList();
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject jobj = jsonarray.getJSONObject(i);
				try {
					if (jobj.has("name")) {
						String fileName = jobj.getString("name");
						// Any "directory" value whose string form is not "false" counts as a
						// directory. An entry with no "directory" key throws, and the catch below
						// skips just that entry.
						String itmType = jobj.getString("directory");
						if (!itmType.equals("false")){
							// The "." and ".." entries are left out, so they never show up as
							// folders.
							if (!fileName.equals(".") && !fileName.equals("..")) {
								files.add("Dir > " + fileName);
							}
						}
					}
				}catch (Exception e) {
					e.printStackTrace();}
			}
			// Sorts in natural String order, which is case-sensitive. Since every entry has the
			// same "Dir > " prefix, the order follows the folder name.
			java.util.Collections.sort(files);
			
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject jobj = jsonarray.getJSONObject(i);
				try {
					if (jobj.has("name")) {
						String fileName = jobj.getString("name");
						String itmType = jobj.getString("directory");
						if (itmType.equals("false")){
							// Looks for the extension anywhere in the lowercased name, not just at
							// the end. So "song.MP3.txt" is also kept.
							if (fileName.toLowerCase().indexOf(".mp3") != -1 || fileName.toLowerCase().indexOf(".wma") != -1 || fileName.toLowerCase().indexOf(".jpg") != -1 || fileName.toLowerCase().indexOf(".jpeg") != -1 || fileName.toLowerCase().indexOf(".png") != -1 || fileName.toLowerCase().indexOf(".ogg") != -1 || fileName.toLowerCase().indexOf(".bmp") != -1){
								ar.add(fileName);
							}
						}
					}
				}catch (Exception e) {
					e.printStackTrace();}
			}
			java.util.Collections.sort(ar);
			for (int i=0;i<ar.size();i++) {
				// The returned list is directories followed by files.
				files.add(ar.get(i));
			}
			httpclient.getConnectionManager().shutdown();
			return files;
		}
		
		// Without newfirmware, one pass adds files and directories in the order the server sent
		// them.
		for (int i = 0; i < jsonarray.length(); i++) {
			JSONObject jobj = jsonarray.getJSONObject(i);
			try {
				if (jobj.has("name")) {
					String fileName = jobj.getString("name");
					String itmType = jobj.getString("directory");
					if (itmType.equals("false")){
						if (fileName.toLowerCase().indexOf(".mp3") != -1 || fileName.toLowerCase().indexOf(".wma") != -1 || fileName.toLowerCase().indexOf(".jpg") != -1 || fileName.toLowerCase().indexOf(".jpeg") != -1 || fileName.toLowerCase().indexOf(".png") != -1 || fileName.toLowerCase().indexOf(".ogg") != -1 || fileName.toLowerCase().indexOf(".bmp") != -1){
							ar.add(fileName);
						}
					} else {
						if (!fileName.equals(".") && !fileName.equals("..")) {
							ar.add("Dir > " + fileName);
						}
					}
				}
			}catch (Exception e) {
				e.printStackTrace();}
		}

		httpclient.getConnectionManager().shutdown();
		return ar;
	}

	/**
	 * The remote path is sharedirraw + ":" + curdir, sent as the only parameter of a GetFileList
	 * call.
	 */
	public static ArrayList connectOld(String url, String userName, String passWord, String curdir, Boolean useUsernamePass, String sharedirraw) throws ClientProtocolException, IOException, JSONException {
		BASE64Encoder enc = new BASE64Encoder();
		// The credential string is built every time, but it is only sent when useUsernamePass is
		// true.
		String encoding = enc.encode(userName + ":" + passWord);
		ArrayList ar = new ArrayList();

		HttpClient httpclient = getHttpClient();
		httpclient.getParams().setBooleanParameter("http.protocol.expect-continue", false);


		HttpPost httppost = new HttpPost(url);
		if (useUsernamePass) {        

			httppost.setHeader("Authorization", "Basic " + encoding);
		}
		try {
			// Backslashes are escaped before quotes so that the backslashes added for quotes are
			// not doubled. For example, share "music" and curdir "a\b" give the JSON string
			// "music:a\\b".
			StringEntity strent = new StringEntity("{\"params\":[\"" + (sharedirraw + ":" + curdir).replace("\\", "\\\\").replace("\"", "\\\"") +"\"],\"method\":\"GetFileList\",\"id\":2}");
			httppost.setEntity(strent);
		} catch (UnsupportedEncodingException e2) {
		}
		HttpResponse response = httpclient.execute(httppost);
		HttpEntity entity = response.getEntity();
		// With no response entity, an empty list is returned.
		if (entity != null) {
			InputStream instream = entity.getContent();
			String result= convertStreamToString(instream);

			JSONArray jsonarray = new JSONArray(result);
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject jobj = jsonarray.getJSONObject(i);
				try {
					if (jobj.has("fileName")) {
						String fileName = jobj.getString("fileName");
						String itmType = jobj.getString("isDirectory");
						// An isDirectory value of "0" means a file, and any other value means a
						// directory. Unlike connect, this path does not leave out "." or "..".
						if (itmType.equals("0")){
							if (fileName.toLowerCase().indexOf(".mp3") != -1 || fileName.toLowerCase().indexOf(".wma") != -1 || fileName.toLowerCase().indexOf(".jpg") != -1 || fileName.toLowerCase().indexOf(".jpeg") != -1 || fileName.toLowerCase().indexOf(".png") != -1 || fileName.toLowerCase().indexOf(".ogg") != -1 || fileName.toLowerCase().indexOf(".bmp") != -1){
								ar.add(fileName);
							}
						} else {
							ar.add("Dir > " + fileName);
						}
					}
				}catch (Exception e) {
					e.printStackTrace();}
			}
			instream.close();
		}
		httpclient.getConnectionManager().shutdown();
		return ar;
	}
}

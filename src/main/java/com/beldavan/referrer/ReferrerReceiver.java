/*
 * Captures the install referrer source for the app, stores it locally and reports it to a server.
 * onReceive takes the referrer extra of the Play Store INSTALL_REFERRER broadcast, URL-decodes it,
 * splits it into query pairs and picks utm_source. That value is saved in the default
 * SharedPreferences under ReferrerType and POSTed as referrerType=value to the URL in the manifest
 * meta-data referrer.url. The POST runs in the NetworkOperation AsyncTask, which holds the
 * broadcast open via goAsync until the request finishes. The static get, set and remove methods
 * let the Unity side read or clear the stored value later.
 */
package com.beldavan.referrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReferrerReceiver extends BroadcastReceiver {

	/**
	 * Preference key under which the utm_source value is kept.
	 */
	private static final String PREFS_KEY = "ReferrerType";

	/**
	 * Uses the current Unity activity as the context. Returns an empty string when nothing has
	 * been stored.
	 */
	public static String getReferrerType(){
		return getReferrerType(UnityPlayer.currentActivity, PREFS_KEY);
	}
	public static String getReferrerType(Context context, String key){
		Log.i("ReferrerReceiver.onReceive", "getReferrerType : 0");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Log.i("ReferrerReceiver.onReceive", "getReferrerType : 1");
		String referrerType = prefs.getString(key, "");
		Log.i("ReferrerReceiver.onReceive", "getReferrerType : 2");
		Log.i("ReferrerReceiver.onReceive", "getReferrerType : " + referrerType);
		return referrerType;
	}
	public static void setReferrerType(Context context, String referrerType){
		setReferrerType(context, PREFS_KEY, referrerType);
	}
	/**
	 * commit writes synchronously, so the value is saved before onReceive goes on to send it.
	 */
	public static void setReferrerType(Context context, String key, String referrerType){
		Log.i("ReferrerReceiver.onReceive", "setReferrerType : 0");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Log.i("ReferrerReceiver.onReceive", "setReferrerType : 1");
		SharedPreferences.Editor editor = prefs.edit();
		Log.i("ReferrerReceiver.onReceive", "setReferrerType : 2");
		editor.putString(key, referrerType);
		Log.i("ReferrerReceiver.onReceive", "setReferrerType : 3");
		editor.commit();
		Log.i("ReferrerReceiver.onReceive", "setReferrerType : 4");
	}
	public static void removeReferrerType(){
		removeReferrerType(UnityPlayer.currentActivity, PREFS_KEY);
	}
	/**
	 * Deletes the key; after that, getReferrerType returns an empty string again.
	 */
	public static void removeReferrerType(Context context, String key){
		Log.i("ReferrerReceiver.onReceive", "removeReferrerType : 0");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Log.i("ReferrerReceiver.onReceive", "removeReferrerType : 2");
		SharedPreferences.Editor editor = prefs.edit();
		Log.i("ReferrerReceiver.onReceive", "removeReferrerType : 3");
		editor.remove(key);
		Log.i("ReferrerReceiver.onReceive", "removeReferrerType : 4");
		editor.commit();
		Log.i("ReferrerReceiver.onReceive", "removeReferrerType : 5");
	}

	/**
	 * Acts only on the install referrer broadcast, and only when a non-empty utm_source can be
	 * parsed; otherwise nothing is stored or sent.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("ReferrerReceiver.onReceive", "ReferrerReceiver.onReceive : 0");
		if (intent != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {

			Log.i("ReferrerReceiver.onReceive", "ReferrerReceiver.onReceive : 1");
			// For an extra of utm_source%3Dads%26utm_medium%3Dbanner, decoding gives
			// utm_source=ads&utm_medium=banner. getQueryMap turns that into {utm_source=ads,
			// utm_medium=banner}, so referrerType becomes ads.
			String referrerType = getMetaData(intent, "referrer", "utm_source");
			if (referrerType != null && referrerType.length() != 0) {
				setReferrerType(context, referrerType);
				Log.i("ReferrerReceiver.onReceive", "ReferrerTypeを保存");

				// refUrl stays empty if the package lookup fails. new URL("") then throws inside
				// doInBackground and is caught there, so no request goes out.
				String refUrl = "";
				try {
					ApplicationInfo appi = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
					refUrl = appi.metaData.getString("referrer.url");
				} 
				catch (PackageManager.NameNotFoundException e) {
					Log.i("ReferrerReceiver", e.getMessage());
				} 

				try{
					// NetworkOperation has to be created here, inside onReceive, because its field
					// calls goAsync, which is only valid while the broadcast is being handled.
					NetworkOperation networkOperation = new NetworkOperation();
					// The arguments are the target URL, the form field name and its value, which
					// doInBackground reads by index.
					networkOperation.execute(refUrl, "referrerType", referrerType);
				}catch(Exception ex){
					Log.i("ReferrerReceiver", ex.getMessage());
				}
			}
		}
	}
	
	
	/**
	 * Returns the value for type from the query string held in the extra named key. It returns
	 * null when the extra is missing or empty, when decoding fails, or when type is not among the
	 * pairs.
	 */
	private String getMetaData(Intent intent, String key, String type)
	{
		String value = null;
		try{
			Log.i("ReferrerReceiver.getMetaData", "ReferrerReceiver.getMetaData : 1");
			String param = intent.getStringExtra(key);
			Log.i("ReferrerReceiver.getMetaData", "ReferrerReceiver.getMetaData : 2");
			if(param != null && param.length() != 0){
				Log.i("ReferrerReceiver.getMetaData", "ReferrerReceiver.getMetaData : 3");
				// Decoding the whole string first turns the encoded %26 and %3D into the & and =
				// that getQueryMap splits on.
				param = URLDecoder.decode(param, "UTF-8");
				Log.i("ReferrerReceiver.getMetaData", "ReferrerReceiver.getMetaData : 4");
				Map<String, String> map = getQueryMap(param);
				Log.i("ReferrerReceiver.getMetaData", "ReferrerReceiver.getMetaData : 5");

				if(map != null){
					Log.i("ReferrerReceiver.getMetaData", "ReferrerReceiver.getMetaData : 6");
					value = map.get(type);
				}
			}


		}
		catch(Exception e){
			Log.i("ReferrerReceiver.getMetaData", "ReferrerReceiver.getMetaData : " + e.toString());
		}
		
		return value;
	}
	/**
	 * Builds a name-to-value map from pairs joined by &. Returns null only for a null or empty
	 * query.
	 */
	private Map<String, String> getQueryMap(String query)  
	{  
		Map<String, String> map = null;
		if(query != null && query.length() > 0){
			String[] params = query.split("&");  
			if(params != null && params.length > 0){
				map = new HashMap<String, String>(); 
				String[] kv = null;  
				for (String param : params)  
				{  
					// String.split drops trailing empty strings, so a piece like a= gives one
					// element and is skipped, as is a piece with no = at all. A piece like a=b=c
					// keeps only b, and a repeated name keeps its last value.
					kv = param.split("=");  
					if(kv != null && kv.length >= 2){
						String name = kv[0];  
						String value = kv[1];  
						map.put(name, value);  
					}
				}
			}
		}
		return map;  
	}

	/**
	 * Sends the referrer value on a background thread. The broadcast's PendingResult is taken when
	 * the task is built and finished in onPostExecute.
	 */
	private class NetworkOperation extends AsyncTask<String, String, String> {
		// Keeps the broadcast open, and so the process alive, until the POST is done.
		private final PendingResult pendingResult = goAsync();

		@Override
		protected String doInBackground(String... params) {
			Log.i("ReferrerReceiver.onReceive.NetworkOperation.doInBackground", "ReferrerReceiver.onReceive.NetworkOperation.doInBackground : 1");
			// All three arguments are required; with fewer, the method only logs and returns null.
			if(params != null && params.length >= 3){

				HttpURLConnection con = null;
				try {
		            URL url = new URL(params[0]);
		            con = (HttpURLConnection) url.openConnection();
		            con.setDoOutput(true);
		            con.setRequestMethod("POST");
		            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		            OutputStreamWriter osw = new OutputStreamWriter(con.getOutputStream());
					JSONObject json = new JSONObject();
					json.put(params[1], params[2]);

		            // The body is form data such as referrerType=ads, with the value written as is
		            // and not URL-encoded.
		            osw.write(params[1] + "=" + params[2]);
		            osw.close();

		            con.connect();

		            // Reading the status completes the request; the code is only logged, never
		            // checked.
		            int status=con.getResponseCode();

		            Log.i("ReferrerReceiver", "ReferrerReceiver : " + status);
		        }
		        catch (Exception e) {
		            // Errors are printed, and the method still returns an empty string, so
		            // onPostExecute runs and the broadcast gets finished.
		            e.printStackTrace();
		        } 
		        finally {
		        	// Releases the connection whether or not the request worked.
		        	if (con != null) {
			            con.disconnect();
			        }
		        }
				return ""; 
			}
			else{
				Log.i("ReferrerReceiver.onReceive.NetworkOperation.doInBackground", "ReferrerReceiver.onReceive.NetworkOperation.doInBackground : 2");
			}
			return null;
		}

		/**
		 * Runs on the main thread after doInBackground, for both the empty-string and the null
		 * result. finish ends the broadcast, after which the process may be stopped.
		 */
		protected void onPostExecute(String str) {
			pendingResult.finish();
		}
	}
}

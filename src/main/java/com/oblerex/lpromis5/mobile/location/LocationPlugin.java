package com.oblerex.lpromis5.mobile.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.oblerex.lpromis5.mobile.location.daemon.Daemon;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves the upload settings to a file and starts or stops LocationService. The service reads that
 * same file, so the two share it.
 */
public class LocationPlugin extends CordovaPlugin {
	/**
	 * Static so that the static getIdentify, which LocationService also calls, can reach it. It is
	 * set in initialize; before that, the fallbacks in getIdentify fail and it returns the serial
	 * or null.
	 */
	private static Activity activity;
	private PluginResult pluginResult;
	private static CordovaWebView webView;
	private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		if (action.equals("getIdentify")) {
			String id = getIdentify();
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, id);
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (action.equals("startLocationService")) {
			checkPermission();
			String url = args.getString(0);
			if (url != null && !url.endsWith("/"))
				url += "/";
			String filter = args.getString(1);
			
			// The service only scans while this file exists, so the file is written before the
			// service is started. Write errors are swallowed, which leaves no file and no
			// scanning.
			File f = new File(activity.getFilesDir() + "location.dat");
			if(f.exists()) {
				f.delete();
			}
			FileOutputStream fos = null;
			try{
				fos = new FileOutputStream(f);
				JSONObject obj = new JSONObject();
				obj.put("url", url);
				obj.put("filter", filter);
				fos.write(obj.toString(2).getBytes("UTF-8"));
				fos.flush();
			}catch(Exception ex){
			}finally{
				if(fos != null){
					try{
						fos.close();
					}catch(Exception ex2){}
				}
			}
			
			// On API 23+, asks the user to exempt the app from battery optimization so the
			// background loop keeps running. If the dialog cannot open, the step is skipped.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				String packageName = activity.getApplicationContext().getPackageName();
				PowerManager pm = (PowerManager) activity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
	            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
	                Intent intent = new Intent();
	                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
	                intent.setData(Uri.parse("package:" + packageName));
	                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                try{
	                    activity.getApplicationContext().startActivity(intent);
	                }catch(Exception ex){
	                }
	            }
			}
	            
			Intent i = new Intent(activity, LocationService.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("status", 1);
			activity.startService(i);
			Daemon.run(activity.getApplicationContext(), LocationService.class, Daemon.INTERVAL_ONE_MINUTE);
			setWifiNeverSleep(true);
			return true;
		}else if (action.equals("stopLocationService")) {
			// Deleted first so that a redelivered or boot-time start with status 1 finds no config
			// and does not restart scanning.
			File f = new File(activity.getFilesDir() + "location.dat");
			if(f.exists()) {
				f.delete();
			}
			
			Intent i = new Intent(activity, LocationService.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("status", 0);
			activity.startService(i);
			Daemon.run(activity.getApplicationContext(), LocationService.class, 999999);
			setWifiNeverSleep(false);
			return true;
		} 
		
		return false;
	}
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		activity = cordova.getActivity();
		LocationPlugin.webView = webView;
	}

	/**
	 * Tries the serial, then the telephony device ID, then ANDROID_ID. A value that is empty or
	 * starts with "000" or "***" counts as missing. May return null.
	 */
	public static final String getIdentify() {
		String id = null;
		try{
			id = Build.SERIAL;
		}catch(Exception ex){
		}
		
		if(id == null || id.equals("") || id.startsWith("000") || id.startsWith("***")){
			try{
				TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
				id = tm.getDeviceId();
			}catch(Exception ex){
			}
			
			if(id == null || id.equals("") || id.startsWith("000") || id.startsWith("***")){
				try{
					id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
				}catch(Exception ex){
				}
			}
		}
		return id;
	}
	
	/**
	 * Returns true below API 23 or when all three permissions are held. Otherwise it requests the
	 * missing ones and returns false without waiting for the answer. An exception leaves it true.
	 */
	private boolean checkPermission(){
		boolean rtnValue = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<String>();
            try{
            	if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {  
	           		permissionsList.add(android.Manifest.permission.ACCESS_FINE_LOCATION);  
	       		}
        		if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        			permissionsList.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);  
        		}
            	if (activity.checkSelfPermission(android.Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
	        		permissionsList.add(android.Manifest.permission.CHANGE_WIFI_STATE);    		
	        	}
              
            	if (permissionsList.size() > 0) { 
            		activity.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            		rtnValue = false;
            	}
            }catch(Exception ex){
            }
		}
		
		return rtnValue;
	}

	public LocationPlugin() {
	}

	public static CordovaWebView getWebView() {
		return webView;
	}

	public static void setWebView(CordovaWebView webView) {
		LocationPlugin.webView = webView;
	}

	public PluginResult getPluginResult() {
		return pluginResult;
	}

	public void setPluginResult(PluginResult pluginResult) {
		this.pluginResult = pluginResult;
	}
	
	/**
	 * Sets the Wi-Fi sleep policy so Wi-Fi stays up between scans while tracking. Any failure is
	 * ignored.
	 */
	private void setWifiNeverSleep(boolean value){
        try{
            if(value == true){
                android.provider.Settings.System.putInt(activity.getContentResolver(), android.provider.Settings.Global.WIFI_SLEEP_POLICY, android.provider.Settings.Global.WIFI_SLEEP_POLICY_NEVER); 
            }else{
                android.provider.Settings.System.putInt(activity.getContentResolver(), android.provider.Settings.Global.WIFI_SLEEP_POLICY, android.provider.Settings.Global.WIFI_SLEEP_POLICY_DEFAULT);
            }
        }catch(Exception e){
        }
    }
}

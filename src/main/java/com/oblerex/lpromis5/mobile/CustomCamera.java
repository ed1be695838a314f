package com.oblerex.lpromis5.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Cordova plugin that starts CustomCameraActivity and returns its result to the JavaScript
 * callback.
 */
public class CustomCamera extends CordovaPlugin {
	/**
	 * Only the latest callback is kept; a second call before a result arrives replaces it.
	 */
	private CallbackContext callbackContext;

	@Override
	public boolean execute(String action, CordovaArgs args,
			CallbackContext callbackContext) throws JSONException {
		boolean result = true;
		if(hasRearFacingCamera()){
			this.callbackContext = callbackContext;
			Context context=cordova.getActivity().getApplicationContext();
	        // Unknown actions return true without doing anything.
	        if ("takephoto".equalsIgnoreCase(action)) {
	        	Intent intent = new Intent(context,CustomCameraActivity.class);
	        	// Argument indices: 1 quality, 2 width, 3 height, 4 background flag, 5 edge mode,
	        	// 6–9 crop values. Width and height are raised to at least 1280x720.
	        	int width = args.getInt(2);
	        	if(width < 1280){
	        		width = 1280;
	        	}
	        	intent.putExtra("TargetWidth", width);
	        	int height = args.getInt(3);
	        	if(height < 720){
	        		height = 720;
	        	}
	        	intent.putExtra("TargetHeight", height);
	        	intent.putExtra("Quality", args.getInt(1));
	        	intent.putExtra("SHOW_CUSTOM_BACKGROUND", args.getBoolean(4));
	        	String edgeExtract = "";
	        	if(!args.isNull(5)){
	        		edgeExtract = args.getString(5);
	        		if(edgeExtract == null){
	        			edgeExtract = "";
	        		}
	        	}
	        	// Any other mode, including empty, leaves EDGE_EXTRACT unset.
	        	if(edgeExtract.equalsIgnoreCase("CUSTOM")){
	        		intent.putExtra("EDGE_EXTRACT", "CUSTOM");
	        		double cropTop = 2.4, cropLeft = 3, cropWidth = 81.5, cropHeight = 93;
	        		// All four crop values are read only when index 6 is non-null; otherwise the
	        		// defaults apply.
	        		if(!args.isNull(6)){
	        			cropTop = args.getDouble(6);
	        			cropLeft  = args.getDouble(7);
	        			cropWidth = args.getDouble(8);
	        			cropHeight = args.getDouble(9);
	        		}
	        		intent.putExtra("CropTop", cropTop);
	        		intent.putExtra("CropLeft", cropLeft);
	        		intent.putExtra("CropWidth", cropWidth);
	        		intent.putExtra("CropHeight", cropHeight);
	        		
	        	}else if(edgeExtract.equalsIgnoreCase("AUTO")){
	        		intent.putExtra("EDGE_EXTRACT", "AUTO");
	        	}
				// Request code 0 is not checked in onActivityResult.
				cordova.startActivityForResult(this, intent,
						0);
				
	      	}
		}else{
			callbackContext.error("没有检测到相机！");
			result = false;
		}
        return result;
    }
	
	@Override
	public void initialize(CordovaInterface cordova,
			CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	public boolean isServiceRunning(Context mContext,String className) {

        return true;
    }
	
	private boolean hasRearFacingCamera() {
		Context context=cordova.getActivity().getApplicationContext();
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
   }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any other result code, such as a cancelled camera, is an error too.
		if (resultCode == Activity.RESULT_OK) {
			JSONObject retObj = new JSONObject();
			try{
				retObj.put("ImageUri", intent.getExtras().getString("ImageUri"));
				retObj.put("CodeString", intent.getExtras().getString("CodeString"));
			}catch(JSONException e){}
			callbackContext.success(retObj);
		} else if(resultCode == CustomCameraActivity.RESULT_ERROR){
			String errorMessage = intent.getExtras().getString("ErrorMessage");
			if (errorMessage != null) {
				callbackContext.error(errorMessage);
			} else {
				callbackContext.error("Failed to take picture");
			}
		} else {
			callbackContext.error("已取消拍照！");
		}
	}
}

package com.oblerex.lpromis5.mobile.push;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.oblerex.lpromis5.mobile.push.jpush.MyReceiver;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push plugin. JavaScript hands it the callbacks that the push receivers answer through
 * PushUtil; results that arrive before a callback is set wait in PushUtil's queues.
 */
public class MobilePush extends CordovaPlugin {
    public static final String TAG = MobilePush.class.getSimpleName();

    public static CallbackContext pushCallbackContext;
    public static CallbackContext onMessageCallbackContext;
    public static CallbackContext onNotificationClickedCallbackContext;
    public static CallbackContext onNotificationArrivedCallbackContext;

    //Parameters given to startWork, such as APP_ID and APP_KEY.
    private static JSONObject pushParameters = new JSONObject();
    //Notifications shown, which the launcher badge displays.
    private static int badgerNum = 0;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("startWork".equals(action)) {
            JSONObject parameters = args.optJSONObject(0);
            pushParameters = parameters != null ? parameters : new JSONObject();
            pushCallbackContext = callbackContext;
            MyReceiver.startWork = true;
            if ("xiaomi".equals(getPushType())) {
                MiPushClient.registerPush(cordova.getActivity().getApplicationContext(), getPushParameter("APP_ID"), getPushParameter("APP_KEY"));
            }
            else if (!TextUtils.isEmpty(MyReceiver.regId)) {
                //JPush registered when the application started: report that bind now.
                JSONObject object = new JSONObject();
                JSONObject data = new JSONObject();
                PushUtil.setStringData(data, "appId", getPushParameter("APP_ID"));
                PushUtil.setStringData(data, "userId", MyReceiver.regId);
                PushUtil.setStringData(data, "channelId", MyReceiver.regId);
                PushUtil.setStringData(data, "pushType", getPushType());
                object.put("data", data);
                object.put("type", PushUtil.CB_TYPE.onBind);
                PushUtil.sendSuccessData(PushUtil.getQueuePushCallbackContext(), pushCallbackContext, object, false);
                Log.d(TAG, object.toString());
            }
        }
        else if ("onMessage".equals(action)) {
            onMessageCallbackContext = callbackContext;
        }
        else if ("onNotificationClicked".equals(action)) {
            onNotificationClickedCallbackContext = callbackContext;
        }
        else if ("onNotificationArrived".equals(action)) {
            onNotificationArrivedCallbackContext = callbackContext;
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * The value given to startWork under key, or null.
     */
    public static String getPushParameter(String key) {
        return pushParameters.has(key) ? pushParameters.optString(key) : null;
    }

    /**
     * The push service this device uses, by brand: xiaomi, huawei, otherwise jpush.
     */
    public static String getPushType() {
        String brand = Build.BRAND.toLowerCase();
        if ("xiaomi".equals(brand) || "huawei".equals(brand)) {
            return brand;
        }
        return "jpush";
    }

    public static void increaseBadgerNum() {
        badgerNum++;
    }

    public static int getBadgerNum() {
        return badgerNum;
    }
}

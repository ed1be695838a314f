package com.oblerex.lpromis5.mobile.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the click broadcast of the notifications that PushUtil.setNitification shows: the
 * message goes to JavaScript as onNotificationClicked, and the app comes to front.
 */
public class NotificationClickReceiver extends BroadcastReceiver {
    public static final String TAG = NotificationClickReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            JSONObject object = new JSONObject();
            JSONObject data = new JSONObject();
            PushUtil.setStringData(data, "customContentString", intent.getStringExtra("params"));
            object.put("data", data);
            object.put("type", PushUtil.CB_TYPE.onNotificationClicked);
            PushUtil.sendSuccessData(PushUtil.queueOnNotificationClickedCallbackContext, MobilePush.onNotificationClickedCallbackContext, object, true);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }
}

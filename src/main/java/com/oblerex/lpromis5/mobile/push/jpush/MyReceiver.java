/*
 * Receives broadcasts from the JPush SDK and turns them into app callbacks or alerts. Every
 * broadcast first refreshes the static regId from the SDK. A registration broadcast then
 * overwrites it with the ID in the extras and reports an onBind result. A message or notification
 * broadcast either forwards the text to the onMessage callback with a sound, when the app is in
 * front, or posts a notification with a sound when it is not. A connected broadcast sets the SDK
 * alias to regId, which depends on regId having been filled earlier in the same call.
 */
package com.oblerex.lpromis5.mobile.push.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.oblerex.lpromis5.mobile.push.MobilePush;
import com.oblerex.lpromis5.mobile.push.PushUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "JPushPushRevicer";

	/**
	 * Static copy of the registration ID, starting empty and overwritten on every broadcast, so
	 * readers see the value from the most recent one.
	 */
	public static String regId = "";
	public static boolean startWork = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Bundle bundle = intent.getExtras();
			// Read before the action test so every branch, including the connection branch below,
			// sees the SDK's current ID.
			regId = JPushInterface.getRegistrationID(context);
			if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
				// The registration broadcast carries the fresh ID in its extras, and that replaces
				// the value just read from the SDK.
				regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
				try {
					JSONObject object = new JSONObject();
					JSONObject data = new JSONObject();
					PushUtil.setStringData(data, "appId", MobilePush.getPushParameter("APP_ID"));
					// The same registration ID fills both userId and channelId in the bind
					// payload.
					PushUtil.setStringData(data, "userId", regId);
					PushUtil.setStringData(data, "channelId", regId);
					PushUtil.setStringData(data, "pushType", MobilePush.getPushType());
					object.put("data", data);
					object.put("type", PushUtil.CB_TYPE.onBind);
					PushUtil.sendSuccessData(PushUtil.getQueuePushCallbackContext(), MobilePush.pushCallbackContext, object, false);
					Log.d(TAG, object.toString());
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			} else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
				String message = bundle.getString("cn.jpush.android.MESSAGE");
				try {
					JSONObject object = new JSONObject();
					JSONObject data = new JSONObject();
					CharSequence contentTitle = "通知";
					// Text before the first '|' becomes the visible text, so "Meeting at 3|id=42"
					// yields "Meeting at 3", and a message with no '|' is used whole. A null
					// message throws here and is caught below, so nothing is sent.
					CharSequence contentText = message.split("\\|")[0];
					// 判断是否后台
					if (PushUtil.isRunFront(context)) {
						// In the foreground, message and customContentString both carry the full,
						// unsplit text.
						PushUtil.setStringData(data, "message", message);
						PushUtil.setStringData(data, "customContentString", message);
						object.put("data", data);
						object.put("type", PushUtil.CB_TYPE.onMessage);
						PushUtil.sendSuccessData(PushUtil.queueOnMessageCallbackContext, MobilePush.onMessageCallbackContext, object, true);
						Log.d(TAG, object.toString());

						// A sound plays on both paths; only the background path also posts a
						// system notification.
						PushUtil.setSound(context, contentTitle, contentText, message);

					} else {
						PushUtil.setNitification(context, contentTitle, contentText, message);
						PushUtil.setSound(context, contentTitle, contentText, message);
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}

			} else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
				// Treated like MESSAGE_RECEIVED, so both delivery routes reach the same callback; a
				// notification carries its text as the alert.
				String message = bundle.getString("cn.jpush.android.ALERT");
				try {
					JSONObject object = new JSONObject();
					JSONObject data = new JSONObject();
					CharSequence contentTitle = "通知";
					// Same split as for messages, applied to the alert text.
					CharSequence contentText = message.split("\\|")[0];
					// 判断是否后台
					if (PushUtil.isRunFront(context)) {
						PushUtil.setStringData(data, "message", message);
						PushUtil.setStringData(data, "customContentString", message);
						object.put("data", data);
						object.put("type", PushUtil.CB_TYPE.onMessage);
						PushUtil.sendSuccessData(PushUtil.queueOnMessageCallbackContext, MobilePush.onMessageCallbackContext, object, true);
						Log.d(TAG, object.toString());

						PushUtil.setSound(context, contentTitle, contentText, message);

					} else {
						PushUtil.setNitification(context, contentTitle, contentText, message);
						PushUtil.setSound(context, contentTitle, contentText, message);
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}

			} else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {

			} else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {

			} else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
				// Defaults to false when the extra is absent, so a missing flag never sets the
				// alias.
				boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
				if (connected) {
					// Uses the regId read at the start of this call, with sequence number 0.
					JPushInterface.setAlias(context, 0, regId);
				}
			}

		} catch (Exception e) {

		}

	}
}

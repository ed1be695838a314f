/*
 * Receives callbacks from the Xiaomi push SDK and bridges them to the app's push callbacks. The
 * arrival, pass-through and click callbacks each record the message content and the first
 * non-empty of topic, alias or user account into instance fields. Only pass-through messages are
 * forwarded: to the onMessage callback with a sound when the app is in front, otherwise to a
 * notification with a sound. Command results store their arguments by command name. A register
 * result, from either onCommandResult or onReceiveRegisterResult, sends onBind on success or an
 * error plus a failure notification otherwise; only onCommandResult also subscribes to a topic
 * named after the package.
 */
package com.oblerex.lpromis5.mobile.push.xiaomi;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.oblerex.lpromis5.mobile.push.MobilePush;
import com.oblerex.lpromis5.mobile.push.PushUtil;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MiPushReceiver extends PushMessageReceiver {
	private static final int NOTIFICATIONS_ID = 10;
	public static final String TAG = "MiPushReceiver";

	/**
	 * These fields hold the latest values seen by this receiver instance, and each callback
	 * overwrites only the fields it touches.
	 */
	private String mRegId;
	private String mTopic;
	private String mAlias;
	private String mUserAccount;
	private String mReason;
	private String mCommand;
	private String mMessage;
	private String mStartTime;
	private String mEndTime;

	private long mResultCode = -1;

	@Override
	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
		mMessage = message.getContent();
		// Only one of topic, alias or user account is recorded, checked in that order, so a
		// message with both a topic and an alias updates mTopic only.
		if (!TextUtils.isEmpty(message.getTopic())) {
			mTopic = message.getTopic();
		} else if (!TextUtils.isEmpty(message.getAlias())) {
			mAlias = message.getAlias();
		} else if (!TextUtils.isEmpty(message.getUserAccount())) {
			mUserAccount = message.getUserAccount();
		}
	}

	@Override
	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
		mMessage = message.getContent();
		if (!TextUtils.isEmpty(message.getTopic())) {
			mTopic = message.getTopic();
		} else if (!TextUtils.isEmpty(message.getAlias())) {
			mAlias = message.getAlias();
		} else if (!TextUtils.isEmpty(message.getUserAccount())) {
			mUserAccount = message.getUserAccount();
		}
		JSONObject object = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			CharSequence contentTitle = "通知";
			// Text before the first '|' is shown, so "Order shipped|id=7" yields "Order shipped".
			// A null content throws here and is caught below.
			CharSequence contentText = mMessage.split("\\|")[0];
			// 判断是否后台
			if (PushUtil.isRunFront(context)) {
				// While the app is in front, the full content goes to the onMessage callback under
				// both message and customContentString.
				PushUtil.setStringData(data, "message", mMessage);
				PushUtil.setStringData(data, "customContentString", mMessage);
				object.put("data", data);
				object.put("type", PushUtil.CB_TYPE.onMessage);
				PushUtil.sendSuccessData(PushUtil.queueOnMessageCallbackContext, MobilePush.onMessageCallbackContext, object, true);
				Log.d(TAG, object.toString());

				PushUtil.setSound(context, contentTitle, contentText, mMessage);

			} else {
				// In the background, a system notification is posted instead of calling back into
				// the app.
				PushUtil.setNitification(context, contentTitle, contentText, mMessage);
				PushUtil.setSound(context, contentTitle, contentText, mMessage);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

	}

	@Override
	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
		mMessage = message.getContent();
		if (!TextUtils.isEmpty(message.getTopic())) {
			mTopic = message.getTopic();
		} else if (!TextUtils.isEmpty(message.getAlias())) {
			mAlias = message.getAlias();
		} else if (!TextUtils.isEmpty(message.getUserAccount())) {
			mUserAccount = message.getUserAccount();
		}
		// The click extras go to intentClass, which looks up the status, linkUrl and title keys.
		Map<String, String> messageExtra = message.getExtra();
		intentClass(context, messageExtra);
	}

	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		String cmdArg1 = null;
		String cmdArg2 = null;
		try {
			// Each argument is taken only when the list is long enough, so a null or short list
			// leaves cmdArg1 and cmdArg2 null instead of throwing.
			if (arguments != null && arguments.size() > 0) {
				cmdArg1 = arguments.get(0);
			}
			if (arguments != null && arguments.size() > 1) {
				cmdArg2 = arguments.get(1);
			}
			// 用户注册
			if ("register".equals(command)) {
				JSONObject object = new JSONObject();
				JSONObject data = new JSONObject();
				// Only a result code of 0 takes the bind path, and for register the first argument
				// is the registration ID.
				if (message.getResultCode() == 0L) {
					mRegId = cmdArg1;
					// Subscribes to a topic named after the app's package, with a null category.
					MiPushClient.subscribe(context, context.getPackageName(), null);
					PushUtil.setStringData(data, "appId", MobilePush.getPushParameter("APP_ID"));
					PushUtil.setStringData(data, "channelId", mRegId);
					PushUtil.setStringData(data, "pushType", MobilePush.getPushType());
					object.put("data", data);
					object.put("type", PushUtil.CB_TYPE.onBind);
					PushUtil.sendSuccessData(PushUtil.getQueuePushCallbackContext(), MobilePush.pushCallbackContext, object, false);

					Log.d(TAG, object.toString());
				} else {
					PushUtil.setStringData(data, "errorCode", "透传消息为空");
					// On failure, the SDK result code goes into the error payload under "code".
					object.put("code", message.getResultCode());
					PushUtil.sendErrorData(PushUtil.getQueuePushCallbackContext(), MobilePush.pushCallbackContext, object, false);
					Log.e(TAG, "绑定失败");
					Log.e(TAG, "errorCode: " + message.getResultCode());

					// The user also sees a system notification about the failed bind, with an
					// empty message.
					PushUtil.setNitification(context, "通知", "小米推送绑定失败", "");
				}
			} else if ("set-alias".equals(command)) {
				if (message.getResultCode() == 0L) {
					// Both set-alias and unset-alias store the first argument in mAlias when they
					// succeed.
					mAlias = cmdArg1;
				}
			} else if ("unset-alias".equals(command)) {
				if (message.getResultCode() == 0L) {
					mAlias = cmdArg1;
				}
			} else if ("subscribe-topic".equals(command)) {
				if (message.getResultCode() == 0L) {
					mTopic = cmdArg1;
				}
			} else if ("unsubscibe-topic".equals(command)) {
				if (message.getResultCode() == 0L) {
					mTopic = cmdArg1;
				}
			} else if ("accept-time".equals(command)) {
				if (message.getResultCode() == 0L) {
					// accept-time stores its two arguments, the start first and the end second.
					mStartTime = cmdArg1;
					mEndTime = cmdArg2;
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}

	}

	/**
	 * Repeats the register handling of onCommandResult, but without the topic subscription, so the
	 * onBind or error result can come from either callback.
	 */
	@Override
	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		String cmdArg1 = null;
		String cmdArg2 = null;
		try {
			if (arguments != null && arguments.size() > 0) {
				cmdArg1 = arguments.get(0);
			}
			if (arguments != null && arguments.size() > 1) {
				cmdArg2 = arguments.get(1);
			}
			// 用户注册
			if ("register".equals(command)) {
				JSONObject object = new JSONObject();
				JSONObject data = new JSONObject();
				if (message.getResultCode() == 0L) {
					mRegId = cmdArg1;

					PushUtil.setStringData(data, "appId", MobilePush.getPushParameter("APP_ID"));
					PushUtil.setStringData(data, "channelId", mRegId);
					PushUtil.setStringData(data, "pushType", MobilePush.getPushType());
					object.put("data", data);
					object.put("type", PushUtil.CB_TYPE.onBind);
					PushUtil.sendSuccessData(PushUtil.getQueuePushCallbackContext(), MobilePush.pushCallbackContext, object, false);

					Log.d(TAG, object.toString());
				} else {
					PushUtil.setStringData(data, "errorCode", "透传消息为空");
					object.put("code", message.getResultCode());
					PushUtil.sendErrorData(PushUtil.getQueuePushCallbackContext(), MobilePush.pushCallbackContext, object, false);
					Log.e(TAG, "绑定失败");
					Log.e(TAG, "errorCode: " + message.getResultCode());

					PushUtil.setNitification(context, "通知", "小米推送绑定失败", "");
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * 推送消息点击
	 * @param context
	 * @param messageExtra
	 */
	private void intentClass(Context context, Map<String, String> messageExtra) {
		// Each of the three lookups gives null when its key is absent from the extras.
		String status = messageExtra.get("status");
		String linkUrl = messageExtra.get("linkUrl");
		String title = messageExtra.get("title");
	}

}

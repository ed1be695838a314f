/*
 * Receives Huawei push events and forwards them two ways: as Intents to callbacks held in a static
 * list, and as JSON results to the Cordova side through PushUtil. A new token becomes an onBind
 * result routed to the push queue or callback. A pass-through message becomes an onMessage result
 * plus a tone while the app is in front, or a system notification plus a tone otherwise.
 * Registering, unregistering and dispatching share CALLBACK_LOCK, so the list is not changed while
 * callBack walks it.
 */
package com.oblerex.lpromis5.mobile.push.hw;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;
import com.oblerex.lpromis5.mobile.push.MobilePush;
import com.oblerex.lpromis5.mobile.push.PushUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typically, the receiver inherits from the implementation of PushReceiver,
 * This class is run in the main thread,
 * It needs to quickly search for a task using HandlerThread or IntentService
 * You need to be declared in androidManifest.mxl
 */
public class HuaweiPushRevicer extends PushReceiver {
    public String HW_TOKENIN = "";
    public static final String TAG = "HuaweiPushRevicer";
    /**Receive device token process*/
    public static final String ACTION_TOKEN = "action.updateToken";
    /**Called-back UI description text*/
    public static final String ACTION_UPDATEUI = "action.updateUI";
    Handler mHandler = new Handler();
    /**
     * Shared by all receiver instances and touched only under CALLBACK_LOCK.
     */
    private static List<IPushCallback> pushCallbacks = new ArrayList<>();
    private static final Object CALLBACK_LOCK = new Object();

    /**
     * Duplicates are allowed: a callback added twice is called twice per event, and each
     * unregister removes one occurrence.
     */
    public static void registerPushCallback(IPushCallback pushCallback){
        synchronized (CALLBACK_LOCK){
            pushCallbacks.add(pushCallback);
        }
    }

    public static void unRegisterPushCallback(IPushCallback pushCallback){
        synchronized (CALLBACK_LOCK){
            pushCallbacks.remove(pushCallback);
        }
    }
    /**
     * Device token returns the call to the received token.
     *
     * @param context Context
     * @param token   Token
     * @param extras  Bundle[{belongId=10086}]
     */
    @Override
    public void onToken(Context context, String token, Bundle extras) {
        // extras is read without a null check; belongId only appears in the log text.
        String belongId = extras.getString("belongId");
        String content = "belongId is:" + belongId + " Token is:" + token;
        Intent intent = new Intent();
        intent.setAction(ACTION_TOKEN);
        // The token travels as an extra keyed by the action name itself.
        intent.putExtra(ACTION_TOKEN, token);
        callBack(intent);

        intent = new Intent();
        intent.setAction(ACTION_UPDATEUI);
        intent.putExtra("log", content);
        callBack(intent);

        try {
            JSONObject dataGrounp = new JSONObject();
            JSONObject data = new JSONObject();
            PushUtil.setStringData(data, "appId", MobilePush.getPushParameter("APP_ID"));
            // userId and channelId both carry the token; an empty token or APP_ID leaves that key
            // out.
            PushUtil.setStringData(data, "userId", token);
            PushUtil.setStringData(data, "channelId", token);
            PushUtil.setStringData(data, "pushType", MobilePush.getPushType());
            dataGrounp.put("data", data);
            dataGrounp.put("type", PushUtil.CB_TYPE.onBind);
            // keepCallback false ends the bind callback after this result; if pushCallbackContext
            // is null the result waits in the push queue.
            PushUtil.sendSuccessData(PushUtil.getQueuePushCallbackContext(), MobilePush.pushCallbackContext, dataGrounp, false);
            Log.d(TAG, dataGrounp.toString());
        } catch (JSONException  ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }
    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            //The CP can get the text of the push message only after it converts the return content to a string /**Receive messages process */
            String content = new String(msg, "UTF-8");
            Intent intent = new Intent();
            intent.setAction(ACTION_UPDATEUI);
            intent.putExtra("log", "Receive a push pass message with the message:" + content);
            callBack(intent);
            JSONObject dataGrounp = new JSONObject();
            JSONObject data = new JSONObject();
            try {
                // The text before the first '|' becomes the description, e.g. "Hello|x" gives
                // "Hello", while the title is fixed and the full string is the payload.
                String[] contentSplitString = content.split("\\|");
                CharSequence title = "通知";
                CharSequence description = contentSplitString[0];
                boolean isRunFront = PushUtil.isRunFront(context);
                // In the foreground the message is handed to the app and no system notification is
                // shown.
                if (isRunFront) {
                    PushUtil.setStringData(data, "message", content);
                    PushUtil.setStringData(data, "customContentString", content);
                    dataGrounp.put("data", data);
                    dataGrounp.put("type", PushUtil.CB_TYPE.onMessage);
                    // keepCallback true keeps the message callback open for later messages.
                    PushUtil.sendSuccessData(PushUtil.queueOnMessageCallbackContext, MobilePush.onMessageCallbackContext, dataGrounp, true);
                    Log.d(TAG, dataGrounp.toString());
                    PushUtil.setSound(context, title, description, content);
                }
                else {
                    // In the background a notification is shown; both paths also try the tone.
                    PushUtil.setNitification(context, title, description, content);
                    PushUtil.setSound(context, title, description, content);
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
        catch (Exception ex) {
            Intent intent = new Intent();
            intent.setAction(ACTION_UPDATEUI);
            intent.putExtra("log", "Receive push pass message, exception:" + ex.getMessage());
            callBack(intent);
        }
        //CP can make corresponding processing according to the message content.
        return false;
    }
    @Override
    public void onPushState(Context context, boolean pushState) {
        String content = "The Push connection status is:" + pushState;
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATEUI);
        intent.putExtra("log", content);
        callBack(intent);
    }


    /**
     * Callbacks run synchronously on the calling thread while the lock is held; null entries are
     * skipped.
     */
    private static void callBack(Intent intent){
        synchronized (CALLBACK_LOCK){
            for(IPushCallback pushCallback : pushCallbacks){
                if(pushCallback != null){
                    pushCallback.onReceive(intent);
                }
            }
        }
    }


    /**
     * Receives each token, status and log Intent built by this receiver.
     */
    public interface IPushCallback{
        void onReceive(Intent intent);
    }


}

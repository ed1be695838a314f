/*
 * Turns push events into Cordova plugin results, system notifications and per-type prompt tones.
 * Results pass through sendSuccessData or sendErrorData into sendResultWithQueue. There a result
 * is parked in the static queue it was given while its callback is null, or else sent, after which
 * all four queues are flushed to whichever MobilePush callbacks are set. Notification and tone
 * code read the same payload shape: a JSON object whose custom_content.key is split on '|', whose
 * second part names a type, and whose tone file is promptTone/<md5 of type>.mp3 under the app
 * files dir. SoundThread's shared flag lets one tone play at a time.
 */
package com.oblerex.lpromis5.mobile.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Title: PushUtil.java</p>
 * <p>Description: Set Notification and Sound , Field of view</p>
 *
 */
public class PushUtil {

    //Tag.
    public static final String TAG = PushUtil.class.getSimpleName();
    //Queue of callBackContext.
    public static ArrayList<PluginResult> queuePushCallbackContext = new ArrayList<PluginResult>();
    /**
     * Each queue holds results made while the matching MobilePush callback was null, keeping
     * insertion order until a later send flushes and clears it.
     */
    public static ArrayList<PluginResult> queueOnMessageCallbackContext = new ArrayList<PluginResult>();
    public static ArrayList<PluginResult> queueOnNotificationClickedCallbackContext = new ArrayList<PluginResult>();
    public static ArrayList<PluginResult> queueOnNotificationArrivedCallbackContext = new ArrayList<PluginResult>();
    /**
     * Values written as the "type" field of a result object; the Huawei receiver uses onBind for a
     * new token and onMessage for a pass-through message.
     */
    public static enum CB_TYPE {onBind, onUnbind, onSetTags, onDelTags, onListTags,onMessage,onNotificationClicked,onNotificationArrived};
    /**
     * Judging program status at run-time
     *
     * @param context context
     * @return boolean
     */
    public static boolean isRunFront(Context context) {

        // True only when the package of the top activity in the most recent task equals this app's
        // package, that is, the app is in the foreground.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Application can recover Activity number. Here is the front desk at least the number is 1.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        String topAct = "";
        // A null or empty list leaves topAct empty, so the result is false.
        if (list != null && !list.isEmpty()) {
            topAct = list.get(0).topActivity.getPackageName();
        }
        return topAct.equals(context.getPackageName());

    }

    /**
     * When successful data, callback
     *
     * @param callbackContext callbackContext
     * @param data            JSONObject
     * @param isCallBackKeep  boolean
     */
    public static final void sendSuccessData(ArrayList<PluginResult> queue, CallbackContext callbackContext, JSONObject data, boolean isCallBackKeep) {
        Log.d(TAG, "MobilePushReceiver#sendSuccessData: " + (data != null ? data.toString() : "null"));
        // The data object is the result message; keepCallback decides whether the JS side keeps
        // the same callback for later results, as onMessage delivery does by passing true.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
        pluginResult.setKeepCallback(isCallBackKeep);
        //Determining whether the queue is added
        sendResultWithQueue(queue, callbackContext, pluginResult);
    }

    /**
     * When error data, callback
     *
     * @param callbackContext callbackContext
     * @param data            JSONObject
     * @param isCallBackKeep  boolean
     */
    public static final void sendErrorData(ArrayList<PluginResult> queue, CallbackContext callbackContext, JSONObject data, boolean isCallBackKeep) {
        Log.d(TAG, "MobilePushReceiver#sendErrorData: " + (data != null ? data.toString() : "null"));
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, data);
        // Error results always end the callback, since keepCallback is false whatever
        // isCallBackKeep holds.
        pluginResult.setKeepCallback(false);
        sendResultWithQueue(queue, callbackContext, pluginResult);
    }

    /**
     * If callbackContext is empty, add the queue first, and then send messages after callbackContext takes the right to assign value.
     *
     * @param callbackContext callbackContext
     * @param pluginResult    result
     */
    private static final void sendResultWithQueue(ArrayList<PluginResult> queue, CallbackContext callbackContext, PluginResult pluginResult) {
        // A null callback means nothing is registered on the JS side yet, so the result waits in
        // the queue passed in.
        if (callbackContext == null) {
            Log.d(TAG, "MobilePushReceiver#sendResultWithQueue: callbackContext IS NULL");
            queue.add(pluginResult);
        }
        else {
            // The new result goes out first, then every queue whose MobilePush callback is
            // non-null is drained, so older queued results arrive after it.
            callbackContext.sendPluginResult(pluginResult);
            // The push queue is read through its getter, so a list installed by
            // setQueuePushCallbackContext is the one flushed. Example: an onMessage result queued
            // while onMessageCallbackContext was null is sent here by the first later send made
            // after that callback is set.
            sendQueue(getQueuePushCallbackContext(), MobilePush.pushCallbackContext);
            sendQueue(queueOnNotificationArrivedCallbackContext, MobilePush.onNotificationArrivedCallbackContext);
            sendQueue(queueOnMessageCallbackContext, MobilePush.onMessageCallbackContext);
            sendQueue(queueOnNotificationClickedCallbackContext, MobilePush.onNotificationClickedCallbackContext);
        }
    }

    /**
     * Sends queued results in order, then empties the queue; while the callback is null it does
     * nothing and the results stay queued.
     */
    private static final void sendQueue(ArrayList<PluginResult> queue, CallbackContext callbackContext) {
        if (callbackContext != null) {
            for (PluginResult pr : queue) {
                callbackContext.sendPluginResult(pr);
            }
            queue.clear();
        }
    }

    /**
     * Put the value.
     *
     * @param data     data
     * @param key      key
     * @param variable Value
     */
    public static final void setStringData(JSONObject data, String key, String variable) {
        // Null or empty strings leave the key absent rather than empty; a JSONException is printed
        // and swallowed.
        if (variable == null || "".equals(variable)) return;
        try {
            data.put(key, variable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike setStringData, an empty list is still written as an empty array, and a JSONException
     * reaches the caller.
     */
    public static void setArrayData(JSONObject data, String key, List<String> variable) throws JSONException {
        if (variable != null) {
            data.put(key, new JSONArray(variable));
        }
    }

    /**
     * Set notification.
     *
     * @param context             context
     * @param title               Title
     * @param content             content
     * @param customContentString custom_content
     */
    public static final void setNitification(Context context, CharSequence title, CharSequence content, String customContentString) {
        // Builds a max-priority notification titled with title; the text is content unless the
        // payload's description replaces it.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        // Set only when the type's tone file exists; it decides whether the notification's default
        // sound is dropped.
        boolean hasSound = false;
        // Set notification properties
        mBuilder.setTicker(title);
        mBuilder.setContentTitle(title);
        if (customContentString != null) {
            try {
                // Only payloads starting with '{' are parsed. If description, custom_content or
                // key is missing, the exception is swallowed, keeping whatever content holds at
                // that point and no custom sound.
                if ((customContentString.length() > 0) && (customContentString.charAt(0) == '{')) {
                    JSONObject customContent = new JSONObject(customContentString);
                    content = customContent.getString("description");
                    JSONObject custom = customContent.getJSONObject("custom_content");
                    if (custom != null) {
                        String keyString = custom.getString("key");
                        // Example: key "a|b" gives type "b", and the file checked is
                        // promptTone/<md5("b")>.mp3; a key without '|' gives one part and no tone.
                        String[] keys = keyString.split("\\|");
                        if (keys.length >= 2) {
                            String type = keys[1];
                            File CACHE_DIRECTORY = new File(context.getFilesDir(), "promptTone");
                            File soundFile = new File(CACHE_DIRECTORY, PushUtil.md5(type) + ".mp3");
                            // Only the file's existence counts here; whether the tone plays is
                            // decided separately in setSound from promptTone.dat.
                            if (soundFile.exists()) {
                                hasSound = true;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
        mBuilder.setContentText(content);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        // With a tone file present only default lights and vibration are used, leaving sound to
        // setSound; otherwise all defaults, sound included, apply.
        if (hasSound) {
            mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        }
        else {
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
        }

        // The app's launcher icon serves as both the small icon and the decoded large icon.
        mBuilder.setSmallIcon(context.getApplicationInfo().icon);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon));
        // Customize broadcast Action
        Intent mIntent = new Intent(NOTIFICATION_CLICK);
        // A click broadcasts NOTIFICATION_CLICK carrying the raw payload as "params". Request code
        // 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new notification overwrites
        // its extras.
        mIntent.putExtra("params", customContentString);
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 1, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        //Notification
        mBuilder.setContentIntent(mPendingIntent);
        mBuilder.setAutoCancel(true);
        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.priority = Notification.PRIORITY_MAX;
        }
        // The fixed id 1 makes a new push replace the previous notification instead of adding
        // another.
        mNotificationManager.notify(1, notification);
        // The badge count rises with every notification even though one is shown, and it is pushed
        // to the launcher only where ShortcutBadger supports badges.
        MobilePush.increaseBadgerNum();
        if (ShortcutBadger.isBadgeCounterSupported(context)) {
            ShortcutBadger.applyCount(context, MobilePush.getBadgerNum());
        }

    }

    /**
     * Set to receive a message prompt tone.
     */
    public static final void setSound(final Context context, CharSequence title, CharSequence content, String customContentString) {
        // Plays the type's tone when its file exists and promptTone.dat allows it; any exception
        // anywhere, including a malformed payload, ends the method with no sound.
        try {
            String keyString = null;
            String[] keys = null;
            String type = null;
            if ((customContentString != null) && (customContentString.length() > 0) && (customContentString.charAt(0) == '{')) {
                JSONObject customContent = new JSONObject(customContentString);
                // The value is unused, but a payload lacking description throws here and plays
                // nothing.
                customContent.getString("description");
                JSONObject custom = customContent.getJSONObject("custom_content");
                if (custom != null) {
                    keyString = custom.getString("key");
                    keys = keyString.split("\\|");
                    if (keys.length >= 2) {
                        type = keys[1];
                        File CACHE_DIRECTORY = new File(context.getFilesDir(), "promptTone");
                        File soundFile = new File(CACHE_DIRECTORY, PushUtil.md5(type) + ".mp3");
                        if (soundFile.exists()) {
                            //The user determines whether to use settings？
                            boolean enable = false;
                            // Settings file, read as JSON such as
                            // {"enable":true,"data":{"<type>":{"enable":false}}}.
                            File PROMPTTONE_DEFINE = new File(CACHE_DIRECTORY, "promptTone.dat");
                            JSONObject define = null;
                            if (PROMPTTONE_DEFINE.exists()) {
                                FileInputStream fis = null;
                                try {
                                    fis = new FileInputStream(PROMPTTONE_DEFINE);
                                    // The whole file is taken in one read into a buffer sized by
                                    // available().
                                    byte[] b = new byte[fis.available()];
                                    fis.read(b);
                                    String s = new String(b, "UTF-8");
                                    define = new JSONObject(s);
                                } catch (Exception ex) {
                                    //If the profile is incorrect, it will be deleted directly, with the default directive as the acknowledgement
                                    try {
                                        PROMPTTONE_DEFINE.delete();
                                    } catch (Exception ex2) {

                                    }
                                } finally {
                                    if (fis != null) {
                                        try {
                                            fis.close();
                                        } catch (Exception ex2) {

                                        }
                                    }
                                }

                            }
                            //If not found, the default directive is right.
                            if (define == null) enable = true;
                            else {
                                //Determine if the global Settings are successful and enable == true
                                if (define.has("enable") && !define.getBoolean("enable")) {
                                    // A global enable of false silences every type.
                                    enable = false;
                                }
                                else if (define.has("data")) {
                                    // Example: {"data":{"b":{"enable":false}}} silences type "b",
                                    // while any type not listed, or listed without enable, plays.
                                    JSONObject data = define.getJSONObject("data");
                                    //The corresponding key has not been found, just enabled.
                                    if (!data.has(type) || !data.getJSONObject(type).has("enable")) enable = true;
                                    else enable = data.getJSONObject(type).getBoolean("enable");
                                }
                            }
                            // A missing or unreadable file means play. A file holding neither a
                            // false global enable nor data, such as {"enable":true}, leaves enable
                            // false, so nothing plays.
                            if (enable) {
                                Uri soundUri = null;
                                // From Android N the URI comes from FileProvider with authority
                                // <package>.provider, which the manifest has to declare; older
                                // versions use a file URI, and at ICE_CREAM_SANDWICH_MR1 or lower
                                // soundUri stays null.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                    String pkName = context.getPackageName();
                                    soundUri = FileProvider.getUriForFile(context.getApplicationContext(), pkName + ".provider", soundFile);
                                }
                                else {
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                        soundUri = Uri.fromFile(soundFile);
                                    }
                                }
                                // Skips starting a thread while a tone plays; SoundThread also
                                // claims its flag atomically, so two racing starts still play
                                // once.
                                if (!SoundThread.isPlaying()) {
                                    // Turn on thread player.
                                    new SoundThread(context, soundUri).start();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
    }
    public static ArrayList<PluginResult> getQueuePushCallbackContext() {
        return queuePushCallbackContext;
    }

    /**
     * Swaps the list that the push-queue flush reads; results already added to the old list stay
     * there.
     */
    public static void setQueuePushCallbackContext(
            ArrayList<PluginResult> queuePushCallbackContext) {
        PushUtil.queuePushCallbackContext = queuePushCallbackContext;
    }

    /**
     * Returns the lowercase 32-character hex MD5 of the string's bytes in the platform default
     * charset; null or empty input gives "".
     */
    public static String md5(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                // b & 0xff reads the byte as unsigned, and a single digit gets a leading zero, so
                // byte 0x0a becomes "0a" and each byte yields two characters.
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable, giving the same "" as empty input.
        return "";
    }

    /**
     * Action of the broadcast a notification click sends; a receiver has to register for this
     * string to get the "params" extra.
     */
    public final static String NOTIFICATION_CLICK = "com.oblerex.lpromis5.mobile.push.notification.CLICK";
    /**
     * Plays one URI to the end on its own thread; the static flag is shared by every instance, so
     * at most one tone plays at once.
     */
    public static class SoundThread extends Thread{
        private static final AtomicBoolean _isPlaying = new AtomicBoolean(false);
        private Context context = null;
        private Uri soundUri = null;

        public SoundThread(Context context, Uri soundUri) {
            this.context = context;
            this.soundUri = soundUri;
        }

        public static final boolean isPlaying() {
            return _isPlaying.get();
        }

        @Override
        public void run() {
            super.run();
            // compareAndSet claims the flag; a thread that finds it already set exits without
            // playing.
            if (_isPlaying.compareAndSet(false, true)) {
                try {
                    // If create fails it returns null, and the exception from start is caught so
                    // the flag is still reset below.
                    MediaPlayer mediaPlayer = MediaPlayer.create(context, soundUri);
                    mediaPlayer.start();
                    // Polls once a second, holding the flag for the tone's whole length.
                    while (mediaPlayer.isPlaying()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {

                        }
                    }
                    mediaPlayer.stop();
                    mediaPlayer.release();
                } catch (Exception ex) {

                }
                // Reset after the try, so a failed playback frees the flag too.
                _isPlaying.set(false);
            }
        }

    }
}

/*
 * Drives the push code end to end: setUp resets MobilePush's static callback contexts and
 * PushUtil's queues, registers a home launcher, then builds MainActivity and takes its MobilePush
 * instance. Tests send real broadcasts to the app's own package and idle the main looper so the
 * manifest receivers run. They then read what reached JavaScript through PluginHelper.Results,
 * what the NotificationManager shadow holds as notification 1, and what landed in preferences or
 * the content resolver. The static state outlives a test, so it must be reset before the activity
 * is built. The registration test expects exactly one queued item after that build.
 */
package com.oblerex.lpromis5.mobile.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import cn.jpush.android.api.JPushInterface;

import com.huawei.hms.support.api.push.PushReceiver;
import com.oblerex.lpromis5.mobile.mobileyzgt.MainActivity;
import com.oblerex.lpromis5.mobile.push.hw.HuaweiPushRevicer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.PluginHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The push receivers, as the manifest registers them, and MobilePush, as Cordova created it.
 */
@RunWith(RobolectricTestRunner.class)
public class MobilePushTest {
    private Application app;
    private MobilePush plugin;
    /**
     * JUnit makes a new test object for every method, so each test starts with an empty startWork
     * result list.
     */
    private final PluginHelper.Results startWork = new PluginHelper.Results();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A test is a new process: no callbacks yet, nothing queued.
        MobilePush.pushCallbackContext = MobilePush.onMessageCallbackContext = null;
        MobilePush.onNotificationClickedCallbackContext = MobilePush.onNotificationArrivedCallbackContext = null;
        PushUtil.queuePushCallbackContext.clear();
        PushUtil.queueOnMessageCallbackContext.clear();
        PushUtil.queueOnNotificationClickedCallbackContext.clear();
        // A launcher whose badge ShortcutBadger supports.
        ComponentName launcher = new ComponentName("com.teslacoilsw.launcher", "com.teslacoilsw.launcher.NovaLauncher");
        // Adding the activity alone is not enough: the HOME and DEFAULT categories let a query for
        // the default home activity resolve to it.
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, home);
        // The instance comes from the activity's PluginManager rather than from new MobilePush(),
        // so it carries the Cordova wiring a real run gives it; the type is inferred from the
        // field.
        plugin = PluginHelper.plugin(Robolectric.buildActivity(MainActivity.class).setup().get(), "MobilePush");
    }

    /**
     * Only Boolean, byte[] and String values are handled; any other type fails the String cast
     * with ClassCastException, while null passes the cast and is put as a null String extra.
     */
    private void send(String action, String extra, Object value) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        if (value instanceof Boolean) intent.putExtra(extra, (Boolean) value);
        else if (value instanceof byte[]) intent.putExtra(extra, (byte[]) value);
        else intent.putExtra(extra, (String) value);
        // The package restricts delivery to this app's own receivers.
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery, and idling the main looper runs the receivers, so
        // assertions right after send see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sendMessage(String message) {
        send("cn.jpush.android.intent.MESSAGE_RECEIVED", "cn.jpush.android.MESSAGE", message);
    }

    /**
     * In front means one task whose top activity is MainActivity; behind leaves the task list
     * empty rather than naming another app.
     */
    private void setAppInFront(boolean front) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(front ? Collections.singletonList(task) : Collections.emptyList());
    }

    private Notification notification() {
        // Tests only ever look at id 1; null means no notification with that id was posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    /**
     * Throws for results whose message is not a JSON object.
     */
    private static JSONObject json(PluginResult result) throws Exception {
        return new JSONObject(result.getMessage());
    }

    @Test
    public void registrationBeforeStartWorkReachesItsCallbackAsOnBind() throws Exception {
        // MyApplication started JPush, whose REGISTRATION broadcast came before any callback.
        assertEquals(1, PushUtil.queuePushCallbackContext.size());
        // The call answers with its own bind and also drains the queued registration into the same
        // callback.
        plugin.execute("startWork", "[{\"APP_ID\":\"app-1\"}]", startWork);
        // Both results are onBind for the same registration id; only the first is checked for the
        // appId passed in.
        assertEquals(2, startWork.results.size());
        for (PluginResult result : startWork.results) {
            JSONObject bind = json(result);
            assertEquals("onBind", bind.getString("type"));
            // userId and channelId both carry JPush's registration id.
            assertEquals(JPushInterface.getRegistrationID(app), bind.getJSONObject("data").getString("userId"));
            assertEquals(JPushInterface.getRegistrationID(app), bind.getJSONObject("data").getString("channelId"));
            assertEquals("jpush", bind.getJSONObject("data").getString("pushType"));
        }
        assertEquals("app-1", json(startWork.results.get(0)).getJSONObject("data").getString("appId"));
    }

    @Test
    public void messageGoesToJavaScriptInFrontAndToANotificationBehind() throws Exception {
        PluginHelper.Results onMessage = new PluginHelper.Results();
        // Registering onMessage gives messages that arrive while the app is in front somewhere to
        // go.
        plugin.execute("onMessage", "[]", onMessage);
        setAppInFront(true);
        // In front, the whole string, separators included, reaches JavaScript and no notification
        // is posted.
        sendMessage("Meeting at 3|x|plan");
        assertEquals("onMessage", onMessage.lastObject().getString("type"));
        assertEquals("Meeting at 3|x|plan", onMessage.lastObject().getJSONObject("data").getString("message"));
        assertNull(notification());

        // No task at all counts as behind.
        setAppInFront(false);
        // The count is read before the alert because the static counter may carry over from
        // earlier tests; the check below is relative to it.
        int badge = MobilePush.getBadgerNum();
        // Behind, the alert "Moved to 4|x|plan" becomes notification 1 showing only the part
        // before the first '|', which is "Moved to 4".
        send("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "cn.jpush.android.ALERT", "Moved to 4|x|plan");
        // Still one result, so the alert that arrived while the app was behind never reached
        // onMessage.
        assertEquals(1, onMessage.results.size());
        assertEquals("通知", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Moved to 4", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // For example, a count of 0 before the alert must read 1 after it.
        assertEquals(badge + 1, MobilePush.getBadgerNum());
        // The launcher's badge shows the new count.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // The badge update shows up as a content-resolver insert whose values hold the count; only
        // the last insert is checked, so earlier ones in the run don't matter.
        assertEquals(badge + 1, inserts.get(inserts.size() - 1).getContentValues().getAsInteger("count").intValue());
    }

    @Test
    public void clickingTheNotificationReachesJavaScriptAndOpensTheApp() throws Exception {
        PluginHelper.Results clicked = new PluginHelper.Results();
        plugin.execute("onNotificationClicked", "[]", clicked);
        // No task list is set here, so the app counts as behind and the message is posted as
        // notification 1.
        sendMessage("Call back|x|plan");
        // Firing the notification's PendingIntent does what a tap does; the idle that follows runs
        // the receiver and the activity start it leads to.
        notification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onNotificationClicked", clicked.lastObject().getString("type"));
        // The click reports the full message, separators included, as customContentString.
        assertEquals("Call back|x|plan", clicked.lastObject().getJSONObject("data").getString("customContentString"));
        // The tap also launched MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Sends message and lets any prompt tone play out; true when one played. */
    private boolean tonePlays(String message) throws Exception {
        // A thread-safe list, because the create listener may run on the sound thread rather than
        // on the test thread.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // The listener is replaced on each call, so only players created during this call are
        // counted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        sendMessage(message);
        // Every live PushUtil.SoundThread is awaited: each pass moves the main looper's clock a
        // second so a 500 ms tone can finish, then joins briefly, until the thread ends.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            while (thread instanceof PushUtil.SoundThread && thread.isAlive()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                thread.join(20);
            }
        }
        // True only when exactly one player was made and it reached END, that is, it was released.
        // No player, two players, or one still playing all give false.
        return players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.END;
    }

    @Test
    public void promptToneFollowsPromptToneDat() throws Exception {
        File dir = new File(app.getFilesDir(), "promptTone");
        dir.mkdirs();
        // The tone for type "alarm" is stored in filesDir/promptTone under PushUtil.md5 of the
        // type plus ".mp3".
        File tone = new File(dir, PushUtil.md5("alarm") + ".mp3");
        Files.write(tone.toPath(), new byte[]{1, 2, 3});
        // The URI must match the one the app gives MediaPlayer through its ".provider"
        // FileProvider, or the media info below would not apply.
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".provider", tone);
        // MediaInfo(500, 0) is a 500 ms tone with no preparation delay, which is why tonePlays
        // advances the clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(500, 0));
        // The tone type is the part of custom_content.key after the '|', here "alarm".
        String message = "{\"description\":\"Fire drill\",\"custom_content\":{\"key\":\"x|alarm\"}}";
        // There is no promptTone.dat yet, so the tone plays.
        assertTrue(tonePlays(message));

        File dat = new File(dir, "promptTone.dat");
        // A per-type entry for "alarm" with enable false silences this message.
        Files.write(dat.toPath(), "{\"data\":{\"alarm\":{\"enable\":false}}}".getBytes(StandardCharsets.UTF_8));
        assertFalse(tonePlays(message));
        // A top-level enable false silences every type.
        Files.write(dat.toPath(), "{\"enable\":false}".getBytes(StandardCharsets.UTF_8));
        assertFalse(tonePlays(message));
        // No entry for this type: enabled.
        Files.write(dat.toPath(), "{\"data\":{\"news\":{\"enable\":false}}}".getBytes(StandardCharsets.UTF_8));
        assertTrue(tonePlays(message));
    }

    @Test
    public void xiaomiRegisterBindsOrReportsItsFailure() throws Exception {
        // Robolectric resets ShadowBuild between tests, so the Xiaomi brand holds only for this
        // test.
        ShadowBuild.setBrand("Xiaomi");
        plugin.execute("startWork", "[{\"APP_ID\":\"mi-1\",\"APP_KEY\":\"mi-key\"}]", startWork);
        // The register answer arrives as a broadcast; idling delivers it, and the bind reaches the
        // callback after that.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject bind = startWork.lastObject();
        assertEquals("onBind", bind.getString("type"));
        assertEquals("xiaomi", bind.getJSONObject("data").getString("pushType"));
        assertEquals("mi-1", bind.getJSONObject("data").getString("appId"));
        // Only non-emptiness is checked, because the registration id is random on every register.
        assertFalse(bind.getJSONObject("data").getString("channelId").isEmpty());
        assertNull(notification());

        PluginHelper.Results failed = new PluginHelper.Results();
        // An empty APP_KEY makes registration fail with a non-zero result code.
        plugin.execute("startWork", "[{\"APP_ID\":\"mi-1\",\"APP_KEY\":\"\"}]", failed);
        shadowOf(Looper.getMainLooper()).idle();
        // getStatus returns an int, so ERROR is compared by its ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), failed.last().getStatus());
        assertTrue(failed.lastObject().getLong("code") != 0);
        // The failure is also posted to the user as notification 1 with this text.
        assertEquals("小米推送绑定失败", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void jpushReconnectSetsTheAliasToTheRegistrationId() {
        // A CONNECTION broadcast with CONNECTION_CHANGE true reports that JPush has reconnected.
        send("cn.jpush.android.intent.CONNECTION", "cn.jpush.android.CONNECTION_CHANGE", true);
        // Read back from the preferences where JPushInterface.setAlias keeps the alias.
        assertEquals(JPushInterface.getRegistrationID(app),
                app.getSharedPreferences(JPushInterface.PREFERENCES, 0).getString(JPushInterface.KEY_ALIAS, null));
    }

    @Test
    public void huaweiEventsReachTheRegisteredListeners() throws Exception {
        ShadowBuild.setBrand("HUAWEI");
        // The bind for "[{}]" is only checked at the end, after the token broadcast has been sent.
        plugin.execute("startWork", "[{}]", startWork);
        List<Intent> heard = new CopyOnWriteArrayList<>();
        // A method reference to List.add records every Intent that the receiver hands to its
        // listeners.
        HuaweiPushRevicer.IPushCallback listener = heard::add;
        HuaweiPushRevicer.registerPushCallback(listener);
        // The listener is static state on HuaweiPushRevicer, so finally removes it even when a
        // send fails, keeping it out of later tests.
        try {
            send(PushReceiver.ACTION_TOKEN, PushReceiver.EXTRA_TOKEN, "hw-token");
            // The payload goes as bytes, "Hi|x" in UTF-8.
            send(PushReceiver.ACTION_PUSH_MESSAGE, PushReceiver.EXTRA_MESSAGE, "Hi|x".getBytes(StandardCharsets.UTF_8));
            send(PushReceiver.ACTION_PUSH_STATE, PushReceiver.EXTRA_STATE, true);
        } finally {
            HuaweiPushRevicer.unRegisterPushCallback(listener);
        }
        // Indexes follow the order of the callbacks: 0 carries the token, 2 and 3 the message and
        // state logs; index 1 is not checked.
        assertEquals("hw-token", heard.get(0).getStringExtra(HuaweiPushRevicer.ACTION_TOKEN));
        // The log quotes the payload decoded back to text.
        assertEquals("Receive a push pass message with the message:Hi|x", heard.get(2).getStringExtra("log"));
        assertEquals("The Push connection status is:true", heard.get(3).getStringExtra("log"));
        JSONObject bind = startWork.lastObject().getJSONObject("data");
        // The Huawei token becomes the bind's userId.
        assertEquals("hw-token", bind.getString("userId"));
        assertEquals("huawei", bind.getString("pushType"));
    }
}

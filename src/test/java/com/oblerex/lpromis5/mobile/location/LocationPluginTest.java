package com.oblerex.lpromis5.mobile.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.oblerex.lpromis5.mobile.location.daemon.Daemon;
import com.oblerex.lpromis5.mobile.mobileyzgt.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.PluginHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The location plugin as Cordova created it, LocationService, BootReceiver and Daemon.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPluginTest {
    private final TimeZone timeZone = TimeZone.getDefault();
    private final ProxySelector proxySelector = ProxySelector.getDefault();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** The threads that opened the connections. */
    private final List<Thread> senders = new CopyOnWriteArrayList<>();
    private volatile int status = 200;
    private Application app;
    private MainActivity main;
    private LocationPlugin plugin;
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        plugin = PluginHelper.plugin(main, "LocationPlugin");
        // A test is a new process: the service's process-wide state starts anew.
        ReflectionHelpers.setStaticField(LocationService.class, "hasRegisterReceiver", false);
        LocationService.params = null;
        // Scans run from 07:00 to 21:59: make it noon here.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            requests.add(exchange.getRequestURI().getPath() + " " + body);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                senders.add(Thread.currentThread());
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void tearDown() {
        runService(0);
        server.stop(0);
        ProxySelector.setDefault(proxySelector);
        TimeZone.setDefault(timeZone);
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
    }

    private void runService(int status) {
        Intent intent = new Intent(app, LocationService.class).putExtra("status", status);
        Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
    }

    /** Eleven "office" networks, weakest first, and a stronger one that the filter leaves out. */
    private void setScanResults(int count) {
        ArrayList<ScanResult> results = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            ScanResult result = new ScanResult();
            result.SSID = "office-" + i;
            result.BSSID = "b" + i;
            result.level = -100 + 5 * i;
            results.add(result);
        }
        ScanResult guest = new ScanResult();
        guest.SSID = "guest";
        guest.BSSID = "g";
        guest.level = -10;
        results.add(guest);
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(results);
    }

    /** startLocationService through the plugin, then the service it asked for, as Android runs it. */
    private ServiceController<LocationService> startTracking(String url) throws Exception {
        assertTrue(plugin.execute("startLocationService", new JSONArray().put(url).put("office-.*").toString(), new PluginHelper.Results()));
        File settings = new File(main.getFilesDir() + "location.dat");
        assertEquals(url + "/", new JSONObject(new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8)).getString("url"));
        // The service scans once the file is older than its interval.
        settings.setLastModified(System.currentTimeMillis() - 60000);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(1, started.getIntExtra("status", 0));
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        // A loop that was running wakes from its sleep at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("MyThread_LocationService".equals(thread.getName())) thread.interrupt();
        }
        return service;
    }

    private List<?> scanReceivers() {
        return shadowOf(app).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    private String awaitRequest(int count) throws InterruptedException {
        for (int i = 0; i < 300 && requests.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return requests.get(count - 1);
    }

    @Test
    public void identifyFallsBackFromAnUnusableSerial() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "");
        shadowOf(telephony).setDeviceId("860000000000001");
        PluginHelper.Results callback = new PluginHelper.Results();
        assertTrue(plugin.execute("getIdentify", "[]", callback));
        assertEquals("860000000000001", callback.last().getStrMessage());

        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "000000");
        shadowOf(telephony).setDeviceId(null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", LocationPlugin.getIdentify());
    }

    @Test
    public void startPostsTheTenStrongestMatchingNetworks() throws Exception {
        setScanResults(11);
        startTracking(url);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The battery optimization dialog, started from the application context.
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, dialog.getAction());
        assertTrue((dialog.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        String[] request = awaitRequest(1).split(" ", 2);
        assertEquals("/rest/location/send", request[0]);
        JSONObject body = new JSONObject(request[1]);
        assertEquals(LocationPlugin.getIdentify(), body.getString("mobileId"));
        assertEquals("b11,-45,b10,-50,b9,-55,b8,-60,b7,-65,b6,-70,b5,-75,b4,-80,b3,-85,b2,-90", body.getString("wifi"));

        // Another list, and the server refuses it.
        status = 500;
        setScanResults(3);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertEquals("b3,-85,b2,-90,b1,-95,,,,,,,", new JSONObject(awaitRequest(2).split(" ", 2)[1]).getString("wifi"));
        for (int i = 0; i < 300 && ShadowToast.shownToastCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("定位信息发送失败，请检查网络是否连接异常！", ShadowToast.getTextOfLatestToast());
        // The uploads leave the main thread free.
        assertFalse(senders.contains(Looper.getMainLooper().getThread()));
    }

    @Test
    public void stopEndsTheLoopAndANewStartPostsToTheNewUrl() throws Exception {
        setScanResults(2);
        ServiceController<LocationService> service = startTracking(url);
        awaitRequest(1);
        // Started again while running: the new settings hold.
        setScanResults(3);
        startTracking(url + "/v1");
        assertTrue(awaitRequest(2).startsWith("/v1/rest/location/send "));
        // A destroyed service leaves no receiver behind, and a new one hears the scans again.
        service.destroy();
        assertTrue(scanReceivers().isEmpty());
        setScanResults(4);
        startTracking(url);
        awaitRequest(3);

        plugin.execute("stopLocationService", "[]", new PluginHelper.Results());
        assertFalse(new File(main.getFilesDir() + "location.dat").exists());
        Intent stop = shadowOf(app).getNextStartedService();
        Robolectric.buildService(LocationService.class, stop).create().startCommand(0, 2);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("MyThread_LocationService".equals(thread.getName())) {
                assertFalse(((LocationService.MyThread) thread).isRun());
            }
        }
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(scanReceivers().isEmpty());

        startTracking(url + "/v2");
        assertTrue(awaitRequest(4).startsWith("/v2/rest/location/send "));
    }

    @Test
    public void bootStartsTheServiceWhichScansOnlyWithItsSettings() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("status", 0));
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void daemonInstallsItsExecutableAndWritesItsScript() throws Exception {
        Daemon.run(app, LocationService.class, 60);
        File bin = app.getDir("bin", 0);
        File script = new File(bin, "daemon.sh");
        for (int i = 0; i < 100 && !script.canExecute(); i++) {
            Thread.sleep(50);
        }
        assertTrue(new File(bin, "daemon").canExecute());
        assertTrue(new String(Files.readAllBytes(new File(bin, "daemon").toPath()), StandardCharsets.UTF_8).startsWith("#!/system/bin/sh"));
        assertEquals(bin.getAbsolutePath() + "/daemon -p com.oblerex.lpromis5.mobile.mobileyzgt -s "
                + LocationService.class.getName() + " -t 60", new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));
    }
}

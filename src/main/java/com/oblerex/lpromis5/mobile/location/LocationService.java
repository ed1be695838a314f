package com.oblerex.lpromis5.mobile.location;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 定位服务
 * 
 */
public class LocationService extends Service {
	/**
	 * Cached {url, filter} config, loaded from the file on first need and not reloaded while set.
	 * It is cleared on every start and stop, so the loop then reads the file again.
	 */
	public static JSONObject params = null;
	/**
	 * Last uploaded Wi-Fi string and its time, used to skip repeat uploads. Both are reset when
	 * scanning stops.
	 */
	private static String lastSendWifiString = "";
	private static long lastSendWifiTime = 0;
	private static boolean hasRegisterReceiver = false;
	private static BroadcastReceiver wifiReceiver = null;
	/**
	 * Scan results arrive on the main thread; their uploads run here, one at a time.
	 */
	private static final ExecutorService uploader = Executors.newSingleThreadExecutor();
	/**
	 * Seconds between loop passes; also sets the scan throttle in getLocation.
	 */
	private int sleepTime = 10;
	
	/**
	 * Static so that a later onStartCommand on a new service instance sees the lock already held.
	 */
	private static PowerManager.WakeLock wakeLock = null;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Scans only from 07:00 to 21:59 local time (hours 7 through 21).
	 */
	private void getLocation() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if(hour < 7 || hour > 21) return;
		
		File f = null;
		// A read or parse failure deletes the file, so scanning stays off until the plugin writes
		// it again.
		if(params == null){
			f = new File(this.getApplicationContext().getFilesDir() + "location.dat");
			if(f.exists() == false) return;
			
			FileInputStream fis = null;
			try{
				fis = new FileInputStream(f);
				byte[] b = new byte[fis.available()];
				fis.read(b);
				String result = new String(b, "UTF-8");
				params = new JSONObject(result);
			}catch(Exception ex){
				// 配置文件无法读取时删除
				try{
					f.delete();
				}catch(Exception ex2){}
			}finally{
				if(fis != null){
					try{
						fis.close();
					}catch(Exception ex2){}
				}
			}
			
			if(params == null) return;
		}
		
		// The file's modification time doubles as the last-scan stamp, and its presence gates
		// every pass. Deleting it therefore stops scans even while params is cached.
		f = new File(this.getApplicationContext().getFilesDir() + "location.dat");
		if(f.exists()){
			long delta = Math.abs(f.lastModified() - System.currentTimeMillis());
			// With sleepTime 10 this needs at least 11 s. Each pass sleeps about 10 s, so a scan
			// usually happens every second pass, roughly every 20 s. abs() also lets a future
			// timestamp count.
			if (delta >= (sleepTime + 1) * 1000) {
				f.setLastModified(System.currentTimeMillis());
				getWifiInfo();
			}
		}
	}

	// 上传定位信息
	public class MyThread extends Thread {
		/**
		 * Loop flag. stopThread ends the loop after the current sleep, not at once.
		 */
		private boolean isActive = false;
		
		public boolean isRun(){
			return this.isActive;
		}
		
		public void stopThread(){
			this.isActive = false;
		}
		
		/**
		 * Any exception, including an interrupt during sleep, is printed and the loop keeps going.
		 */
		public void run() {
			this.isActive = true;
			
			while (this.isActive) {
				try {
					getLocation();
					Thread.sleep(sleepTime * 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Joins the ten "bssid,level" slots with commas. Padding slots ",-999" are dropped but keep
	 * their separator, e.g. three networks give "a,-40,b,-50,c,-60,,,,,,,".
	 */
	private void sendLocation(String[] bssid) {
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httpPost = null;
			StringEntity se;
			JSONObject obj;
			
			URI uri = URI.create(params.getString("url") + "rest/location/send");
			String wifiString = "";
			StringBuffer wifi = new StringBuffer();
			for (int i = 0; i < bssid.length; i++) {
				if (bssid[i] != null && !bssid[i].equals("") && !bssid[i].startsWith(",")) {
					wifi.append(bssid[i]);
				}

				if (i < bssid.length - 1) {
					wifi.append(",");
				}
			}
			wifiString = wifi.toString();
			
			// Uploads only when the Wi-Fi string changed or 60 s have passed. The stamp is set
			// before the request, so a failed send also waits.
			boolean willSend = false;
			if(!lastSendWifiString.equals(wifiString)) willSend = true;
			else if((System.currentTimeMillis() - lastSendWifiTime) >= 60000) willSend = true;
			if(willSend == false) return;
			
			lastSendWifiTime = System.currentTimeMillis();
			lastSendWifiString = wifiString;
			
			obj = new JSONObject();
			obj.put("mobileId", LocationPlugin.getIdentify());
			obj.put("wifi", wifiString);
			se = new StringEntity(obj.toString(2));
			se.setContentEncoding("UTF-8");
			se.setContentType("application/json");
			httpPost = new HttpPost(uri);
			httpPost.setEntity(se);
			
			HttpResponse response = httpClient.execute(httpPost);
			
			if (response.getStatusLine().getStatusCode() == 200) {
				Log.i(Thread.currentThread().getName() + "利用线程发送位置信息成功", String.valueOf(response.getStatusLine().getStatusCode()));
			} else {
				// Any non-200 status becomes an exception so it reaches the failure toast.
				throw new Exception("保存定位信息报错!" + response.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			// Uploads run on a thread without a Looper, so the toast is shown from the main one.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(getApplicationContext(), "定位信息发送失败，请检查网络是否连接异常！", Toast.LENGTH_SHORT);
					toast.show();
				}
			});
		} finally {
			// Closes the connection, and with it the response that is not read.
			httpClient.getConnectionManager().shutdown();
		}
	}

	// 信号强度 由高到低排序
	private void sortByLevel(ArrayList<ScanResult> list) {
		// Sorts in place, descending by level in dBm, so the strongest signal comes first.
		for (int i = 0; i < list.size(); i++) {
			for (int j = i + 1; j < list.size(); j++) {
				if (list.get(i).level < list.get(j).level) {
					ScanResult temp = list.get(i);
					list.set(i, list.get(j));
					list.set(j, temp);
				}
			}
		}
	}
	
	/**
	 * The SSID must match the filter as a whole regular expression, so an empty filter matches
	 * only empty SSIDs. Every match is kept; processWifi takes the ten strongest.
	 */
	private ArrayList<ScanResult> filterWifiList(ArrayList<ScanResult> list, String filter){
		ArrayList<ScanResult> result = new ArrayList<ScanResult>();
		for (int i = 0; i < list.size(); i++) {
			if(list.get(i).SSID.matches(filter)){
				result.add(list.get(i));
			}
		}
		return result;
	}

	private void getWifiInfo() {
		WifiManager wifiManager = (WifiManager) this.getSystemService(WIFI_SERVICE);
		if (wifiManager.isWifiEnabled() == false) {
			try {
				wifiManager.setWifiEnabled(true);
			} catch (Exception ex) {
			}
		}
		
		try {
			wifiManager.startScan();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// On API 23+, results arrive through a receiver registered until scanning stops or the
		// service is destroyed. Below that, results read right after startScan may come from an
		// earlier scan.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(hasRegisterReceiver == false){
				BroadcastReceiver mReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
							WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
							@SuppressWarnings("unchecked")
							final ArrayList<ScanResult> list = (ArrayList<ScanResult>) wifiManager.getScanResults();
							uploader.execute(new Runnable() {
								@Override
								public void run() {
									processWifi(list);
								}
							});
						}
					}
				};
				// 注册广播 //绑定事件
				IntentFilter filter = new IntentFilter();
				filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
				getApplicationContext().registerReceiver(mReceiver, filter);
				wifiReceiver = mReceiver;
				hasRegisterReceiver = true;
			}
		}else{
			@SuppressWarnings("unchecked")
			ArrayList<ScanResult> list = (ArrayList<ScanResult>) wifiManager.getScanResults();
			if (list != null) {
				if (list.size() > 0) {
					processWifi(list);
				} else {
					Toast toast = Toast.makeText(getApplicationContext(), "未能获取wifi列表！", Toast.LENGTH_SHORT);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(getApplicationContext(), "未能获取wifi列表！", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}
	
	private void processWifi(ArrayList<ScanResult> list){
		String[] rtnStr = null;
		String filter = "";
		try{
			filter = params.getString("filter");
		}catch(Exception ex){}
		
		ArrayList<ScanResult> result = filterWifiList(list, filter);
		if (result.size() > 0) {
			// Fixed ten slots. Unfilled ones stay "" and -999, giving ",-999" entries that
			// sendLocation skips.
			String[] bssid = { "", "", "", "", "", "", "", "", "", "" };
			int[] level = { -999, -999, -999, -999, -999, -999, -999, -999, -999, -999 };
			rtnStr = new String[] { "", "", "", "", "", "", "", "", "", "" };

			sortByLevel(result);
			int count = 0;
			if (result.size() >= 10) {
				count = 10;
			} else {
				count = result.size();
			}
			for (int i = 0; i < count; i++) {
				bssid[i] = result.get(i).BSSID;
				level[i] = result.get(i).level;
			}

			for (int i = 0; i < 10; i++) {
				rtnStr[i] = bssid[i] + "," + level[i];
			}
		}
		if(rtnStr != null){
			sendLocation(rtnStr);
		}
	}
	
	private void unregisterWifiReceiver() {
		if(hasRegisterReceiver){
			getApplicationContext().unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
			hasRegisterReceiver = false;
		}
	}
	
	@Override
	public void onDestroy() {
		unregisterWifiReceiver();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		File f = null;
		// A missing extra counts as start. START_REDELIVER_INTENT makes a restarted service get
		// the last intent back, so it resumes or stays stopped.
		int status = intent.getIntExtra("status", 1);
		if(status == 1){
			// The plugin may have saved a new url or filter: the loop reads the file again.
			params = null;
			f = new File(this.getFilesDir() + "location.dat");
			if(f.exists()){
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());
				// penaltyDeath kills the process on any leaked closable or SQLite object.
				StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().detectLeakedClosableObjects().penaltyLog().penaltyDeath().build());
				
				// Looks for a loop thread already running under the fixed name before starting
				// another. A thread of another class with that name fails the cast and is ignored.
				if(myThread == null){
					Map<Thread, StackTraceElement[]> allMap = Thread.getAllStackTraces();
					Iterator<Thread> itr = allMap.keySet().iterator();
					while(itr.hasNext()){
						Thread t = itr.next();
						if("MyThread_LocationService".equals(t.getName())){
							try{
								myThread = (MyThread) t;
							}catch(Exception ex){}
							break;
						}
					}
				}
				// A new loop starts if none was found, the old one has died, or its flag was
				// cleared.
				if(myThread == null || myThread.isAlive() == false || myThread.isRun() == false){
					if(myThread != null) myThread.stopThread();
					
					myThread = new MyThread();
					myThread.setName("MyThread_LocationService");
	            	myThread.start();
				}
				
				// Partial wake lock, taken once and held until status 0 or onUnbind.
				acquireWakeLock();
			}
		}else{
			if(myThread == null){
				Map<Thread, StackTraceElement[]> allMap = Thread.getAllStackTraces();
				Iterator<Thread> itr = allMap.keySet().iterator();
				while(itr.hasNext()){
					Thread t = itr.next();
					if("MyThread_LocationService".equals(t.getName())){
						try{
							myThread = (MyThread) t;
						}catch(Exception ex){}
						break;
					}
				}
			}
			if(myThread != null) myThread.stopThread();
			
			myThread = null;
			params = null;
			unregisterWifiReceiver();
			releaseWakeLock();
			// Clears the sent state so the first upload after a restart is not suppressed as a
			// repeat.
			lastSendWifiTime = 0;
			lastSendWifiString = "";
		}
		
		return START_REDELIVER_INTENT;
	}

	private void acquireWakeLock(){
        if (wakeLock == null) { 
        	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,getClass().getCanonicalName());
    		wakeLock.acquire();
        }
	}
	
	private void releaseWakeLock(){
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null; 
        }
	}
	
	private static MyThread myThread = null;
	@Override
	public boolean onUnbind(Intent intent) {
		if(myThread != null) myThread.stopThread();
		myThread = null;
		releaseWakeLock();
		lastSendWifiTime = 0;
		lastSendWifiString = "";
		return super.onUnbind(intent);
	}
}

package com.oblerex.lpromis5.mobile.mobileyzgt;

import android.app.Application;
import android.os.Build;

import cn.jpush.android.api.JPushInterface;

import com.oblerex.lpromis5.mobile.push.jpush.MyReceiver;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // JPush is set up only when the brand is not xiaomi; on those devices regId is never
        // assigned here.
        String brand = Build.BRAND.toLowerCase();
        if (!"xiaomi".equalsIgnoreCase(brand)) {
            JPushInterface.setDebugMode(true);
            JPushInterface.init(this);
            MyReceiver.regId = JPushInterface.getRegistrationID(this);
        }
    }
}

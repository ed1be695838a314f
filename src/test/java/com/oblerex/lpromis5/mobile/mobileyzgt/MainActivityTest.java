/*
 * Boots MainActivity under Robolectric, parses config.xml against that activity with Cordova's
 * ConfigXmlParser, and looks up each declared service in the activity's PluginManager through
 * PluginHelper. Every plugin must come back initialized, and the three app plugins must map to
 * their expected class names.
 */
package com.oblerex.lpromis5.mobile.mobileyzgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app; also the README's start command, which prints the plugins that config.xml declares.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndLoadsThePluginsOfConfigXml() {
        // setup() takes the activity through create, start, resume and visible, so the Cordova web
        // view and its PluginManager exist before any plugin is looked up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        Map<String, String> loaded = new HashMap<>();
        for (PluginEntry entry : parser.getPluginEntries()) {
            CordovaPlugin plugin = PluginHelper.plugin(activity, entry.service);
            // The service name is the assertion message, so a plugin left without its cordova
            // field is named in the failure.
            assertNotNull(entry.service, plugin.cordova);
            loaded.put(entry.service, plugin.getClass().getName());
            System.out.println("Plugin " + entry.service + ": " + plugin.getClass().getName());
        }
        // The map is keyed by service name, so a service declared twice keeps only its last class,
        // and a missing service gives null and fails here.
        assertEquals("com.oblerex.lpromis5.mobile.CustomCamera", loaded.get("CustomCamera"));
        assertEquals("com.oblerex.lpromis5.mobile.location.LocationPlugin", loaded.get("LocationPlugin"));
        assertEquals("com.oblerex.lpromis5.mobile.push.MobilePush", loaded.get("MobilePush"));
    }
}

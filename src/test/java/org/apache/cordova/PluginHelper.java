/*
 * Sits in Cordova's package so it can read a CordovaActivity's protected appView. plugin hands
 * back whatever the PluginManager holds under a service name, cast to the caller's type. Results
 * stands in place of a page and records each PluginResult in order.
 */
package org.apache.cordova;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Test helper: reaches the plugins that a CordovaActivity's PluginManager created (appView is
 * protected), and records the results that a plugin sends to its callback.
 */
public class PluginHelper {

    @SuppressWarnings("unchecked")
    public static <T extends CordovaPlugin> T plugin(CordovaActivity activity, String service) {
        // The cast is unchecked: a wrong target type fails only where the caller uses the value,
        // with ClassCastException.
        return (T) activity.appView.getPluginManager().getPlugin(service);
    }

    public static class Results extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        public Results() {
            // There is no web view; nothing is delivered anywhere, since sendPluginResult is
            // overridden to record.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        public PluginResult last() {
            // Throws IndexOutOfBoundsException when nothing has been sent yet.
            return results.get(results.size() - 1);
        }

        public JSONObject lastObject() throws Exception {
            // Fails with a JSONException for results whose message is not a JSON object.
            return new JSONObject(last().getMessage());
        }
    }
}

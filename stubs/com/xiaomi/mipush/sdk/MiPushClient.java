// Stand-in for Xiaomi push's client (its SDK is not served): no push service is reached. Each call
// answers at once with the command result that the service would send to the app's receiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
    /** The result code of a register call that lacks its app id or app key. */
    public static final long ERROR_INVALID_PARAMETERS = 70000001L;

    public static void registerPush(Context context, String appId, String appKey) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            answer(context, new MiPushCommandMessage(COMMAND_REGISTER, Collections.<String>emptyList(), ERROR_INVALID_PARAMETERS));
        } else {
            String regId = UUID.randomUUID().toString().replace("-", "");
            answer(context, new MiPushCommandMessage(COMMAND_REGISTER, Collections.singletonList(regId), 0L));
        }
    }

    /**
     * category is ignored here, whereas Xiaomi's SDK passes it back in the subscribe result.
     */
    public static void subscribe(Context context, String topic, String category) {
        List<String> arguments = Collections.singletonList(topic);
        answer(context, new MiPushCommandMessage(COMMAND_SUBSCRIBE_TOPIC, arguments, 0L));
    }

    private static void answer(Context context, MiPushCommandMessage command) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, command);
        context.sendBroadcast(intent);
    }
}

/*
 * Keeps the device's Firebase Cloud Messaging token in private shared preferences and routes
 * incoming FCM data messages. Storing a different token posts an FcmTokenUpdateEvent on the Rtcc
 * event bus, whether it arrives through handleTokenRefresh or is cleared by invalidateToken. In
 * handleMessage, a message with a "feature" key becomes a local notification that opens an
 * activity. Any other message is posted on the bus as is, then once per data key that maps to a
 * message class. FcmListenerService calls the two handlers, and getToken reads the same preference
 * that both of them write.
 */
package com.lanmezo.universal.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.lanmezo.universal.R;
import com.lanmezo.universal.fcm.messages.AgentUnregistered;
import com.lanmezo.universal.fcm.messages.Code;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.fcm.messages.Ping;
import com.lanmezo.universal.fcm.messages.Test;
import com.lanmezo.universal.internal.ui.NotificationChannelType;
import com.lanmezo.universal.m.JsonMapper;
import com.lanmezo.universal.preference.StringPreference;
import com.lanmezo.universal.util.CachedValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.eventbus.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the Firebase Cloud Messaging token and dispatches incoming FCM messages.
 */
public class FcmDispatcher {

    private static final Logger LOG = Logger.getLogger("FCM");

    /**
     * Maps FCM data keys to the classes their JSON values are parsed into. For example, a
     * "pincode-created" entry is parsed as Code.Created. Keys missing from this table are skipped
     * by handleMessage.
     */
    private CachedValue<Map<String, Class<?>>> messageTypes = new CachedValue<Map<String, Class<?>>>() {
        @Override
        protected Map<String, Class<?>> compute() {
            final Map<String, Class<?>> map = new HashMap<>();
            map.put("ping", Ping.class);
            map.put("test", Test.class);
            map.put("guest-ready", GuestReady.class);
            map.put("agent-unregistered", AgentUnregistered.class);
            map.put("pincode-created", Code.Created.class);
            map.put("pincode-resent", Code.Resent.class);
            map.put("pincode-destroyed", Code.Destroyed.class);
            return map;
        }
    };

    private final CachedValue<StringPreference> tokenStore = new CachedValue<StringPreference>() {
        @Override
        protected StringPreference compute() {
            // The override reads the old value before storing the new one, so the comparison sees
            // the previous token. TextUtils.equals treats two nulls as equal. Storing "abc" twice
            // therefore posts one update event, and clearing an already-empty token posts none.
            return new StringPreference(context.getApplicationContext().getSharedPreferences("universal_fcm", Context.MODE_PRIVATE), "token") {
                @Override
                public void setValue(String tokenId) {
                    final String oldToken = getValue();
                    super.setValue(tokenId);
                    if (!TextUtils.equals(oldToken, tokenId)) {
                        Rtcc.instance().bus().post(new FcmTokenUpdateEvent(tokenId));
                    }
                }
            };
        }
    };

    private final Context context;

    public FcmDispatcher(Context context) {
        this.context = context;
    }

    private void postNotification(Context context, Notification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != manager) {
            // The notification id comes from the channel's id resource, so a later feature
            // notification replaces the one still showing.
            manager.notify(NotificationChannelType.DEFAULT_HIGH.getChannelIdRes(), notification);
        }
    }

    private void showFeatureNotification(Context context, String title, String text, JSONObject data, String feat) {

        String packageName = context.getPackageName();
        Intent intent = new Intent();
        intent.putExtra("data", data.toString());
        // Each known feature value selects an activity in the host app's package, built from the
        // package name plus a relative class name, and an action string from resources. For
        // "ar_overlay" the method returns before any notification is built.
        if (feat.equals("upload_file")) {
            intent.setComponent(new ComponentName(packageName, packageName + ".offline.OfflineMediaActivity"));
            intent.setAction(context.getString(R.string.universal_feature_offline));
        } else if (feat.equals("smart_ocr")){
            intent.setComponent(new ComponentName(packageName, packageName + ".OCR.liveOCR.PickModelActivity"));
            intent.setAction(context.getString(R.string.universal_feature_ocr));
        } else if (feat.equals("ar_overlay")){
            return;
        } else if (feat.equals("video_session")){
            intent.setComponent(new ComponentName(packageName, packageName + ".StartActivity"));
            intent.setAction(context.getString(R.string.universal_feature_start));
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes later notifications reuse this
        // PendingIntent and overwrite its "data" extra. FLAG_ONE_SHOT lets it be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel is registered before the builder looks up its id, so the notification has a
        // channel to post to.
        NotificationChannelType.DEFAULT_HIGH.register(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannelType.DEFAULT_HIGH.resolveChannelId(context));
        builder.setPriority(-1);
        builder.setCategory("msg");
        builder.setSmallIcon(R.drawable.universal_ic_send_24dp);
        builder.setContentTitle(title);
        builder.setAutoCancel(true);
        builder.setContentText(text);
        builder.setOngoing(false);
        builder.setOnlyAlertOnce(true);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        postNotification(context, notification);
    }

    /**
     * Clears the stored FCM token and deletes the Firebase instance id in the background.
     */
    public void invalidateToken() {
        LOG.debug("invalidate()");
        // Setting null goes through the overridden setValue, which posts an FcmTokenUpdateEvent
        // carrying null when a token was stored.
        tokenStore.get().setValue(null);
        // deleteInstanceId does blocking network work, so it runs on the AsyncTask executor. An
        // IOException there is only logged and leaves the local token already cleared.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    LOG.logThrowable(e);
                }
            }
        });
    }

    /**
     * Called by the FCM library through the {@link FcmListenerService}.
     * Messages carrying a "feature" entry are shown as a notification, the others are posted on the event bus.
     *
     * @param remoteMessage The message received from FCM.
     */
    void handleMessage(RemoteMessage remoteMessage) {
        LOG.infoFormat("onMessageReceived(%s) @ %d", remoteMessage, remoteMessage.getSentTime());
        EventBus eventBus;
        JSONObject data = new JSONObject();
        boolean hasFeature = false;
        String feature = "";
        // This first pass only decides which branch handles the message. If several entries
        // carried the key, the last value seen would win.
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            if (entry.getKey().toString().equals("feature")) {
                hasFeature = true;
                feature = entry.getValue().toString();
            }
        }

        if (hasFeature) {
            String title = "";
            String text = "";
            // Title and text are taken out of the data and the remaining entries, "feature"
            // included, are copied into the JSON extra. For example, {feature: smart_ocr, title:
            // T, text: X, id: 5} gives title T, text X and data {"feature":"smart_ocr","id":"5"}.
            // Missing title or text stay empty strings.
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (key.equals("text")) {
                    text = value;
                } else if (key.equals("title")) {
                    title = value;
                } else {
                    try {
                        data.put(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            showFeatureNotification(context, title, text, data, feature);
        } else {
            eventBus = Rtcc.instance().bus();
            // The raw RemoteMessage is posted before any typed payload, so subscribers to it see
            // every non-feature message, including ones with no known keys.
            eventBus.post(remoteMessage);
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                LOG.debugFormat("[%s] -> %s", entry.getKey(), entry.getValue());
                Class<?> clazz = messageTypes.get().get(entry.getKey());
                if (null == clazz) {
                    continue;
                }
                try {
                    // Each known key's value is parsed as JSON by its Moshi adapter. A null result
                    // is dropped, and a parse failure is logged so the remaining keys are still
                    // handled.
                    Object payload = JsonMapper.adapterFor(clazz).fromJson(entry.getValue());
                    if (null != payload) {
                        eventBus.post(payload);
                    }
                } catch (Exception e) {
                    LOG.logThrowable(e);
                }
            }
        }

    }

    /**
     * Called by FCM and forwarded by {@link FcmListenerService} when the token used to identify devices has just changed.
     *
     * @param token The new token. To clear it, use {@link #invalidateToken()}.
     */
    void handleTokenRefresh(String token) {
        final String entryToken = getToken();
        final String refreshMessage;
        // The previous token only chooses the log wording: "fetched" when none was stored,
        // "refreshed" otherwise.
        if (TextUtils.isEmpty(entryToken)) {
            refreshMessage = "fetched";
        } else {
            refreshMessage = "refreshed";
        }
        LOG.debugFormat("Token has been automatically %s:\n[%s] -> [%s]", refreshMessage, entryToken, token);
        // An FcmTokenUpdateEvent is posted only if the new token differs from the stored one.
        tokenStore.get().setValue(token);
    }

    public String getSenderId() {
        return context.getString(R.string.universal_feature_fcm_sender_id);
    }

    /**
     * @return The most recently stored token from Firebase.
     */
    public String getToken() {
        // This is null when no token has been stored yet or after invalidateToken.
        return tokenStore.get().getValue();
    }

}

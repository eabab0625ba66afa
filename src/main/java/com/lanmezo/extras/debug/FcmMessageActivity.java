/*
 * Shows a received Firebase Cloud Messaging message for debugging, first as a low-priority
 * notification and then on a detail screen. showNotification lists the message's data entries in
 * the notification and attaches a PendingIntent built by createIntent, which puts the
 * RemoteMessage into the intent as a parcelable extra. When the notification is tapped, the
 * activity opens, and onCreate or onNewIntent reads that extra back through showMessage.
 * buildMessageText then renders the header fields and data entries, pretty-printing values that
 * parse as JSON objects.
 */
package com.lanmezo.extras.debug;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.lanmezo.universal.R;
import com.lanmezo.universal.util.SpannableBuilder;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmMessageActivity extends AppCompatActivity {

    /**
     * Key shared by createIntent, which stores the parcelable RemoteMessage, and showMessage,
     * which reads it back.
     */
    private static final String EXTRA_MESSAGE = "extra.message";

    /**
     * Reads from getIntent(), so it shows whichever intent was set last; with no extra,
     * buildMessageText returns null and the text view is cleared.
     */
    private void showMessage() {
        ((TextView) findViewById(R.id.universal_extras_debug_fcm_message_value))
                .setText(buildMessageText((RemoteMessage) getIntent().getParcelableExtra(EXTRA_MESSAGE)));
    }

    public static Intent createIntent(Context context, RemoteMessage message) {
        Intent intent = new Intent(context, FcmMessageActivity.class);
        // The data URI (scheme "fcm", part "view", fragment = message id) makes intents for
        // different message ids unequal under Intent.filterEquals, so their PendingIntents are not
        // merged; a null id leaves no fragment, so id-less messages share one URI.
        intent.setData(Uri.fromParts("fcm", "view", message.getMessageId()));
        // Needed because the intent may be started from a non-activity Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_MESSAGE, message);
        return intent;
    }

    /**
     * Each field becomes a bold "Label:" line followed by its value. Id, type, from and to appear
     * only when non-null, while sent time and TTL always appear, followed by a blank line. For
     * data, a value like {"a":1} is re-indented by two spaces per level, while "hello" or "[1,2]"
     * makes JSONObject throw and is shown unchanged.
     */
    private static CharSequence buildMessageText(RemoteMessage message) {
        if (message == null) {
            return null;
        }

        SpannableBuilder b = new SpannableBuilder();

        String messageId = message.getMessageId();
        if (messageId != null) {
            b.beginSpan(new StyleSpan(Typeface.BOLD));
            b.appendString("MessageId:\n");
            b.endSpan();
            b.appendString(messageId);
            b.appendChar('\n');
        }

        String messageType = message.getMessageType();
        if (messageType != null) {
            b.beginSpan(new StyleSpan(Typeface.BOLD));
            b.appendString("MessageType:\n");
            b.endSpan();
            b.appendString(messageType);
            b.appendChar('\n');
        }

        String from = message.getFrom();
        if (from != null) {
            b.beginSpan(new StyleSpan(Typeface.BOLD));
            b.appendString("From:\n");
            b.endSpan();
            b.appendString(from);
            b.appendChar('\n');
        }

        String to = message.getTo();
        if (to != null) {
            b.beginSpan(new StyleSpan(Typeface.BOLD));
            b.appendString("To:\n");
            b.endSpan();
            b.appendString(to);
            b.appendChar('\n');
        }

        b.beginSpan(new StyleSpan(Typeface.BOLD));
        b.appendString("SentTime:\n");
        b.endSpan();
        b.appendString(String.valueOf(message.getSentTime()));
        b.appendChar('\n');

        b.beginSpan(new StyleSpan(Typeface.BOLD));
        b.appendString("Ttl:\n");
        b.endSpan();
        b.appendInt(message.getTtl());
        b.appendChar('\n');
        b.appendChar('\n');

        Map<String, String> data = message.getData();
        for (String key : data.keySet()) {
            String value = data.get(key);
            b.beginSpan(new StyleSpan(Typeface.BOLD));
            b.appendString(key);
            b.appendString(":\n");
            b.endSpan();
            try {
                b.appendString(new JSONObject(value).toString(2));
            } catch (JSONException e) {
                b.appendString(value);
            }
            b.appendChar('\n');
        }

        return b.build();
    }

    /**
     * The request code and flags are fixed at 0, so PendingIntents for different messages are told
     * apart only by the data URI that createIntent sets.
     */
    public static PendingIntent createPendingIntent(Context context, RemoteMessage message) {
        return PendingIntent.getActivity(context, 0, createIntent(context, message), 0);
    }

    /**
     * Newlines go only between data entries, using the first flag, so with keys a=1 and b=2 the
     * text is "a:\n1\nb:\n2", with no trailing newline. Values are shown raw here, without JSON
     * formatting.
     */
    public static void showNotification(Context context, RemoteMessage message) {
        NotificationHelper.createChannel(context);
        SpannableBuilder b = new SpannableBuilder();
        Map<String, String> data = message.getData();
        boolean first = true;
        for (String key : data.keySet()) {
            String value = data.get(key);
            if (first) {
                first = false;
            } else {
                b.appendChar('\n');
            }
            b.beginSpan(new StyleSpan(Typeface.BOLD));
            b.appendString(key);
            b.appendString(":\n");
            b.endSpan();
            b.appendString(value);
        }
        CharSequence text = b.build();
        NotificationCompat.Builder n = new NotificationCompat.Builder(
                context,
                context.getString(StringResources.universal_extras_debug_default_notification_channel_id));
        n.setLargeIcon(NotificationHelper.getIcon(context));
        n.setSmallIcon(DrawableResources.universal_extras_debug_ic_cloud_download_24dp);
        n.setColor(ContextCompat.getColor(context, R.color.universal_colorNotification));
        n.setContentTitle(context.getText(StringResources.universal_extras_debug_notification_fcm_title));
        n.setContentText(text);
        n.setAutoCancel(true);
        NotificationCompat.BigTextStyle r = new NotificationCompat.BigTextStyle();
        // The same text serves as the collapsed one-line content and as the expanded big-text
        // body.
        r.bigText(text);
        n.setStyle(r);
        n.setContentIntent(createPendingIntent(context, message));
        n.setLocalOnly(true);
        n.setCategory("msg");
        n.setPriority(Notification.PRIORITY_LOW);
        Notification notification = n.build();
        // The message id is passed to NotificationHelper.notify as the last argument, or a fresh
        // random UUID when the id is null, so two id-less messages never pass the same value.
        String messageId = message.getMessageId();
        NotificationHelper.notify(context,
                notification,
                R.id.universal_extras_debug_fcm_notification_id,
                messageId == null ? UUID.randomUUID().toString() : messageId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.universal_extras_debug_activity_fcm_message);
        setFinishOnTouchOutside(true);
        showMessage();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before showMessage; otherwise getIntent would still return the
        // message the activity was created with.
        setIntent(intent);
        showMessage();
    }
}

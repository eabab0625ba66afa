package com.lanmezo.universal.internal.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.scenario.steps.RtccConnectStep;

/**
 * {@link android.content.BroadcastReceiver} that handles actions from notifications.
 *
 * @see NotificationAction
 */
public class UniversalNotificationBroadcastReceiver extends BroadcastReceiver {

    //region Overridden

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only intents built by createPendingIntent carry this extra. Any other broadcast reaching
        // this receiver is ignored without logging.
        final String actionString = intent.getStringExtra("extra_action");
        if (actionString == null) {
            return;
        }

        final NotificationAction action;
        try {
            // valueOf matches constant names exactly and throws on anything else. Renaming a
            // constant therefore breaks pending intents that are already posted, and those
            // broadcasts are logged here and dropped.
            action = NotificationAction.valueOf(actionString);
        } catch (IllegalArgumentException e) {
            Universal.getLog().warn("Unknown action: " + actionString);
            return;
        }
        Parcelable extraData = intent.getParcelableExtra("extra_data");

        switch (action) {
            case GUEST_READY_ACCEPT:
                // Null or non-GuestReady data makes the accept a no-op, and nothing is logged.
                if (extraData instanceof GuestReady) {
                    GuestReady guestReady = (GuestReady) extraData;
                    Universal.getAgentManager().acceptGuest(guestReady);
                }
                break;
            case GUEST_READY_DENY:
                if (extraData instanceof GuestReady) {
                    GuestReady guestReady = (GuestReady) extraData;
                    // The flag is set only on the deny path and before denyGuest runs.
                    // Nothing in this receiver resets it.
                    RtccConnectStep.declined = true;
                    Universal.getAgentManager().denyGuest(guestReady);
                }
                break;
        }
    }

    //endregion

    /**
     * Contains supported notification actions.
     */
    public enum NotificationAction {
        /**
         * Agent has accept the Guest request.
         */
        GUEST_READY_ACCEPT,
        /**
         * Agent has decline the Guest request.
         */
        GUEST_READY_DENY;

        /**
         * Creates {@link PendingIntent} to send notification action.
         *
         * @param context       Context to create the intent with.
         * @param extraDataNote Additional API parcelable data.
         */
        public PendingIntent createPendingIntent(Context context, Parcelable extraDataNote) {
            final Intent intent = new Intent(context, UniversalNotificationBroadcastReceiver.class);
            intent.putExtra("extra_action", name());
            intent.putExtra("extra_data", extraDataNote);
            // The request code comes from the action name, so the accept and deny intents do not
            // replace each other. FLAG_UPDATE_CURRENT swaps in the newest extras for the same
            // action, and FLAG_ONE_SHOT lets each intent fire once. Nothing fills the intent in
            // later, so it is immutable, which API 31+ requires a flag for.
            return PendingIntent.getBroadcast(context, name().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }
    }
}

/*
 * Defines each notification kind the library posts, each with a fixed notification id. Every
 * constant implements show(): it registers its channel, builds a NotificationCompat notification
 * from the untyped options, and posts it through notify(), with or without a tag. The cancel()
 * methods remove a notification by id, or by tag and id. GUEST_READY also keeps a one-minute
 * timeout per guest on the main handler. That timeout removes the ringing notification and tells
 * the agent manager, and its cancel paths remove those timeouts.
 */
package com.lanmezo.universal.internal.ui;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;

import androidx.annotation.Keep;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Drawables;
import com.lanmezo.universal.ResourceIds;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.UniversalAgentCallPendingActivity;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.fcm.messages.Ping;
import com.lanmezo.universal.fcm.messages.Test;
import com.lanmezo.universal.internal.receiver.UniversalNotificationBroadcastReceiver;
import com.lanmezo.universal.scenario.steps.RtccConnectStep;
import com.lanmezo.universal.util.AndroidUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Universal notifications definitions.
 */
@Keep
public enum UniversalNotification {
	/**
	 * Permission required to place an overlay over other apps notification.
	 */
	OVERLAY_PERMISSION_REQUIRED(R.id.universal_overlay_permission_notification_id) {
		// register() runs on every show, before the builder asks for the channel id.
		private final NotificationChannelType channel = NotificationChannelType.DEFAULT_LOW;

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void show(Context context, Object... options) {
			channel.register(context);

			// Opens the system screen for granting overlay permission to this app, named by a
			// "package:" URI with the app's own package name.
			final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));

			final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel.resolveChannelId(context));
			builder.setLargeIcon(getLargeIcon(context));
			builder.setSmallIcon(Drawables.universal_ic_voice_chat_24dp);
			builder.setPriority(NotificationCompat.PRIORITY_MAX);

			builder.setColor(ContextCompat.getColor(context, R.color.universal_colorNotification));
			builder.setContentTitle(context.getText(ResourceIds.universal_notification_overlay_title));
			builder.setContentText(context.getText(ResourceIds.universal_notification_overlay_text));

			final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
			builder.setContentIntent(contentIntent);

			// A tap opens the settings screen and removes the notification; setLocalOnly keeps it
			// off bridged devices.
			builder.setAutoCancel(true);
			builder.setLocalOnly(true);
			builder.setCategory(NotificationCompat.CATEGORY_STATUS);

			// Posted without a tag, so a new one replaces any earlier one of this kind.
			notify(context, builder.build());
		}
	},
	/**
	 * Notification for ping and test push messages.
	 */
	PING(R.id.universal_ping_notification_id) {
		private final NotificationChannelType channel = NotificationChannelType.DEFAULT_HIGH;

		@SuppressWarnings("deprecation")
		private Spanned toSpanned(String source) {
			if (source == null) {
				return null;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
			} else {
				return Html.fromHtml(source);
			}
		}

		@Override
		public void show(Context context, Object... data) {
			// Only the first option is used: a Ping gets HTML-rendered text, a Test plain text,
			// and anything else posts nothing.
			final Object what = data != null && data.length > 0 ? data[0] : null;

			final int icon;
			final CharSequence title;
			final CharSequence text;

			if (what instanceof Ping) {
				icon = Drawables.universal_ic_cloud_done_white_24dp;
				final Ping ping = (Ping) what;
				title = toSpanned(ping.getTitle());
				text = toSpanned(ping.getText());
			} else if (what instanceof Test) {
				icon = Drawables.universal_ic_whatshot_24dp;
				final Test test = (Test) what;
				title = test.getTitle();
				text = test.getText();
			} else {
				return;
			}

			channel.register(context);

			final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel.resolveChannelId(context));
			builder.setLargeIcon(getLargeIcon(context));
			builder.setSmallIcon(icon);

			builder.setColor(ContextCompat.getColor(context, R.color.universal_colorNotification));
			builder.setContentTitle(title);
			builder.setContentText(text);

			final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
			style.bigText(text);
			builder.setStyle(style);

			builder.setCategory(NotificationCompat.CATEGORY_STATUS);
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
			builder.setVisibility(Notification.VISIBILITY_PUBLIC);

			// Default sound, vibration and lights all apply.
			builder.setDefaults(Notification.DEFAULT_ALL);

			builder.setAutoCancel(true);
			builder.setLocalOnly(true);

			// Tagged by the message's hashCode, so different messages stack; a new message with
			// the same hash replaces the old one.
			notify(context, builder.build(), String.valueOf(what.hashCode()));
		}
	},
	/**
	 * The full screen incoming call notification.
	 */
	GUEST_READY(R.id.universal_guest_ready_notification_id) {

		private final NotificationChannelType channel = NotificationChannelType.RINGTONE;

		// Pending timeout per guest, keyed like the notification tag.
		private final Map<String, Runnable> pendingRunnables = new HashMap<>();
		private final long timeoutMillis = TimeUnit.MINUTES.toMillis(1);

		private String keyFor(GuestReady guestReady) {
			// The pincode is both the notification tag and the timeout key, so a new GuestReady
			// with the same pincode replaces both.
			return guestReady.getPincode();
		}

		private void scheduleTimeout(final Context context, final GuestReady guestReady) {
			final String key = keyFor(guestReady);
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// The key is a String, not a GuestReady, so the cancel override takes its else
					// branch. That removes the notification by tag only, without sendFinish, and
					// the map entry stays until replaced or cleared.
					cancel(context, keyFor(guestReady));
					RtccConnectStep.declined = true;
					Universal.getAgentManager().onGuestReadyTimeout(guestReady);
				}
			};
			// put() returns the runnable already stored for this pincode, if any; removing it from
			// the handler leaves only the newest timeout to run.
			Universal.getMainHandler().removeCallbacks(pendingRunnables.put(key, runnable));
			// Fires after 60,000 ms unless cancelled first.
			Universal.getMainHandler().postDelayed(runnable, timeoutMillis);
		}

		@Override
		public void cancel(Context context) {
			super.cancel(context);
			// Only the timeouts posted here; the main handler is shared.
			for (Runnable runnable : pendingRunnables.values()) {
				Universal.getMainHandler().removeCallbacks(runnable);
			}
			pendingRunnables.clear();
		}

		@Override
		public void show(Context context, Object... options) {
			final Object what = options != null && options.length > 0 ? options[0] : null;

			if (!(what instanceof GuestReady)) {
				return;
			}

			channel.register(context);

			final GuestReady guestReady = (GuestReady) what;

			// Tapping and the full-screen launch open the same pending activity, while accept and
			// deny go to the broadcast receiver.
			final PendingIntent activityIntent = UniversalAgentCallPendingActivity.createPendingIntent(context, guestReady);
			final PendingIntent acceptIntent = UniversalNotificationBroadcastReceiver.NotificationAction.GUEST_READY_ACCEPT.createPendingIntent(context, guestReady);
			final PendingIntent denyIntent = UniversalNotificationBroadcastReceiver.NotificationAction.GUEST_READY_DENY.createPendingIntent(context, guestReady);

			final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel.resolveChannelId(context));
			builder.setLargeIcon(getLargeIcon(context));
			builder.setSmallIcon(Drawables.universal_icon_agent_notification_guest_ready);
			builder.setColor(ContextCompat.getColor(context, R.color.universal_colorNotification));
			builder.setTicker(context.getText(ResourceIds.universal_agent_notification_guest_ready_title));
			builder.setContentTitle(context.getText(ResourceIds.universal_agent_notification_guest_ready_title));
			builder.setContentText(context.getText(ResourceIds.universal_agent_notification_guest_ready_text));

			builder.setCategory(NotificationCompat.CATEGORY_CALL);
			builder.setPriority(NotificationCompat.PRIORITY_MAX);
			builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

			// Played on the ring stream; the finder below tries ringtone, then alarm, then
			// notification sounds.
			builder.setSound(findDefaultRingtone(context), AudioManager.STREAM_RING);

			final NotificationCompat.Action denyAction = new NotificationCompat.Action(Drawables.universal_icon_agent_notification_guest_ready_deny, context.getText(ResourceIds.universal_agent_notification_guest_ready_deny), denyIntent);
			// Actions appear in the order added: deny first, then accept.
			builder.addAction(denyAction);
			final NotificationCompat.Action acceptAction = new NotificationCompat.Action(Drawables.universal_icon_agent_notification_guest_ready_accept, context.getText(ResourceIds.universal_agent_notification_guest_ready_accept), acceptIntent);
			builder.addAction(acceptAction);

			builder.setFullScreenIntent(activityIntent, true);

			builder.setContentIntent(activityIntent);

			builder.setLocalOnly(true);
			builder.setOngoing(true);
			builder.setVisibility(Notification.VISIBILITY_PUBLIC);

			// Ongoing and not auto-cancelled, so it stays until cancelled in code or by the
			// timeout.
			builder.setAutoCancel(false);

			final Notification notification = builder.build();
			// FLAG_INSISTENT makes the sound repeat until the notification is cancelled or opened.
			notification.flags |= NotificationCompat.FLAG_INSISTENT;

			notify(context, notification, keyFor(guestReady));
			// The application context is passed because the runnable holds it for up to a minute.
			scheduleTimeout(context.getApplicationContext(), guestReady);
		}

		@Override
		public void cancel(Context context, Object options) {
			if (options instanceof GuestReady) {
				final GuestReady guestReady = (GuestReady) options;
				final String key = keyFor(guestReady);

				// The pending activity is told to finish first, then the tagged notification and
				// this guest's timeout are removed.
				UniversalAgentCallPendingActivity.sendFinish(context, guestReady);

				super.cancel(context, key);
				Universal.getMainHandler().removeCallbacks(pendingRunnables.remove(key));
			} else {
				// Any other option goes through the base method, tagged by
				// String.valueOf(options).
				super.cancel(context, options);
			}
		}

	};

	/**
	 * Returns the first non-null of the default ringtone, alarm and notification URIs, trying each
	 * setting constant before the stored default of its type. Returns null when all six are null.
	 */
	static Uri findDefaultRingtone(Context context) {
		Uri result = Settings.System.DEFAULT_RINGTONE_URI;
		if (result != null) {
			return result;
		}
		result = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		if (result != null) {
			return result;
		}
		result = Settings.System.DEFAULT_ALARM_ALERT_URI;
		if (result != null) {
			return result;
		}
		result = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
		if (result != null) {
			return result;
		}
		result = Settings.System.DEFAULT_NOTIFICATION_URI;
		if (result != null) {
			return result;
		}
		result = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		if (result != null) {
			return result;
		}
		return null;
	}

	/**
	 * The large icon of the notifications, none from Android N on.
	 *
	 * @param context The context to use.
	 * @return The icon, or {@code null}.
	 */
	public static Bitmap getLargeIcon(Context context) {
		// Large icons are only set below N; from N on the builder gets null.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? null : AndroidUtils.getAppIconBitmap(context);
	}

	private static NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Resource id shared by every post of this kind; tags tell apart posts with the same id.
	 */
	private final int id;

	UniversalNotification(int id) {
		this.id = id;
	}

	/**
	 * The identifier.
	 *
	 * @return The identifier.
	 */
	protected int id() {
		return id;
	}

	/**
	 * Show the notification.
	 *
	 * @param context The context to use.
	 * @param options The notification options.
	 */
	@Keep
	public abstract void show(Context context, Object... options);

	/**
	 * Cancel the notification.
	 *
	 * @param context The context to use.
	 */
	public void cancel(Context context) {
		Universal.getLog().debug(String.format(Locale.US, "Notification cancel(%s, id:%d)", name(), id()));
		// Removes only the untagged notification with this id. A PING posted with a hash tag
		// stays, because removing it needs the tag and id variant.
		getNotificationManager(context).cancel(id());
	}

	public void cancel(Context context, Object options) {
		// The tag is the string form of the options, so a null option gives the tag "null".
		final String tag = String.valueOf(options);
		Universal.getLog().debug(String.format(Locale.US, "Notification cancel(%s, tag:%s, id:%d)", name(), tag, id()));
		getNotificationManager(context).cancel(tag, id());
	}

	final void notify(Context context, Notification notification) {
		Universal.getLog().debug(String.format(Locale.US, "Notification notify(%s, id:%d)", name(), id()));
		// Reposting with the same id and no tag updates the shown notification in place.
		getNotificationManager(context).notify(id(), notification);
	}

	final void notify(Context context, Notification notification, String tag) {
		Universal.getLog().debug(String.format(Locale.US, "Notification notify(%s, tag:%s, id:%d)", name(), tag, id()));
		// A tagged post is separate from untagged ones with the same id and replaces only one with
		// the same tag.
		getNotificationManager(context).notify(tag, id(), notification);
	}
}

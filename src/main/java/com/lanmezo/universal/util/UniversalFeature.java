/*
 * Each constant pairs a boolean resource id with that resource's name. isEnabled reads the
 * resource through the given Context, and describe turns the result into a readable sentence.
 * validate reads the FCM, agent and agent-notification flags and checks how they combine. An agent
 * without FCM only logs a warning, while the other bad combinations throw.
 */
package com.lanmezo.universal.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** This class is a map with each {@code universal_feature_XXX} boolean resource.
 */
public enum UniversalFeature {
    DEEPLINK(R.bool.universal_feature_deeplink, "universal_feature_deeplink"),
    DEEPLINK_SCHEME(R.bool.universal_feature_deeplink_scheme, "universal_feature_deeplink_scheme"),
    DEEPLINK_URI(R.bool.universal_feature_deeplink_uri, "universal_feature_deeplink_uri"),

    LOADING_ACTIVITY(R.bool.universal_feature_loading_activity, "universal_feature_loading_activity"),
    AGENT(R.bool.universal_feature_agent, "universal_feature_agent"),
    AGENT_NOTIFICATIONS(R.bool.universal_feature_agent_notifications, "universal_feature_agent_notifications"),
    AUTO_VERIFY_APP_LINKS(R.bool.universal_feature_auto_verify_app_links, "universal_feature_auto_verify_app_links"),
    FCM(R.bool.universal_feature_fcm, "universal_feature_fcm"),
    MEDIA_EXPORT(R.bool.universal_feature_media_export, "universal_feature_media_export"),
    CALL_OVERLAY(R.bool.universal_feature_call_overlay, "universal_feature_call_overlay");

    private final int resId;
    /**
     * Same text as the resource name; describe uses it in messages.
     */
    private final String flagName;

    UniversalFeature(int resId, String flagName) {
        this.resId = resId;
        this.flagName = flagName;
    }

    public String getFlagName() {
        return flagName;
    }

    public boolean isEnabled(Context context) {
        return context.getResources().getBoolean(resId);
    }

    public String describe(Context context) {
        // Gives, for example, "Feature [universal_feature_fcm] is disabled".
        return String.format("Feature [%s] is %s", flagName, isEnabled(context) ? "enabled" : "disabled");
    }

    /**
     * Validates that the current configuration is valid.
     * Agent notifications require the agent feature, FCM requires a sender id, and the agent without FCM only logs a warning.
     *
     * @param context the used {@link Context}
     */
    public static void validate(Context context) {
        final UniversalFeature NOTIFICATIONS = AGENT_NOTIFICATIONS;
        final UniversalFeature AGENT = UniversalFeature.AGENT;
        final UniversalFeature FCM = UniversalFeature.FCM;

        getRequestedPermissions(context);
        final boolean fcmEnabled = FCM.isEnabled(context);
        final boolean agentEnabled = AGENT.isEnabled(context);
        final boolean notificationsEnabled = NOTIFICATIONS.isEnabled(context);

        // The agent without FCM is only logged, so startup continues.
        if (agentEnabled && !fcmEnabled) {
            Universal.getLog().warn(AGENT.describe(context) + " BUT " + FCM.describe(context));
        }
        // Notifications without the agent throw, which stops validation before the sender id
        // check.
        if (!agentEnabled && notificationsEnabled) {
            throw new RuntimeException(AGENT.describe(context) + " BUT " + NOTIFICATIONS.describe(context));
        }
        // Whenever FCM is on, the sender id string resource must be non-empty; the message names
        // both resources that can supply it.
        if (fcmEnabled && TextUtils.isEmpty(context.getString(R.string.universal_feature_fcm_sender_id))) {
            throw new RuntimeException(FCM.describe(context) + " BUT " + "universal_feature_fcm_sender_id and gcm_defaultSenderId are empty.\nDid you applied the google services plugin?");
        }
    }

    /**
     * Collects the permissions requested in the manifest; a failed package lookup or a manifest
     * with no requests gives an empty immutable set.
     */
    private static Set<String> getRequestedPermissions(Context context) {
        final PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                final HashSet<String> permissions = new HashSet<>(info.requestedPermissions.length);
                Collections.addAll(permissions, info.requestedPermissions);
                return permissions;
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return Collections.emptySet();
    }
}

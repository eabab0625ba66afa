/*
 * Watches activity lifecycles to show a call overlay when the user leaves the call screens during
 * an active call. Tracked activities are CallActivity and, when set, the activity class reported
 * by the AR manager. A tracked activity that starts is added to a shared set and hides the
 * overlay. When an activity stops, it is removed from the set. The overlay is shown for it only if
 * the scenario and call are active and no other tracked activity is still started.
 */
package com.lanmezo.universal.internal.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.util.AndroidUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

class CallOverlayLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

	/**
	 * Tracked activities between their onStart and onStop; the set is synchronized because
	 * lifecycle callbacks and readers share it.
	 */
	private final Set<Activity> startedActivities = Collections.synchronizedSet(new HashSet<Activity>());

	private boolean isTrackedActivity(Activity activity) {
		if (activity instanceof CallActivity) {
			return true;
		}

		// When no extra class is configured, only CallActivity counts as tracked.
		final Class clazz = Universal.getArManager().getActivityClass();
		return clazz != null && clazz.isInstance(activity);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

	@Override
	public void onActivityStarted(Activity activity) {
		if (isTrackedActivity(activity)) {
			startedActivities.add(activity);
			CallOverlay.hide(activity);
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {}

	@Override
	public void onActivityPaused(Activity activity) {}

	@Override
	public void onActivityStopped(Activity activity) {
		// Removed before any early return, so a stopped activity never stays counted as started.
		startedActivities.remove(activity);

		// Rotation or finishing is not the user leaving the call, so no overlay is shown.
		if (activity.isChangingConfigurations() || activity.isFinishing()) {
			return;
		}

		if (!AndroidUtils.isScreenOn(activity)) {
			return;
		}

		if (!Universal.getScenarioManager().isStatus(Scenario.Status.ACTIVE)) {
			return;
		}

		final Rtcc rtcc = Rtcc.instance();
		final Call call = rtcc.call().getCall();
		final Call.CallStatus callStatus = call != null ? call.getStatus() : null;

		final Rtcc.Status rtccStatus = rtcc.status();

		// The overlay is only for a call whose status is ACTIVE, with the SDK connected or in
		// NETWORK_LOST, so a brief network drop still counts.
		if ((rtccStatus == Rtcc.Status.CONNECTED || rtccStatus == Rtcc.Status.NETWORK_LOST)
						&& callStatus == Call.CallStatus.ACTIVE) {

			if (!isTrackedActivity(activity)) {
				return;
			}

			// Moving from one tracked screen to another, e.g. CallActivity to the AR activity,
			// leaves the other one started, so the call is still on screen and no overlay is
			// needed.
			for (Activity startedActivity : startedActivities) {
				if (isTrackedActivity(startedActivity)) {
					return;
				}
			}

			CallOverlay.show(activity);
		}

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

	@Override
	public void onActivityDestroyed(Activity activity) {}
}

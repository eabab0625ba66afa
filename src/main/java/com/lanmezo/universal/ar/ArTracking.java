/*
 * Reports a change in ARCore tracking. It holds a public final tracking flag and a reason,
 * serialised under the JSON names "tracking" and "reason".
 */
package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

import com.squareup.moshi.Json;

/**
 * Encapsulate transition to and from ARCore tracking.
 */
@Keep
public
class ArTracking {
	
	/**
	 * Wire values use snake_case, for example "excessive_motion".
	 */
	public enum Reason {
		@Json(name = "insufficient_light") INSUFFICIENT_LIGHT,
		@Json(name = "insufficient_features") INSUFFICIENT_FEATURES,
		@Json(name = "excessive_motion") EXCESSIVE_MOTION,
		;
	}
	
	@Json(name = "tracking")
	public final boolean tracking;
	
	@Json(name = "reason")
	public final Reason reason;
	
	public ArTracking(final boolean tracking, final Reason reason) {
		this.tracking = tracking;
		this.reason = reason;
	}
}

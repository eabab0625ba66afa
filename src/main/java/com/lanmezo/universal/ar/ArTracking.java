package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

import e.b.a.g_2;

/**
 * Encapsulate transition to and from ARCore tracking.
 */
@Keep
public
class ArTracking {
	
	public enum Reason {
		@g_2(name = "insufficient_light") INSUFFICIENT_LIGHT,
		@g_2(name = "insufficient_features") INSUFFICIENT_FEATURES,
		@g_2(name = "excessive_motion") EXCESSIVE_MOTION,
		;
	}
	
	@g_2(name = "tracking")
	public final boolean tracking;
	
	@g_2(name = "reason")
	public final Reason reason;
	
	/**
	 * Both fields are final; a new instance is needed for each transition.
	 */
	public ArTracking(final boolean tracking, final Reason reason) {
		this.tracking = tracking;
		this.reason = reason;
	}
}

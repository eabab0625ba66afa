package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

import com.lanmezo.universal.CrashReporter;

import e.b.a.g_2;

/**
 * Encapsulate explanation for skipped AR check.
 */
@Keep
public final
class ArIgnored {
	
	public enum Reason {
		@g_2(name = "unknown") UNKNOWN,
		@g_2(name = "unsupported") UNSUPPORTED,
		@g_2(name = "cameraOff") CAMERA_OFF,
		@g_2(name = "cameraSource") CAMERA_SOURCE,
		@g_2(name = "background") BACKGROUND
	}
	
	/**
	 * The constructor is private, so these five shared instances are the only values.
	 */
	public static final ArIgnored UNKNOWN = new ArIgnored(Reason.UNKNOWN);
	public static final ArIgnored UNSUPPORTED = new ArIgnored(Reason.UNSUPPORTED);
	public static final ArIgnored CAMERA_OFF = new ArIgnored(Reason.CAMERA_OFF);
	public static final ArIgnored CAMERA_SOURCE = new ArIgnored(Reason.CAMERA_SOURCE);
	public static final ArIgnored BACKGROUND = new ArIgnored(Reason.BACKGROUND);
	
	@g_2(name = "reason")
	private final Reason reason;
	
	private ArIgnored(final Reason reason) {
		this.reason = reason;
	}
	
	/**
	 * Serialises through CrashReporter.JsonMapper with the reason field only.
	 */
	public String toJson() {
		return CrashReporter.JsonMapper.toJson2(ArIgnored.class, this);
	}
}

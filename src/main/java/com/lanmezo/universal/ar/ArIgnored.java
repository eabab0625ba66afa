/*
 * Explains why an AR check was skipped. Only the shared constants exist, since the constructor is
 * private. toJson serialises the single reason field through JsonMapper.
 */
package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

import com.lanmezo.universal.m.JsonMapper;

import com.squareup.moshi.Json;

/**
 * Encapsulate explanation for skipped AR check.
 */
@Keep
public final
class ArIgnored {
	
	public enum Reason {
		@Json(name = "unknown") UNKNOWN,
		@Json(name = "unsupported") UNSUPPORTED,
		@Json(name = "cameraOff") CAMERA_OFF,
		@Json(name = "cameraSource") CAMERA_SOURCE,
		@Json(name = "background") BACKGROUND
	}
	
	public static final ArIgnored UNKNOWN = new ArIgnored(Reason.UNKNOWN);
	public static final ArIgnored UNSUPPORTED = new ArIgnored(Reason.UNSUPPORTED);
	public static final ArIgnored CAMERA_OFF = new ArIgnored(Reason.CAMERA_OFF);
	public static final ArIgnored CAMERA_SOURCE = new ArIgnored(Reason.CAMERA_SOURCE);
	public static final ArIgnored BACKGROUND = new ArIgnored(Reason.BACKGROUND);
	
	@Json(name = "reason")
	private final Reason reason;
	
	private ArIgnored(final Reason reason) {
		this.reason = reason;
	}
	
	/**
	 * Serialises through JsonMapper with the reason field only.
	 */
	public String toJson() {
		return JsonMapper.toJson(ArIgnored.class, this);
	}
}

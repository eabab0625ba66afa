package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

import com.squareup.moshi.Json;

/**
 * A 3D coordinate measured in an AR session, as sent with an uploaded picture.
 */
@Keep
public final
class ArPosition {
	
	@Json(name = "x")
	final float x;
	
	@Json(name = "y")
	final float y;
	
	@Json(name = "z")
	final float z;
	
	public ArPosition(final float x, final float y, final float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}

/*
 * Lists ARCore availability states together with their JSON names. get() answers UNSUPPORTED below
 * API level 24 and otherwise asks the AR manager from Universal.
 */
package com.lanmezo.universal.ar;

import android.os.Build;

import androidx.annotation.Keep;

import com.lanmezo.universal.Universal;

import com.squareup.moshi.Json;

@Keep
public
enum ArCoreState {
	@Json(name = "unknown") UNKNOWN,
	@Json(name = "unsupported") UNSUPPORTED,
	@Json(name = "install") INSTALL,
	@Json(name = "update") UPDATE,
	@Json(name = "ready") READY;
	
	public static ArCoreState get() {
		if (Build.VERSION.SDK_INT < 24) {
			return UNSUPPORTED;
		}
		return Universal.getArManager().getArCoreState();
	}
}

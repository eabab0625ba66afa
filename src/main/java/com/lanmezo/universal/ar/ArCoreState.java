package com.lanmezo.universal.ar;

import android.os.Build;

import androidx.annotation.Keep;

import com.lanmezo.universal.Universal;

import e.b.a.g_2;

@Keep
public
enum ArCoreState {
	@g_2(name = "unknown") UNKNOWN,
	@g_2(name = "unsupported") UNSUPPORTED,
	@g_2(name = "install") INSTALL,
	@g_2(name = "update") UPDATE,
	@g_2(name = "ready") READY;
	
	public static ArCoreState get() {
		// Below API 24 the answer is always UNSUPPORTED and the AR manager is not consulted.
		if (Build.VERSION.SDK_INT < 24) {
			return UNSUPPORTED;
		}
		return Universal.getArManager().getArCoreState();
	}
}

/*
 * Start parameters for an AR session, read from JSON under "unit". unit() falls back to METRIC
 * when the value is absent or null, and ArConfig.with maps it onto DistanceUnit.
 */
package com.lanmezo.universal.ar;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanmezo.universal.api.ReflectionFactory;

import com.squareup.moshi.Json;

@Keep
public final
class ArStart {
	
	@Json(name = "unit")
	private final Unit unit;
	
	private ArStart(final @Nullable Unit unit) {
		this.unit = unit;
	}
	
	/**
	 * Default to {@link Unit#METRIC} if null.
	 */
	@NonNull
	public Unit unit() {
		return unit == null ? Unit.METRIC : unit;
	}
	
	@ReflectionFactory(name = "METRIC")
	public enum Unit {
		@Json(name = "metric") METRIC,
		@Json(name = "imperial") IMPERIAL
		;
	}
}

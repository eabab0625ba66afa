package com.lanmezo.universal.ar;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
public
class ArConfig {
	
	@NonNull
	public final DistanceUnit unit;
	
	private ArConfig(final @NonNull DistanceUnit unit) {
		this.unit = unit;
	}
	
	/**
	 * Create a new instance from the given configuration.
	 *
	 * @param start the configuration or use the defaults if null
	 * @return the newly created instance
	 */
	@NonNull
	public static ArConfig with(final @Nullable ArStart start) {
		// A missing start config means metric.
		if (start == null) {
			return new ArConfig(DistanceUnit.METRIC);
		}
		// unit() never returns null. The default branch covers any unit added later.
		switch (start.unit()) {
			case IMPERIAL:
				return new ArConfig(DistanceUnit.IMPERIAL);
			case METRIC:
			default:
				return new ArConfig(DistanceUnit.METRIC);
		}
	}
}

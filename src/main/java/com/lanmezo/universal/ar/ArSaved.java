package com.lanmezo.universal.ar;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.squareup.moshi.Json;

/**
 * Result of saving an AR captured photo.
 */
@Keep
public final
class ArSaved {
	
	@Json(name = "success")
	private final boolean saved;
	
	/**
	 * Not set for a failure.
	 */
	@Nullable
	@Json(name = "id")
	private final String id;
	
	/**
	 * Use the factory methods.
	 */
	private ArSaved(final boolean saved, final String id) {
		this.saved = saved;
		this.id = id;
	}
	
	/**
	 * AR captured photo could not be saved.
	 */
	public static
	ArSaved failure() {
		// A failure always has a null id.
		return new ArSaved(false, null);
	}
	
	/**
	 * AR captured photo is available at the given id.
	 *
	 * @param id the image file identifier
	 */
	public static
	ArSaved success(final @NonNull String id) {
		// Only a success has an id, and saved is true only here.
		return new ArSaved(true, id);
	}
}

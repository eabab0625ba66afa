package com.lanmezo.universal.api;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;

/**
 * Adapter behind SkipValue; a marked member never holds a value from JSON.
 */
final class SkipAdapter<T> extends JsonAdapter<T> {
	
	@Override
	public T fromJson(final JsonReader reader) throws IOException {
		// The incoming value is handed to skipValue() and discarded; the result is always null.
		reader.skipValue();
		return null;
	}
	
	@Override
	public void toJson(final JsonWriter writer, final T value) throws IOException {
		// The value argument is ignored and nullValue() is called on the writer instead.
		writer.nullValue();
	}
}

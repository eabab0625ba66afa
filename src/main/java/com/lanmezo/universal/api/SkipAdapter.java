package com.lanmezo.universal.api;

import java.io.IOException;

/**
 * Adapter behind SkipValue; a marked member never holds a value from JSON.
 */
final class SkipAdapter<T> extends e.b.a.h_2<T> {
	
	@Override
	public T fromJson(final e.b.a.m reader) throws IOException {
		// The incoming value is handed to a0() and discarded; the result is always null.
		reader.a0();
		return null;
	}
	
	@Override
	public void toJson(final e.b.a.s writer, final T value) throws IOException {
		// The value argument is ignored and y() is called on the writer instead.
		writer.y();
	}
}

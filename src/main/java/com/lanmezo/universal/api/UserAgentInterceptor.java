/*
 * Sets the same User-Agent value on every outgoing OkHttp request, replacing any value already
 * present. The string is built once per interceptor instance from the package name, the app
 * version, library version constants and the Android SDK level. If Universal.getInstance() is null
 * at construction time, the placeholders "Application" and "?" are used for the first two parts.
 */
package com.lanmezo.universal.api;

import android.os.Build;

import com.lanmezo.universal.Universal;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

import java.io.IOException;
import java.util.Locale;

import net.midanex.sdk.camera.AppInfo;

/**
 * Add and override 'User-Agent' header.
 */
public
class UserAgentInterceptor implements Interceptor {
	
	private static String getPackageName() {
		return (Universal.getInstance() != null) ? Universal.getAppContext().getPackageName() : "Application";
	}
	
	private static String getAppVersion() {
		return (Universal.getInstance() != null) ? String.valueOf(AppInfo.getVersion(Universal.getAppContext())) : "?";
	}
	
	/**
	 * Replaces every code point outside the printable ASCII range with '?'.
	 */
	private static String sanitizeHeader(String value) {
		// Scans code points and returns the input unchanged unless one falls outside 32..126. At
		// the first such code point it copies the clean prefix into an okio Buffer, then rewrites
		// the rest with every bad code point as '?'. For example, "Café/2" becomes "Caf?/2". A
		// surrogate pair counts as one code point and yields a single '?'.
		for (int i = 0, length = value.length(); i < length; ) {
			int c = value.codePointAt(i);
			if (c <= 31 || c >= 127) {
				Buffer b = new Buffer();
				b.writeUtf8(value, 0, i);
				b.writeUtf8CodePoint('?');
				for (i += Character.charCount(c); i < length; i += Character.charCount(c)) {
					c = value.codePointAt(i);
					b.writeUtf8CodePoint(c <= 31 || c >= 127 ? '?' : c);
				}
				value = b.readUtf8();
				break;
			}
			i += Character.charCount(c);
		}
		return value;
	}
	
	/**
	 * Evaluated during construction, so later changes to Universal or the app context do not
	 * affect this instance.
	 */
	private final String userAgent = String.format(
			Locale.US,
			"%s/%s Universal/%s Rtcc/%s Mucl/%d Android/%d",
			getPackageName(),
			getAppVersion(),
			com.lanmezo.universal.BuildConfig.VERSION_NAME,
			net.midanex.sdk.BuildConfig.VERSION_NAME,
			net.midanex.sdk.BuildConfig.VERSION_MUCL,
			Build.VERSION.SDK_INT);
	
	@Override
	public Response intercept(final Interceptor.Chain chain) throws IOException {
		final Request.Builder builder = chain.request().newBuilder();
		builder.header("User-Agent", sanitizeHeader(userAgent));
		return chain.proceed(builder.build());
	}
}

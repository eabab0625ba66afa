package com.lanmezo.universal.media.offline;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.lanmezo.universal.Universal;

import net.midanex.sdk.camera.AppInfo;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Turns the Uris picked for an offline upload into files that can be sent as multipart parts.
 */
final class FileUtils {

    private FileUtils() {
    }

    /**
     * A file Uri gives its own file. Any other Uri is copied into the cache directory under its
     * display name, so the copy keeps the extension; null when it cannot be read.
     */
    static File getFile(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        final File file = new File(context.getCacheDir(), new File(displayName(context, uri)).getName());
        Source source = null;
        BufferedSink sink = null;
        try {
            source = Okio.source(context.getContentResolver().openInputStream(uri));
            sink = Okio.buffer(Okio.sink(file));
            sink.writeAll(source);
            sink.close();
        } catch (IOException | RuntimeException e) {
            Universal.getLog().logThrowable(e);
            return null;
        } finally {
            AppInfo.closeQuietly(sink);
            AppInfo.closeQuietly(source);
        }
        return file;
    }

    /**
     * The type registered for the file's extension, e.g. "image/jpeg" for a .jpg; an unknown
     * extension gives "application/octet-stream".
     */
    static String getMimeType(File file) {
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        final String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        return type != null ? type : "application/octet-stream";
    }

    /**
     * The provider's display name, or the last path segment when it has none.
     */
    private static String displayName(Context context, Uri uri) {
        String name = null;
        final Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return TextUtils.isEmpty(name) ? uri.getLastPathSegment() : name;
    }
}

/*
 * Saves the media stats from Rtcc as a gzip-compressed MEDIA report and finds the newest such
 * report. dumpMediaStats returns null when there are no stats or the write fails, deleting any
 * partial file, and latestMediaFile dumps fresh stats only during an ACTIVE call, otherwise
 * falling back to stored reports.
 */
package com.lanmezo.extras.debug;

import android.content.Context;

import net.midanex.sdk.camera.AppInfo;

import okio.Buffer;
import okio.GzipSink;
import okio.Okio;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

final class MediaStatsDumper {


    public static File dumpMediaStats(Context context) {
        final ByteBuffer statsBytes = Rtcc.instance().stats().dumpStats();
        if (statsBytes == null) {
            Debug.logger().warn("No media stats to dump...");
            return null;
        }
        GzipSink out = null;
        Buffer in = null;
        File file = null;
        try {
            file = ReportType.MEDIA.newReportFile(context);
            out = new GzipSink(Okio.sink(file));
            out.deflater().setLevel(Deflater.BEST_COMPRESSION);

            in = new Buffer();
            in.write(statsBytes);
            in.readAll(out);
            // Closing here writes the gzip trailer before the file is returned; a failure goes to
            // the catch and removes the file.
            out.close();
            return file;
        } catch (IOException e) {
            Debug.logger().logThrowable(e);
            if (file != null) {
                file.delete();
            }
        } finally {
            AppInfo.closeQuietly(out);
            AppInfo.closeQuietly(in);
        }
        return null;
    }

    static File latestMediaFile(Context context) {
        final Call activeCall = Rtcc.instance().call().getCall();
        final File dumpedFile;
        if (activeCall != null && activeCall.getStatus() == Call.CallStatus.ACTIVE &&
                (dumpedFile = dumpMediaStats(context)) != null && dumpedFile.exists()) {
            return dumpedFile;
        }
        final File[] files = ReportType.MEDIA.listReports(context);
        // listReports sorts names descending, so index 0 is the report with the largest timestamp.
        return files.length > 0 ? files[0] : null;
    }
}

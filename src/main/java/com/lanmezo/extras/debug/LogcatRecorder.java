/*
 * Records the device log into the live LOGCAT report file on a background thread, with at most one
 * recorder held in a static AtomicReference that is also the lock for every state change.
 * startRecording creates or replaces and starts the recorder, run streams "logcat -v time" output
 * into the file until interrupted or the stream ends, and stopRecording detaches and interrupts
 * it, then clears the system log and stored reports asynchronously. prepareLogFile gzip-copies the
 * live file into a new timestamped report while recording goes on.
 */
package com.lanmezo.extras.debug;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.util.AppUtils;

import net.midanex.sdk.camera.AppInfo;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.GzipSink;
import okio.Okio;
import okio.Source;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.Deflater;

class LogcatRecorder extends Thread {

    private final Context appContext;
    private Process process;

    private LogcatRecorder(Context context) {
        this.appContext = context.getApplicationContext();
    }

    private static final AtomicReference<LogcatRecorder> instance = new AtomicReference<>(null);

    public static File prepareLogFile(Context context) {
        final File oldFile = ReportType.LOGCAT.getFile(context);
        // newReportFile also deletes LOGCAT reports older than a day before naming the new file;
        // when no live file exists, the returned file is never written, so callers must check that
        // it exists.
        final File newFile = ReportType.LOGCAT.newReportFile(context);
        archiveOldLog(oldFile, newFile);
        return newFile;
    }

    public static void startRecording() {
        synchronized (instance) {
            LogcatRecorder recorder = instance.get();
            if (recorder == null) {
                recorder = new LogcatRecorder(Universal.getAppContext());
                instance.set(recorder);
            }
            final Thread.State state = recorder.getState();

            // A Thread can be started only once: NEW is started, TERMINATED is dropped and the
            // call recurses once to build and start a fresh recorder (the monitor is reentrant),
            // and any other state means it is already running.
            switch (state) {
                case NEW:
                    recorder.start();
                    break;
                case TERMINATED:
                    instance.set(null);
                    startRecording();
                    break;
                default:
                    break;
            }
        }
    }

    private static void archiveOldLog(final File currentLog, final File newLog) {
        if (!currentLog.exists()) return;
        GzipSink out = null;
        BufferedSource in = null;
        try {
            out = new GzipSink(Okio.sink(newLog));
            out.deflater().setLevel(Deflater.BEST_COMPRESSION);
            in = Okio.buffer(Okio.source(currentLog));
            // Failures are printed and the partial archive is removed, and the method still
            // returns normally.
            in.readAll(out);
            // Closing inside the try writes the gzip trailer and lets a failed flush reach the
            // catch, which deletes the partial archive.
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            newLog.delete();
        } catch (IOException e) {
            e.printStackTrace();
            newLog.delete();
        } finally {
            AppInfo.closeQuietly(out);
            AppInfo.closeQuietly(in);
        }
    }

    public static boolean isRunning() {
        synchronized (instance) {
            LogcatRecorder recorder = instance.get();
            // A recorder that has been interrupted but has not yet left its loop already counts as
            // stopped.
            return recorder != null && recorder.isAlive() && !recorder.isInterrupted() && recorder.getState() != Thread.State.TERMINATED;
        }
    }

    public static void stopRecording() {
        synchronized (instance) {
            final LogcatRecorder recorder = instance.getAndSet(null);
            if (recorder == null) return;
            // run checks the interrupt flag only between reads, so the thread ends after the next
            // chunk of log output or the end of the stream.
            recorder.interrupt();
            LogcatRecorder.clearLogcat();
        }
    }

    static void clearLogcat() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final Context context = Universal.getAppContext();
                Process process = null;
                try {
                    process = Runtime.getRuntime().exec("logcat -c");
                    process.waitFor();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (process != null) {
                        process.destroy();
                    }
                }
                // Runs even if logcat -c failed; archived reports are always deleted, and the live
                // file too unless a recorder is running at that moment, which right after
                // stopRecording is not the case unless recording was restarted.
                ReportType.LOGCAT.deleteReports(context, LogcatRecorder.isRunning());
            }
        });
    }

    @Override
    public void run() {
        super.run();
        final File logFile = ReportType.LOGCAT.getFile(appContext);
        BufferedSink out = null;
        Source in = null;
        try {
            // Append mode keeps what earlier recorders wrote, which is why a restart marker is
            // added below when the file is not empty.
            out = Okio.buffer(Okio.sink(new FileOutputStream(logFile, true)));
            process = Runtime.getRuntime().exec("logcat -v time");
            in = Okio.buffer(Okio.source(process.getInputStream()));
            Buffer buffer = new Buffer();
            long logSize = -1;
            // mark in the log where the recorder restarted
            long size = logFile.length();
            if (size > 0) {
                final String timestamp = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                final String prefix = timestamp + "\tE/DEBUG" + "\t" + "(" + android.os.Process.myPid() + "):\t";
                final String space = "# Restarting Logcat recorder! [" + AppUtils.formatFileSize(size) + "] #";
                final char[] chars = new char[space.length()];
                Arrays.fill(chars, '#');
                final String border = new String(chars);
                final String _marker = "\n\n" + prefix + border + "\n" +
                        prefix + space + "\n" +
                        prefix + border + "\n\n\n";
                final ByteString marker = ByteString.encodeUtf8(
                        _marker);
                buffer.write(marker);
                // Moves exactly the marker's bytes out, leaving the buffer empty before the read
                // loop reuses it.
                out.write(buffer, marker.size());
                out.flush();
            }
            // Each pass reads up to 8192 bytes and writes exactly the count read; flushing every
            // chunk keeps the file current if the process dies.
            while (!isInterrupted() && (logSize = in.read(buffer, 8192)) != -1) {
                out.write(buffer, logSize);
                out.flush();
            }
        } catch (IOException e) {
            Debug.logger().logThrowable(e);
        } finally {
            AppInfo.closeQuietly(out);
            AppInfo.closeQuietly(in);
            if (process != null) {
                process.destroy();
                process = null;
            }
        }
    }
}

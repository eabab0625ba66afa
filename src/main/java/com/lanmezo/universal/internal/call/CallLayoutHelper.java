package com.lanmezo.universal.internal.call;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanmezo.universal.ResourceIds;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.quality.QualityOfService;

import net.midanex.sdk.Call;
import net.midanex.sdk.camera.AppInfo;
import net.midanex.sdk.event.call.StatusEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import okio.BufferedSource;
import okio.Okio;

/**
 * Helpers of the call screen and its surroundings: which video is the main view, picture scaling,
 * the hap path, device and network descriptions, the end-of-call toast and small file reads.
 */
public final class CallLayoutHelper {

    private CallLayoutHelper() {
    }

    /**
     * True when the remote video is the main view: video is received and, in a conference, a
     * remote participant holds the floor.
     */
    public static boolean isConsumerFullScreen(CallContext context, Call call) {
        if (call == null || !call.getVideo().isReceiving()) return false;
        return !call.isConference() || !CallUtils.isSelfFocused(context, call);
    }

    /**
     * True when the local video is the main view: it is sent while no remote video takes the
     * screen.
     */
    public static boolean isProducerFullScreen(CallContext context, Call call) {
        return call != null && call.getVideo().isSending() && !isConsumerFullScreen(context, call);
    }

    /**
     * Returns the bitmap scaled down so that its larger side is at most maxSize pixels, keeping
     * its ratio; a bitmap already small enough is returned as is.
     */
    public static Bitmap scaleDown(Bitmap bitmap, int maxSize) {
        if (bitmap == null) return null;
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int larger = Math.max(width, height);
        if (larger <= maxSize) return bitmap;
        final float ratio = (float) maxSize / larger;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * ratio)), Math.max(1, Math.round(height * ratio)), true);
    }

    /**
     * The path that the engine appends to its hap endpoint: the provider's environment, then its
     * hap path, e.g. "ppr" and "/lanmezo" give "ppr/lanmezo". Null when both are empty, so the
     * default endpoint is used.
     */
    public static String resolvePath(String env, String hapPath) {
        final StringBuilder path = new StringBuilder();
        for (String part : new String[]{env, hapPath}) {
            if (TextUtils.isEmpty(part)) continue;
            final String trimmed = part.replaceAll("^/+|/+$", "");
            if (trimmed.isEmpty()) continue;
            if (path.length() > 0) path.append('/');
            path.append(trimmed);
        }
        return path.length() > 0 ? path.toString() : null;
    }

    /**
     * The kind of the active network; UNKNOWN when there is none or it can't be read.
     */
    public static QualityOfService.NetworkType getNetworkType(Context context) {
        final QualityOfService.NetworkType type = QualityOfService.NetworkType.currentNetworkType(context);
        return type != null ? type : QualityOfService.NetworkType.UNKNOWN;
    }

    /**
     * "tablet" or "phone".
     */
    public static String getDeviceType(Context context) {
        return AppInfo.isTablet() ? "tablet" : "phone";
    }

    /**
     * Tells the user how the call ended.
     */
    public static void onCallEnded(StatusEvent event, Context context) {
        final Call.EndReason reason = event.getCall().getEndReason();
        final int message;
        if (reason == null) {
            message = ResourceIds.universal_call_report_error;
        } else {
            switch (reason) {
                case LOCAL:
                    message = ResourceIds.universal_call_report_locally_ended;
                    break;
                case REMOTE:
                    message = ResourceIds.universal_call_report_remotely_ended;
                    break;
                case DEAD_PARTY:
                    message = ResourceIds.universal_call_report_ended_unexpected;
                    break;
                default:
                    message = ResourceIds.universal_call_report_error;
                    break;
            }
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The file's content as UTF-8 text, or null when it can't be read.
     */
    public static String readText(File file) {
        final byte[] bytes = readBytes(file);
        return bytes != null ? new String(bytes, Charset.forName("UTF-8")) : null;
    }

    /**
     * The file's content, or null when it can't be read.
     */
    public static byte[] readBytes(File file) {
        if (file == null) return null;
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            return source.readByteArray();
        } catch (IOException e) {
            Universal.getLog().errorWithCause("Cannot read " + file, e);
            return null;
        }
    }
}

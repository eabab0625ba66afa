package com.lanmezo.universal.internal.call;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.UniversalFileProvider;
import com.lanmezo.universal.internal.view.ProgressivexImageView;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.m.CallOptions;
import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceManager;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.VideoModule;

import java.io.IOException;

/**
 * Call screen actions: the media pickers, the USB camera permission, and starting a share, which
 * stops the local video until the share ends.
 */
public final class CallUtils {

    private CallUtils() {
    }

    /**
     * A camera capture whose picture is written to a new snapshot file, given through
     * UniversalFileProvider as EXTRA_OUTPUT. Null when no camera application is there or the file
     * can't be made.
     */
    public static Intent createPhotoIntent(Activity activity) {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(activity.getPackageManager()) == null) return null;
        try {
            final Uri uri = UniversalFileProvider.getUriForFile(activity,
                    UniversalFileProvider.getAuthority(activity), SnapshotStorage.newFile(activity));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            return intent;
        } catch (IOException | IllegalArgumentException e) {
            Universal.getLog().errorWithCause("Cannot create the photo file", e);
            return null;
        }
    }

    /**
     * Picks a picture from the gallery. Null when nothing can pick one.
     */
    public static Intent createPictureIntent(Activity activity) {
        return createContentIntent(activity, "image/*");
    }

    /**
     * Picks a video from the gallery. Null when nothing can pick one.
     */
    public static Intent createVideoIntent(Activity activity) {
        return createContentIntent(activity, "video/*");
    }

    private static Intent createContentIntent(Activity activity, String type) {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent.resolveActivity(activity.getPackageManager()) != null ? intent : null;
    }

    /**
     * While video is sent and the USB camera is enabled for the call, asks the user for access to
     * an attached USB camera that has none yet. The grant comes back through DeviceListener.
     */
    public static void checkUsbCamera(Activity activity, Call call, CallOptions options) {
        if (call == null || options == null || !options.enabled || !call.getVideo().isSending()) return;
        final Device device = DeviceManager.instance(activity).getDevice();
        if (device != null && !device.hasPermission()) {
            device.requestPermission();
        }
    }

    /**
     * Stops the local video for a screenshare (marked in CallOptions.sharing, so it is restarted
     * when the share ends) and starts the share. Returns true when the share was already running,
     * so the caller refreshes its views now; otherwise the ScreenshareEvent that follows the start
     * does it.
     */
    public static boolean prepareScreenshare(CallContext context, Call call) {
        stopVideo(context, call);
        final ScreenshareModule screenshare = call.getScreenshare();
        if (screenshare.isSending()) return true;
        screenshare.start();
        return false;
    }

    /**
     * Stops the local video while the picture of the given view is shown (marked in
     * CallOptions.sharing, so it is restarted afterwards). Returns true when the video was not
     * sent, so no VideoEvent will refresh the views and the caller must.
     */
    public static boolean startProgressivex(CallContext context, Call call, ProgressivexImageView view) {
        return !stopVideo(context, call);
    }

    /**
     * True when the local participant holds the floor.
     */
    public static boolean isSelfFocused(CallContext context, Call call) {
        final Participant floorHolder = call.getMedia().getFloorHolder();
        return floorHolder != null && floorHolder.getId() == call.getMedia().getLocalParticipant().getId();
    }

    private static boolean stopVideo(CallContext context, Call call) {
        final VideoModule video = call.getVideo();
        if (!video.isSending()) return false;
        if (context != null) {
            context.display.sharing = true;
        }
        video.stop();
        return true;
    }
}

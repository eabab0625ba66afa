/*
 * Builds a one-time, read-only picture of the current call and device for JSON output. capture
 * reads the context and the current call from the Rtcc instance, then has each nested state class
 * build its part from the call, the context or the CallContext, and passes all the parts to the
 * private constructor. A null call gives null camera, micro, player and share parts. A null
 * CallContext gives a null role, a usecase and product of 0 and a null share action. The @Json
 * annotations set the key that each field gets when toJson serializes the object.
 */
package com.lanmezo.universal.internal.model;

import android.content.Context;
import android.content.res.Configuration;
import android.webkit.WebView;

import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.lanmezo.universal.ar.ArCoreState;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.m.CallOptions;
import com.lanmezo.universal.m.JsonMapper;
import com.lanmezo.universal.internal.status.Scenario2;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;
import com.lanmezo.universal.internal.view.UvcProducer;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.internal.view.ScreenshareProducerView;

import com.squareup.moshi.Json;

/**
 * Every field is final and set once in the constructor, so a snapshot never changes after capture.
 */
public class CallStateSnapshot {

    /**
     * Holds the local participant id in a conference call, and 0 in any other case (see
     * participantIdOf).
     */
    @Json(name = "id")
    final int id;

    /**
     * Holds "host", "attendee" or "guest", or null when capture got no CallContext.
     */
    @Json(name = "role")
    final String role;

    /**
     * Holds 0 when there is no CallContext.
     */
    @Json(name = "usecase")
    final int usecaseId;

    /**
     * Holds 0 when there is no CallContext or the usecase has no product settings.
     */
    @Json(name = "product")
    final int productId;

    @Json(name = "camera")
    final CameraState camera;
    @Json(name = "micro")
    final MicrophoneState micro;
    @Json(name = "player")
    final MediaPlayerState player;
    @Json(name = "share")
    final ScreenShareState share;
    @Json(name = "os")
    final DeviceInfo os;
    @Json(name = "app")
    final AppInfo app;
    @Json(name = "ar")
    final ArCoreState ar;
    /**
     * Holds the result of the barcode detector probe run at capture time.
     */
    @Json(name = "live_qr")
    final boolean liveQr;

    /**
     * The constructor is private, so capture is the only way to get an instance.
     */
    private CallStateSnapshot(int id, String role, int usecaseId, int productId, CameraState camera, MicrophoneState micro, MediaPlayerState player, ScreenShareState share, DeviceInfo os, AppInfo app, ArCoreState ar, boolean liveQr) {
        this.id = id;
        this.role = role;
        this.usecaseId = usecaseId;
        this.productId = productId;
        this.camera = camera;
        this.micro = micro;
        this.player = player;
        this.share = share;
        this.os = os;
        this.app = app;
        this.ar = ar;
        this.liveQr = liveQr;
    }

    /**
     * Returns an id only for a conference call that has a local participant; a null call, a call
     * that is not a conference, or a missing local participant all give 0.
     */
    private static int participantIdOf(Call call) {
        final Participant conference = call != null && call.isConference() ? call.getMedia().getLocalParticipant() : null;
        return conference != null ? conference.getId() : 0;
    }

    /**
     * The call may be null, and every fromCall helper checks for that, so capture still returns a
     * snapshot when no call is active. The parts are read one after another, not atomically, so
     * they may reflect slightly different moments.
     */
    public static CallStateSnapshot capture(CallContext callContext) {
        final Rtcc rtcc = Rtcc.instance();
        final Context ctx = rtcc.context();
        final Call call = rtcc.call().getCall();
        final int participantId = participantIdOf(call);
        final String role = getRole(callContext);
        final int usecaseId = getUsecaseId(callContext);
        final int productId = getProductId(callContext);
        final AppInfo appInfo = AppInfo.fromContext(ctx);
        final DeviceInfo deviceInfo = DeviceInfo.fromContext(ctx);
        final ScreenShareState screenShareState = ScreenShareState.fromCall(callContext, call);
        final MediaPlayerState mediaPlayerState = MediaPlayerState.fromCall(call);
        final MicrophoneState microphoneState = MicrophoneState.fromCall(call);
        final CameraState cameraState = CameraState.fromCall(call);
        final ArCoreState arCoreState = ArCoreState.get();
        final boolean liveQrAvailable = isQrDetectorAvailable(ctx);
        return new CallStateSnapshot(participantId, role, usecaseId, productId, cameraState, microphoneState, mediaPlayerState, screenShareState, deviceInfo, appInfo, arCoreState, liveQrAvailable);
    }

    /**
     * Builds a short-lived detector only to read isOperational, then releases it, so each capture
     * builds one detector and releases it before returning.
     */
    private static boolean isQrDetectorAvailable(Context ctx) {
        final BarcodeDetector.Builder detector = new BarcodeDetector.Builder(ctx);
        detector.setBarcodeFormats(0);
        final BarcodeDetector barcodeDetector = detector.build();
        final boolean operational = barcodeDetector.isOperational();
        barcodeDetector.release();
        return operational;
    }
    /**
     * Expects callContext.usecase to be non-null whenever callContext is non-null; only the
     * context and the settings are checked for null.
     */
    private static int getProductId(CallContext callContext) {
        if (callContext == null) return 0;
        final Scenario2.Product settings = callContext.usecase.settings;
        if (settings == null) return 0;
        return settings.productId;
    }

    /**
     * A null role and any role other than HOST or ATTENDEE both map to "guest"; only a missing
     * CallContext gives null.
     */
    private static String getRole(CallContext callContext) {
        if (callContext == null) return null;
        final CallContext.Role role = callContext.params.getRole();
        if (role == null) return "guest";
        switch (role) {
            case HOST: return "host";
            case ATTENDEE: return "attendee";
            default: return "guest";
        }
    }

    /**
     * Like getProductId, this dereferences callContext.usecase without a null check.
     */
    private static int getUsecaseId(CallContext callContext) {
        if (callContext == null) return 0;
        return callContext.usecase.getIdAsInt();
    }

    /**
     * Holds the app's display name, package name (under the JSON key "id") and version.
     */
    static class AppInfo {

        @Json(name = "name")
        final String name;

        @Json(name = "id")
        final String packageName;

        @Json(name = "version")
        final AppVersion version;

        AppInfo(String appName, String packageName, AppVersion appVersion) {
            this.name = appName;
            this.packageName = packageName;
            this.version = appVersion;
        }

        /**
         * Reads the name and version through the SDK's camera AppInfo helper, and reads the
         * package name straight from the Context.
         */
        public static AppInfo fromContext(Context ctx) {
            final String appName = net.midanex.sdk.camera.AppInfo.getName(ctx);
            final String packageName = ctx.getPackageName();
            return new AppInfo(appName, packageName, AppVersion.fromContext(ctx));
        }

        /**
         * Holds the version name and the numeric version code, both read from the SDK helper.
         */
        static class AppVersion {

            @Json(name = "name")
            final String name;

            @Json(name = "code")
            final int code;

            AppVersion(String name, int code) {
                this.name = name;
                this.code = code;
            }
            public static AppVersion fromContext(Context ctx) {
                final String versionName = net.midanex.sdk.camera.AppInfo.getVersionName(ctx);
                final int versionCode = net.midanex.sdk.camera.AppInfo.getVersionCode(ctx);
                return new AppVersion(versionName, versionCode);
            }
        }
    }

    /**
     * Holds a fixed platform name, a phone or tablet type, and the OS version.
     */
    static class DeviceInfo {

        @Json(name = "name")
        final String name;

        @Json(name = "type")
        final String type;

        @Json(name = "version")
        final OsVersion version;

        DeviceInfo(String name, String type, OsVersion version) {
            this.name = name;
            this.type = type;
            this.version = version;
        }

        public static DeviceInfo fromContext(Context ctx) {
            final String name = "android";
            // The mask keeps only the screen size class; with the standard Android constants,
            // LARGE and XLARGE compare >= LARGE and count as "tablet", while SMALL, NORMAL and
            // UNDEFINED count as "phone".
            final int screenLayout = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            final boolean isTablet = screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
            final String type = isTablet ? "tablet" : "phone";
            return new DeviceInfo(name, type, OsVersion.fromBuild());
        }

        static class OsVersion {

            @Json(name = "name")
            final String name;

            @Json(name = "code")
            final int code;

            OsVersion(String name, int code) {
                this.name = name;
                this.code = code;
            }

            /**
             * Holds the release string from Build.VERSION.RELEASE as the name and the API level
             * from SDK_INT as the code.
             */
            public static OsVersion fromBuild() {
                final String release = android.os.Build.VERSION.RELEASE;
                final int sdkInt = android.os.Build.VERSION.SDK_INT;
                return new OsVersion(release, sdkInt);
            }


        }
    }


    /**
     * Describes screen sharing: whether it is sending, what kind of producer it uses, the page URL
     * for a web producer, and the UI action from the call context.
     */
    static class ScreenShareState {

        @Json(name = "started")
        final boolean started;

        @Json(name = "type")
        final String type;

        @Json(name = "url")
        final String url;

        @Json(name = "action")
        final String action;


        ScreenShareState(boolean started, String type, String url, String action) {
            this.started = started;
            this.type = type;
            this.url = url;
            this.action = action;
        }

        /**
         * For a non-null call this always returns an object, even when nothing is shared; type and
         * url are then null for any producer other than the two checked ones.
         */
        public static ScreenShareState fromCall(CallContext callContext, Call call) {
            if (call == null) return null;
            final ScreenshareModule screenshareModule = call.getScreenshare();
            final boolean started = screenshareModule.isSending();
            final ScreenshareProducer producer = screenshareModule.getProducer();
            final String type = getContentType(producer);
            final String url = getUrl(producer);
            final String action = getShareType(callContext);
            return new ScreenShareState(started, type, url, action);
        }

        /**
         * The first flag that is set wins, checked in the order popup, picture, video, photo; for
         * example, a dialog showing while a video is being picked gives "popup". This assumes
         * callContext.display is non-null.
         */
        private static String getShareType(CallContext callContext) {
            if (callContext == null) return null;
            final CallOptions options = callContext.display;
            if (options.dialogShowing) return "popup";
            if (options.pickingPicture) return "picture";
            if (options.pickingVideo) return "video";
            if (options.pickingPhoto) return "photo";
            return null;
        }

        /**
         * A null producer fails both instanceof tests and so yields null.
         */
        private static String getContentType(ScreenshareProducer producer) {
            if (producer instanceof WebView) return "url";
            if (producer instanceof ScreenshareProducerView) return "picture photo";
            return null;
        }

        /**
         * Only a WebView producer has a URL; the value is whatever WebView.getUrl returns at
         * capture time.
         */
        private static String getUrl(ScreenshareProducer producer) {
            if (producer instanceof WebView) {
                return ((WebView) producer).getUrl();
            }
            return null;
        }

    }

    /**
     * Describes the local media player when it is the video being sent; seek holds the player's
     * current position.
     */
    static class MediaPlayerState {

        @Json(name = "started")
        final boolean started;

        @Json(name = "paused")
        final boolean paused;

        @Json(name = "seek")
        final long seek;


        MediaPlayerState(boolean started, boolean paused, long seek) {
            this.started = started;
            this.paused = paused;
            this.seek = seek;
        }

        /**
         * Reports player values only when video is sending and the producer is the player view;
         * otherwise it returns false, false and 0 rather than null, so a non-null call always
         * yields an object.
         */
        public static MediaPlayerState fromCall(Call call) {
            if (call == null) return null;
            final VideoModule videoModule = call.getVideo();
            final VideoProducer producer = videoModule.getProducer();
            if (videoModule.isSending() && producer instanceof MyVideoProducerPlayerView) {
                final MyVideoProducerPlayerView player = (MyVideoProducerPlayerView) producer;
                final boolean started = player.isStarted();
                final boolean paused = player.isPaused();
                final long seek = player.getCurrentPosition();
                return new MediaPlayerState(started, paused, seek);
            } else {
                return new MediaPlayerState(false, false, 0);
            }
        }
    }


    static class MicrophoneState {
        @Json(name = "started")
        final boolean started;

        MicrophoneState(boolean isStarted) {
            this.started = isStarted;
        }

        /**
         * A null call gives null, not a stopped microphone.
         */
        public static MicrophoneState fromCall(Call call) {
            if (call == null) return null;
            // The microphone counts as started whenever it is not muted
            final boolean micStarted = !call.getMediaSession().isRecorderMuted();
            return new MicrophoneState(micStarted);
        }
    }

    /**
     * Describes the video source being sent: run state, torch, front or rear, zoom as a
     * percentage, and whether it is a USB camera.
     */
    static class CameraState {

        @Json(name = "started")
        final boolean started;

        @Json(name = "paused")
        final boolean paused;

        @Json(name = "torch")
        final TorchState torch;

        @Json(name = "source")
        final String source;

        @Json(name = "zoom")
        final int zoom;

        /**
         * True only when the sending producer is a UvcProducer.
         */
        @Json(name = "usb")
        final boolean usb;


        CameraState(boolean started, boolean paused, TorchState torch, String source, int zoom, boolean usb) {
            this.started = started;
            this.paused = paused;
            this.torch = torch;
            this.source = source;
            this.zoom = zoom;
            this.usb = usb;
        }

        // Converts a 0..1 zoom factor into a percentage clamped to 0..100
        private static int toPercent(float value) {
            // Example: 0.456 becomes 45.6 and rounds to 46; 1.3 becomes 130 and is capped at 100;
            // a negative value is raised to 0.
            final int percent = Math.round(value * 100);
            return Math.max(Math.min(percent, 100), 0);
        }

        /**
         * Holds whether the torch is on and whether the device has one.
         */
        static class TorchState {

            @Json(name = "started")
            final boolean started;

            @Json(name = "available")
            final boolean available;


            TorchState(boolean started, boolean available) {
                this.started = started;
                this.available = available;
            }

            /**
             * A null view reports no torch and torch off; fromCall passes null for USB cameras and
             * when no video is sending.
             */
            public static TorchState fromView(MyVideoProducerCameraView cameraView) {
                if (cameraView == null) return new TorchState(false, false);
                return new TorchState(cameraView.isFlashEnabled(), cameraView.isFlashAvailable());
            }
        }

        /**
         * Has three outcomes: a sending camera view gives its own state; a sending UvcProducer
         * gives usb true, no torch and a null source; anything else gives a stopped camera with
         * zoom 0 and the source taken from the call parameters.
         */
        public static CameraState fromCall(Call call) {
            if (call == null) return null;
            final VideoModule videoModule = call.getVideo();
            final VideoProducer producer = videoModule.getProducer();
            if (videoModule.isSending()) {
                if (producer instanceof MyVideoProducerCameraView) {
                    final MyVideoProducerCameraView view = (MyVideoProducerCameraView) producer;
                    // The camera view's source and torch are read only in this branch; the zoom is
                    // clamped through toPercent.
                    return new CameraState(view.isStarted(), view.isPaused(), TorchState.fromView(view), getSourceName(view.getSource()), toPercent(view.getZoom()), false);
                } else if (producer instanceof UvcProducer) {
                    final UvcProducer uvcProducer = (UvcProducer) producer;
                    return new CameraState(uvcProducer.isStarted(), uvcProducer.isPaused(), TorchState.fromView(null), null, toPercent(uvcProducer.getZoom()), true);
                }
            }
            // This is also reached when video is sending but the producer is neither camera type,
            // for example the media player.
            return new CameraState(false, false, TorchState.fromView(null), getSourceName(call.getParameters().getCameraSource()), 0, false);
        }

        /**
         * A null source gives null; any other source is reported only as "front" or "rear".
         */
        private static String getSourceName(VideoModule.CameraSource source) {
            if (source == null) return null;
            return source.isFront() ? "front" : "rear";
        }
    }

    public String toJson() {
        return JsonMapper.toJson(CallStateSnapshot.class, this);
    }

}

package net.midanex.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.midanex.sdk.eventbus.EventBus;
import net.midanex.sdk.event.call.ProgressivexEvent;
import net.midanex.sdk.event.call.ProgressivexStopEvent;
import net.midanex.sdk.labels.ChannelNames;
import net.midanex.sdk.labels.ConnectionStateNames;
import net.midanex.sdk.labels.DirectionNames;
import net.midanex.sdk.labels.MeetingActionNames;
import net.midanex.sdk.labels.MeetingPointParamNames;
import net.midanex.sdk.labels.MeetingStatusNames;
import net.midanex.sdk.labels.MessageTypeNames;
import net.midanex.sdk.labels.ParticipantTypeNames;
import net.midanex.sdk.labels.PlatformNames;
import net.midanex.sdk.labels.Preconditions;
import net.midanex.sdk.internal.RegistrationStatusNames;
import net.midanex.sdk.labels.StatusEventNames;
import net.midanex.sdk.internal.VideoParamNames;
import net.midanex.sdk.internal.platform.SystemInfo;
import net.midanex.sdk.camera.AppInfo;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.Permission;

/**
 * This class represents the main class of the RTCC Cloud SDK.
 *
 * It is a singleton that must be initialized once using the {@link #init(Context)} method. Once done, the
 * {@link #instance()} static method can be used to get the Rtcc singleton to use along the application.
 *
 * To post messages across the application it uses an {@link EventBus} that can be obtained with the
 * {@link #bus} method.
 *
 * @see EventBus
 */
@Keep
public final class Rtcc {

    /**
     * This enum maps the Error returned from the Rtcc native library to the Java library.
     */
    public enum Error {

        /**
         * Signals that the connection to the server failed.
         */
        NETWORK_ERROR("Could not connect to server"),

        /**
         * Signals that the credentials were wrong.
         */
        BAD_CREDENTIALS("Wrong credentials"),

        /**
         * Signals that we have lost network connection.
         */
        NETWORK_LOST("Device lost network connection"),

        /**
         * Signals that the application requested to disconnect.
         */
        DISCONNECTED("Manual disconnection");

        /**
         * The message given to each constant is not kept. Only the constant itself identifies the
         * error, and teardownInternal posts it on the bus.
         */
        Error(final String ignored) {
        }
    }

    /**
     * This enum represents the internal status of the Rtcc library.
     */
    public enum Status {
        /**
         * Rtcc library is not connected.
         */
        IDLE,

        /**
         * Rtcc library is not connected yet but is in the process of connecting.
         */
        CONNECTING,

        /**
         * Rtcc library is connected and ready for usage.
         */
        CONNECTED,

        /**
         * Network connection has been lost.
         */
        NETWORK_LOST,

        /**
         * Disconnection in progress.
         */
        DISCONNECTING
    }

    /**
     * This interface represents the native library interface.
     */
    public interface NativeInterface {

        /**
         * Default implementation forwarding every call to {@link Jni}.
         */
        NativeInterface DEFAULT = new NativeInterface() {
            // Each method forwards its arguments unchanged to the matching Jni call.
            @Override
            public void brutalDisconnect() {
                Jni.nBrutalDisconnect();
            }

            @Override
            public void goToBackground() {
                Jni.nGoToBackground();
            }

            @Override
            public void goToForeground() {
                Jni.nGoToForeground();
            }

            @Override
            public void connect(Rtcc instance, int registerFirstDelay, int reconnectTime, int pingInterval, boolean autoRegister, boolean reconnect) {
                Jni.nConnect(instance, registerFirstDelay, reconnectTime, pingInterval, autoRegister, reconnect);
            }

            @Override
            public void disconnect() {
                Jni.nDisconnect();
            }

            @Override
            public void disconnectEnd() {
                Jni.nDisconnectEnd();
            }

            @Override
            public void authenticateInternal(String appId, String token, int type, int id) {
                Jni.nAuthenticateInternal(appId, token, type, id);
            }

            @Override
            public void authenticateExternal(String appId, String uid, String extra, int type, int id) {
                Jni.nAuthenticateExternal(appId, uid, extra, type, id);
            }

            @Override
            public void authenticateSixDigits(String appId, String uid, String suffix, int type, int id) {
                Jni.nAuthenticateSixDigits(appId, uid, suffix, type, id);
            }

            @Override
            public void setOssData(String api, String uid) {
                Jni.nSetOssData(api, uid);
            }

            @Override
            public void setStartupDetails(String version, String platform, String osVersion) {
                Jni.nSetStartupDetails(version, platform, osVersion);
            }

            @Override
            public void setLoggerLevel(int level) {
                Jni.nSetLoggerLevel(level);
            }
        };

        /**
         * Called by goToBackground while a call exists, and by brutalDisconnect.
         */
        void brutalDisconnect();

        void goToBackground();

        void goToForeground();

        void connect(Rtcc instance, int registerFirstDelay, int reconnectTime, int pingInterval, boolean autoRegister, boolean reconnect);

        /**
         * Signals the RTCC Cloud native library that the application wants to disconnect.
         *
         * @see #disconnectEnd()
         */
        void disconnect();

        /**
         * Signals the RTCC Cloud native library that the disconnection has finished.
         *
         * @see #disconnect()
         */
        void disconnectEnd();

        /**
         * Signals the RTCC Cloud native library that the authentication is done with a token.
         *
         * @param appId    ApplicationId
         * @param token    Token
         * @param type     Platform type
         * @param id       Identifier
         * @see #setOssData(String, String)
         */
        void authenticateInternal(String appId, String token, int type, int id);

        /**
         * Signals the RTCC Cloud native library that the authentication is done with an external user.
         *
         * @param appId ApplicationId
         * @param uid   Uid / Nick
         * @param extra Extra data
         * @param type  Platform type
         * @param id    Identifier
         * @see #setOssData(String, String)
         */
        void authenticateExternal(String appId, String uid, String extra, int type, int id);

        /**
         * Signals the RTCC Cloud native library that the authentication is done with a six digits UID.
         *
         * @param appId  ApplicationId
         * @param uid    Uid / Nick
         * @param suffix Domain extension [suffix]
         * @param type   Platform type
         * @param id     Identifier
         * @see #setOssData(String, String)
         */
        void authenticateSixDigits(String appId, String uid, String suffix, int type, int id);

        /**
         * Stores OSSDATA to be used by the native library.
         *
         * @param api API key
         * @param uid User
         */
        void setOssData(String api, String uid);

        /**
         * Stores Application startup details
         *
         * @param version  Version Code of the application
         * @param platform Platform on which the application is running
         * @param osVersion Version description of the Operating System platform
         */
        void setStartupDetails(String version, String platform, String osVersion);

        /**
         * Set the logger level for the Rtcc Cloud native library.
         *
         * @param level The log level as defined in {@link Logger}.
         * @see Logger
         */
        void setLoggerLevel(int level);
    }

    private static final Logger log;
    /**
     * Group 1 is non-greedy, so it stops at the first quote after addr=. The pattern has no DOTALL
     * flag, so '.' does not cross line breaks.
     */
    private static final Pattern PATTERN_IP = Pattern.compile("<local.+addr=\"(.+?)\".*/>");
    /**
     * Maximum connection retry count, until disconnect.
     * This will prevent drainning battery after reconnect fails.
     */
    private static final int MAX_CONNECTION_RETRY_COUNT = 100;
    /**
     * Best-effort size target in bytes for jni_convertYuvToJpeg; compressYuvToJpeg may still
     * return more.
     */
    private static final int MAX_JPEG_SIZE = 1_000_000;
    /**
     * Placeholder in HAP_DEFAULT that is replaced by the hap number passed from native code.
     */
    private static final String HAP_PATTERN = "{#}";
    private static final String HAP_DEFAULT = "https://hap{#}.midanex.net/v3/rtcc/mobile/";

    public static int VERSION_CODE = BuildConfig.VERSION_CODE;
    public static String VERSION_NAME = BuildConfig.VERSION_NAME;

    /**
     * Volatile so that a thread passing the unlocked null check in init or instance() sees a fully
     * constructed object.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile Rtcc instance = null;
    private int connectionRetryCount;
    private Error pendingDisconnectionReason;
    private final DataChannel dataChannelModule;
    private final AcdManager acdModule;
    private final MeetingPointModule meetingPointModule;
    private final RosterModule rosterModule;
    private final PresenceModule presenceModule;
    private final StatsModule statsModule;
    private final CallCreator callModule;
    private final DeadPartyTimeoutController utilsModule;

    static {
        // Uses android.util.Log directly because log is only assigned on the next line.
        Log.i("Rtcc", String.format("Version:%s, Code:%d, Date:%s, Git:#%s, Mucl:%d, Type:%s", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, BuildConfig.BUILD_DATE, BuildConfig.GIT_SHA, BuildConfig.VERSION_MUCL, BuildConfig.BUILD_TYPE));
        log = Logger.getLogger(Logger.Category.ENGINE);
    }

    /**
     * Indicates whether the library has been put in background.
     */
    boolean isInBackground = false;

    /**
     * Reference to the {@link Context} object given to the {@link #init(Context)} method. This one is stored
     * using {@link Context#getApplicationContext()} to avoid memory leaks.
     */
    final Context context;

    /**
     * Reference to the {@link NativeInterface} object used to communicate with the RTCC Cloud native library.
     */
    private final NativeInterface nativeInterface;

    /**
     * Generic bundle to place objects for future consumption
     **/
    private final Bundle extras = new Bundle();

    /**
     * Reference to the {@link User} object given to the {@link #connect(User.UserBuilder)} method.
     */
    User user;

    /**
     * Current library status. This field is filled depending on the incoming status changed event from the
     * RTCC Cloud native library.
     */
    volatile Status status = Status.IDLE;

    /**
     * Reference to the main application {@link EventBus}. This one handles communication between the
     * Rtcc object and the Application.
     *
     * @see EventBus
     */
    final EventBus bus;

    /**
     * Default constructor.
     *
     * @param context         a reference to the {@link Context}
     * @param nativeInterface {@link NativeInterface} instance. Usually a reference to {@link NativeInterface#DEFAULT}.
     * @param eventBus an {@link EventBus} instance. {@link #init(Context)} uses one running in the Main {@link Looper}.
     * @throws RuntimeException if the library could not be loaded
     */
    Rtcc(
            final Context context,
            final NativeInterface nativeInterface,
            final EventBus eventBus
    ) throws RuntimeException {
        // The application context is stored first because loadLibrary uses this field for the
        // background SystemInfo initialisation and for wrapping a load error.
        this.context = context.getApplicationContext();
        this.nativeInterface = nativeInterface;
        this.bus = eventBus;

        Preconditions.requirePermissions(log, context, Rtcc.class.getSimpleName(), REQUIRED_PERMISSIONS);
        // Loaded before any module is built and before setLoggerLevel below, which calls into the
        // library through Jni.
        loadLibrary();

        rosterModule = new RosterModule(this, RosterModule.RosterHooks.DEFAULT);
        presenceModule = new PresenceModule(this, PresenceModule.PresenceSender.DEFAULT);
        dataChannelModule = new DataChannel(this, DataChannel.DataChannelBridge.INSTANCE);
        meetingPointModule = new MeetingPointModule(this, MeetingPointModule.MeetingPointHooks.DEFAULT);
        statsModule = new StatsModule(this, StatsModule.StatsSource.DEFAULT);
        utilsModule = new DeadPartyTimeoutController(DeadPartyTimeoutController.DeadPartyTimeoutBridge.DEFAULT);
        acdModule = new AcdManager(this, AcdManager.AcdBackend.INSTANCE);
        callModule = new CallCreator(this, CallCreator.CallBridge.INSTANCE);

        // The listener forwards later level changes. The current level is pushed once right after,
        // so the native side starts in sync.
        Logger.getLogger(Logger.Category.NATIVE).addListener(new Logger.LevelListener() {
            @Override
            public void onLevelChanged(final Logger logger, final int level) {
                Rtcc.this.nativeInterface.setLoggerLevel(level);
            }
        });
        nativeInterface.setLoggerLevel(Logger.getLogger(Logger.Category.NATIVE).getLevel());
    }

    public static final Permission[] REQUIRED_PERMISSIONS = {
        Permission.INTERNET
    };

    /**
     * Converts planar YUV420 (full Y plane, then two quarter-size planes) into NV21. Y is copied
     * as is, and the chroma bytes are interleaved with the third plane's byte first. Both arrays
     * must hold at least width*height*3/2 bytes. When nv21 is null, a buffer the size of yuv420 is
     * allocated. Row stride is not considered, so each row is taken to be exactly width bytes.
     */
    private static byte[] YUV420toNV21(byte[] yuv420, byte[] nv21, int width, int height) {
        if (nv21 == null) {
            nv21 = new byte[yuv420.length];
        }
        final int frameSize = width * height;
        final int uLim = frameSize + (frameSize / 4);
        System.arraycopy(yuv420, 0, nv21, 0, frameSize);
        // For width 4 and height 2, frameSize is 8 and uLim is 10, so nv21[8..11] receives
        // yuv420[10], yuv420[8], yuv420[11] and yuv420[9].
        for (int i = frameSize, yL = frameSize, uL = uLim; yL < uLim; yL++, uL++) {
            nv21[i++] = yuv420[uL];
            nv21[i++] = yuv420[yL];
        }
        return nv21;
    }

    /**
     * Selects the native authentication call by the concrete User subtype. Network id and platform
     * type are read fresh on each call. A user of any other type is only logged: no authentication
     * is sent and the status does not change.
     */
    private void authenticate() {
        final int networkId = SystemInfo.getNetworkId(context);
        final int platformType = SystemInfo.getPlatformType(context);
        final String appId = this.user.getAppId();
        if (this.user instanceof User.InternalUser) {
            final String token = ((User.InternalUser)this.user).getToken();
            if (log.isDebugEnabled()) {
                // The token is masked in the log.
                log.debugFormat("authenticateInternal(appid=%s, token=%s, type=%s, id=%d)", appId, "***", PlatformNames.nameOf(platformType), networkId);
            }
            nativeInterface.authenticateInternal(appId, token, platformType, networkId);
        } else if (this.user instanceof User.SixDigitsUser) {
            final String uid = ((User.SixDigitsUser)this.user).getPin();
            final String suffix = ((User.SixDigitsUser)this.user).getSuffix();
            if (log.isDebugEnabled()) {
                log.debugFormat("authenticateSixDigits(appid=%s, uid=%s, suffix=%s, type=%s, id=%d)", appId, uid, suffix, PlatformNames.nameOf(platformType), networkId);
            }
            nativeInterface.authenticateSixDigits(appId, uid, suffix, platformType, networkId);
        } else if (this.user instanceof User.ExternalUser) {
            final String uid = ((User.ExternalUser)this.user).getExternalUid();
            final String extra = ((User.ExternalUser)this.user).getSuffix();
            if (log.isDebugEnabled()) {
                log.debugFormat("authenticateExternal(appid=%s, uid=%s, suffix=%s, type=%s, id=%d)", appId, uid, extra, PlatformNames.nameOf(platformType), networkId);
            }
            nativeInterface.authenticateExternal(appId, uid, extra, platformType, networkId);
        } else {
            log.error("authenticate() error: Unknown user " + this.user);
        }
    }

    /**
     * Re-encodes at falling quality until the JPEG is smaller than maxJpegSize. The qualities
     * tried are 80, 70, ... down to 10, so there are at most eight passes. After the pass at 10,
     * quality becomes 0 and the loop ends, so the result can still be at or above the limit.
     */
    private static byte[] compressYuvToJpeg(YuvImage yuvImage, int maxJpegSize) {
        // Compress image to lower quality scale 1 - 100
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Starting at the limit forces at least one compression pass.
        int jpegSize = maxJpegSize;
        int quality = 80;
        while (quality > 5 && jpegSize >= maxJpegSize) {
            try {
                // Resetting drops the previous pass. Without it each attempt would be appended to
                // the last, and the measured size would only grow.
                out.flush();
                out.reset();
            } catch (IOException e) {
                log.error("[yuvimage] error compressing to jpeg");
            }
            yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), quality, out);
            jpegSize = out.size();
            quality -= 10;
        }
        return out.toByteArray();
    }

    /**
     * Extracts the addr value of the first <local .../> element. As a side effect it stores that
     * value as the session id of the current user, when there is one. Returns null for null or
     * empty input, when nothing matches, or when an IllegalStateException is raised while reading
     * the match.
     */
    private static String detectIpAddress(final String result) {
        if (!TextUtils.isEmpty(result)) {
            // Newlines are turned into spaces first so an element split over several lines can
            // still match PATTERN_IP.
            final String replaced = result.replaceAll("\n", " ");
            final Matcher matcher = PATTERN_IP.matcher(replaced);
            if (matcher.find()) {
                try {
                    final String sessionId = matcher.group(1);
                    final User rtcc = Rtcc.instance().user();
                    if (rtcc != null) {
                        rtcc.setSessionId(sessionId);
                    }
                    return sessionId;
                } catch (IllegalStateException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Puts hap in place of the placeholder and appends the user input. Leading slashes are
     * stripped because the default already ends with one. For example, hap 2 with input "//v/x"
     * yields the default with hap2 in the host and "v/x" after its final slash. Null or empty
     * input returns the default alone.
     */
    private static String generateHapFromUserInput(final String userInput, final int hap) {
        String defaultEndpoint = HAP_DEFAULT.replace(HAP_PATTERN, String.valueOf(hap));
        String input = userInput;
        if (TextUtils.isEmpty(input)) {
            return defaultEndpoint;
        }

        input = input.replaceAll("^/+", "");
        defaultEndpoint += input;

        return defaultEndpoint;
    }

    /**
     * Initializes the Rtcc object as a singleton associated to the given {@link Context} object
     *
     * @param context an {@link Context} (Activity or Application) associated to the usage of Rtcc
     * @throws NullPointerException if the context is null
     * @throws RuntimeException if the library could not be loaded
     * @see #instance()
     */
    public static void init(final Context context) {
        // Checked before locking, so a null context fails even when the singleton already exists.
        if (context == null) {
            throw new NullPointerException("[context] parameter must not be null");
        }

        // Double-checked locking. Only the first successful call creates the singleton; later
        // calls and their contexts are ignored.
        if (instance == null) {
            synchronized (Rtcc.class) {
                if (instance == null) {
                    // Pass the looper from the main thread to run stuff from the bus.
                    instance = new Rtcc(context, NativeInterface.DEFAULT, new EventBus(Looper.getMainLooper()));
                }
            }
        }

    }

    /**
     * Returns the Rtcc singleton
     *
     * @return Rtcc singleton
     * @throws AssertionError raised if init method is not called  before this one
     * @see #init(Context)
     */
    public static Rtcc instance() {
        // AssertionError is an Error, so callers catching Exception do not intercept it.
        if (instance == null) {
            throw new AssertionError("Rtcc.init(Context) must be called before!");
        }
        return instance;
    }

    /**
     * Converts a YUV420 image from the native library to JPEG.
     *
     * @param yuv420packedData YUV420 image data as a byte array
     * @param width Width in pixels
     * @param height Height in pixels
     * @param rowStride The row stride of the first plane
     */
    @Keep static byte[] jni_convertYuvToJpeg(final byte[] yuv420packedData, final int width, final int height, final int rowStride) {
        // The buffer is sized from rowStride, not width: rowStride 640 and height 480 give 460800
        // bytes. rowStride must be at least width, or the conversion throws an index-out-of-bounds
        // exception.
        final byte[] nv21 = new byte[rowStride * height * 3 / 2];
        YUV420toNV21(yuv420packedData, nv21, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Null strides make YuvImage treat each row as exactly width bytes.
        return compressYuvToJpeg(new YuvImage(nv21, ImageFormat.NV21, width, height, null), MAX_JPEG_SIZE);
    }

    /**
     * Called from native code. Returns null when no user is set, when the request throws
     * IOException, or when the response check fails. Only a passing response's body text is
     * returned, after detectIpAddress has recorded the session id from it. A new client is built
     * on every call.
     */
    @Keep static String jni_getHap(int hap) {
        final User rtcc = Rtcc.instance().user();
        if (rtcc == null) {
            return null;
        }

        final String hapEndpoint = generateHapFromUserInput(rtcc.getUserKey(), hap);
        try {
            final HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
            // Body-level HTTP logging is used only when the engine logger has debug enabled;
            // otherwise the basic level applies.
            httpLoggingInterceptor.setLevel(log.isDebugEnabled() ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.BASIC);
            final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .build();

            final Request request = new Request.Builder()
                .url(hapEndpoint)
                .build();

            final Response r = client.newCall(request).execute();
            try {
                if (r.isSuccessful()) {
                    String output = r.body().string();
                    r.body().close();
                    detectIpAddress(output);
                    return output;
                }
            } finally {
                r.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            log.errorFormat("Error getHap(%s) %s", hapEndpoint, ex.getLocalizedMessage());
        }
        return null;
    }

    @Keep static String jni_getLocalIp() {
        return SystemInfo.getLocalIp(log);
    }

    /**
     * A failed load is rethrown as the unchecked throwable returned by SystemInfo.wrapLoadError.
     * SystemInfo.initialize runs off the calling thread, so it may not have finished when the
     * constructor returns.
     */
    private void loadLibrary() {
        try {
            log.infoFormat("Loading Rtcc native library [libRtcc.so] for process pid=%d", Process.myPid());
            System.loadLibrary("Rtcc");
            AsyncTask.execute(new Runnable() {
                @Override public void run() {
                    SystemInfo.initialize(context);
                }
            });
        } catch (UnsatisfiedLinkError error) {
            throw SystemInfo.wrapLoadError(context, error);
        }
    }

    private void teardown(final Error reason) {
        pendingDisconnectionReason = reason;
        teardown();
    }

    /**
     * Teardown implementation.
     *
     * @see #teardown()
     */
    private synchronized void teardownInternal() {
        // Runs on the worker thread started by teardown(). It is synchronized on the same monitor
        // as the jni_* callbacks, so it never interleaves with one of them.
        final Error reason = pendingDisconnectionReason;
        // Returns without posting anything when the status is already IDLE.
        switch (status) {
            case IDLE:
                return;

            default:
                break;
        }

        // Order matters. The native end comes first, then the user is detached and cleared, the
        // call is ended, meeting point and ACD state are reset, and the reason is posted
        // (DISCONNECTED when none was stored). IDLE is set last, so a listener reacting to IDLE
        // already finds user() returning null.
        nativeInterface.disconnectEnd();

        if (user != null) {
            user.detach();
            user = null;
        }

        if (callModule.call != null) {
            callModule.call.updateStatus(0x7141);
        }

        meetingPointModule.reset();
        acdModule.clearRequest();
        bus.post(reason != null ? reason : Error.DISCONNECTED);
        // Cleared so that a later teardown without a reason posts DISCONNECTED instead of this
        // one.
        pendingDisconnectionReason = null;
        updateStatus(Status.IDLE);
    }

    /**
     * Teardown stage.
     */
    private void teardown() {
        // DISCONNECTING is posted on the caller's thread before the worker starts; the rest
        // finishes asynchronously.
        updateStatus(Status.DISCONNECTING);
        new Thread(new Runnable() {
            @Override public void run() {
                teardownInternal();
            }
        }).start();
    }

    /**
     * Only asks the native side to disconnect. The stored reason is used when jni_eventCB later
     * receives param 4368 while DISCONNECTING and calls teardown().
     */
    private void disconnect(final Error reason) {
        pendingDisconnectionReason = reason;
        updateStatus(Status.DISCONNECTING);
        nativeInterface.disconnect();
    }

    /**
     * Nothing is posted when the status does not change. Entering NETWORK_LOST clears the pending
     * ACD request before the status event is posted.
     */
    private void updateStatus(Status newStatus) {
        if (status != newStatus) {
            status = newStatus;
            switch (status) {
                case NETWORK_LOST:
                    acdModule.clearRequest();
                    break;
            }
            bus.post(newStatus);
        }
    }

    /**
     * Access point for ACD features
     *
     * @return AcdManager module
     */
    public AcdManager acd() {
        return acdModule;
    }

    void brutalDisconnect() {
        log.debug("brutalDisconnect()");
        nativeInterface.brutalDisconnect();
    }

    /**
     * Event bus that connects all the components of the library
     *
     * @return event bus instance
     */
    public EventBus bus() {
        return bus;
    }

    /**
     * Access point for call related features
     *
     * @return an instance of {@link CallCreator}
     */
    public CallCreator call() {
        return callModule;
    }

    /**
     * Sets up the Rtcc object and starts connecting the given user to the platform.
     *
     * @param builder {@link User.UserBuilder} instance associated to the User to use.
     * @return the {@link User} built and associated to the library instance
     * @throws NullPointerException  if the builder is null.
     * @throws IllegalStateException if the library is not on the IDLE state.
     * @see #disconnect()
     */
    public <U extends User> U connect(final User.UserBuilder<U, ?> builder) {
        if (log.isDebugEnabled()) {
            log.debugFormat("connect(%s)", builder);
        }
        if (builder == null) {
            throw new NullPointerException("[builder] must not be null");
        }
        if (!Preconditions.requireRtccStatus(log, this, Status.IDLE)) {
            throw new IllegalStateException("Cannot connect a user if not " + Status.IDLE.name());
        }

        // The user is built before any state changes, so a builder that throws leaves the status
        // at IDLE.
        final User user = User.build(builder);
        updateStatus(Status.CONNECTING);
        this.user = user;
        // The retry counter restarts for every connection; jni_eventCB compares it with
        // MAX_CONNECTION_RETRY_COUNT.
        connectionRetryCount = 0;

        nativeInterface.connect(this, 2, 3, 4, user.isAutoRegister(), user.isAutoReconnect());

        // Startup details and OSS data are sent only after connect.
        nativeInterface.setStartupDetails(
                String.valueOf(AppInfo.getVersionCode()),
                SystemInfo.getPlatform(),
                AppInfo.getOsVersion(context));

        nativeInterface.setOssData(
                AppInfo.getApiKey(context),
                this.user.getUserKey());
        return (U)user;
    }

    public Context context() {
        return context;
    }

    /**
     * Module for DataChannels.
     *
     * @return the DataChannel module.
     */
    public DataChannel dataChannel() {
        return dataChannelModule;
    }

    /**
     * Disconnects the current Rtcc object.
     *
     * Calling to this method twice, or calling it when the library is still disconnected, should be safe and
     * have no side effects (it is a no-op).
     *
     * The operation of disconnect is asynchronous. It will notify listeners when the operation has ended.
     *
     * @see #connect(User.UserBuilder)
     * @see #status()
     */
    public void disconnect() {
        log.debug("disconnect()");

        if (!Preconditions.requireRtccStatusOneOf4(log, this, Status.CONNECTING, Status.CONNECTED, Status.NETWORK_LOST, Status.DISCONNECTING)) {
            return;
        }
        switch (status) {
            case IDLE:
                // Nothing to do.
                return;

            // A repeated disconnect while DISCONNECTING forces a teardown without waiting for the
            // native side.
            case DISCONNECTING:

                teardown(Error.DISCONNECTED);
                return;

            case CONNECTED:
                // While CONNECTED, the method returns without disconnecting when requireNoCall
                // fails.
                if (!Preconditions.requireNoCall(log, this)) {
                    return;
                }

                // Proceed with disconnection
                disconnect(Error.DISCONNECTED);
                return;

            case CONNECTING:
                // Once the user has been attached (see jni_eventCB), the native side is asked to
                // disconnect. Before that, teardown runs directly.
                if(user.getRtcc() != null){
                    disconnect(Error.DISCONNECTED);
                    break;
                }
                teardown(Error.DISCONNECTED);
                break;

            case NETWORK_LOST:
                // The result of requireNoCall is not checked here. Disconnection goes ahead with
                // both the native request and an immediate teardown.
                Preconditions.requireNoCall(log, this);
                // Proceed with disconnection
                disconnect(Error.DISCONNECTED);
                teardown(Error.DISCONNECTED);
                break;

            default: {
                return;
            }
        }

    }

    public Bundle extras() {
        return extras;
    }

    /**
     * It signals the native library that the device enters is background state.
     *
     * @see #goToForeground()
     */
    public void goToBackground() {
        log.debug("goToBackground()");
        if (isInBackground) {
            log.info("Rtcc is already in [background]");
            return;
        }

        if (!Preconditions.requireRtccStatus(log, Rtcc.this, Status.CONNECTED)) {
            return;
        }

        // Set only while CONNECTED, and before the native calls are made.
        isInBackground = true;

        // With a call present, going to background is followed by brutalDisconnect.
        if (callModule.getCall() != null) {
            nativeInterface.goToBackground();
            nativeInterface.brutalDisconnect();
        } else {
            nativeInterface.goToBackground();
        }
    }

    /**
     * It signals the native library that the device enters is foreground state.
     *
     * @see #goToBackground()
     */
    public void goToForeground() {
        log.debug("goToForeground()");

        if (!isInBackground) {
            log.info("Rtcc is already in [foreground]");
            return;
        }

        if (!Preconditions.requireRtccStatus(log, Rtcc.this, Status.CONNECTED)) {
            return;
        }

        isInBackground = false;

        nativeInterface.goToForeground();
    }

    public boolean isInBackground() {
        return isInBackground;
    }

    @Keep
    protected synchronized void jni_acdQueueCB(final int p, final int n) {
        log.debugFormat("acdPositionCB(index=%d, length=%d)", p, n);
        acdModule.onQueue(p, n);
    }

    @Keep
    protected synchronized void jni_acdReadyCB(final String target) {
        log.debugFormat("acdReadyCB(uid=%s)", target);
        acdModule.onReady(target);
    }

    /**
     * Native callback signalling whether audio starts or stops.
     *
     * @param enable true or false
     */
    @Keep synchronized void jni_audioCB(final boolean enable) {
        log.debugFormat("audioCB(start=%b)", enable);
        if (Preconditions.requireCallPresent(log, callModule.call)) {
            callModule.setLocalAudio(enable);
        }
    }

    @Keep
    synchronized void jni_audioFrameLengthCB(int frameLength) {
        log.debugFormat("audioFrameLengthCB(frameLength=%d)", frameLength);
        callModule.setVolume(frameLength);
    }

    @Keep
    synchronized void jni_audioFrequencyCB(int sampleRate) {
        log.debugFormat("audioFrequencyCB(frequency=%d)", sampleRate);
        callModule.setAudioRoute(sampleRate);
    }

    /**
     * Native callback for call events.
     */
    @Keep synchronized void jni_callCB(final int command, final int callId, final int param, final String detail) {
        // Every known command is forwarded to onCallEvent; the cases differ only in logging. 24832
        // logs param as a participant type name, and 28928 and 29440 log it in hex. 29952 is not
        // logged. Unknown commands are only logged.
        switch (command) {
            case 24832: {
                log.debugFormat("callCB(cmd=%s, callId=%d, param=%s, string=%s)", MessageTypeNames.nameOf(command), callId, ParticipantTypeNames.nameOf(param), detail);
                callModule.onCallEvent(command, callId, param, detail);
                break;
            }

            case 28928:
            case 29440: {
                log.debugFormat("callCB(cmd=%s, callId=%d, param=%x, string=%s)", MessageTypeNames.nameOf(command), callId, param, detail);
                callModule.onCallEvent(command, callId, param, detail);
                break;
            }

            case 29952: {
                callModule.onCallEvent(command, callId, param, detail);
                break;
            }

            default:
                log.warnFormat("callCB(cmd=%x, callId=%d, param=%x, string=%s) Unknown cmd", command, callId, param, detail);
        }
    }

    /**
     * Callback that notifies about acknowledges to DataChannels.
     */
    @Keep
    synchronized void jni_dataChannelAckCB(final int sessionId, final int messageType, final String messageId) {
        if (log.isDebugEnabled()) {
            log.debugFormat("dataChannelAckCB(id=%d, flag=%d, uid=%s)", sessionId, messageType, messageId);
        }
        dataChannelModule.onAck(sessionId, messageType, messageId);
    }

    /**
     * Callback that receives messages on the OOB DataChannel
     *
     * @param id DataChannel id
     * @param uid Out of band peer
     * @param payload Data Channel payload
     */
    @Keep
    synchronized void jni_dataChannelCB(final int id, final String uid, final byte[] payload) {
        if (log.isDebugEnabled()) {
            log.debugFormat("dataChannelCB(id=%d, uid=%s, payload=%s)", id, uid, DataChannel.toText(payload));
        }
        dataChannelModule.onOutOfBand(id, uid, payload);
    }

    /**
     * Callback that receives messages on the InBand DataChannel
     *
     * @param payload DataChannel payload
     */
    @Keep
    synchronized void jni_dataChannelInBandCB(byte[] payload) {
        if (log.isDebugEnabled()) {
            log.debugFormat("dataChannelInbandCB(payload=%s)", DataChannel.toText(payload));
        }
        dataChannelModule.onInBand(payload);
    }

    /**
     * General status events for the library.
     */
    @Keep
    synchronized void jni_eventCB(final int command, final int param, final String detail) {
        switch (command) {
            case 4352:
                log.debugFormat("eventCB(cmd=%s, param=%s, string=%s) status=%s", StatusEventNames.nameOf(command), ConnectionStateNames.nameOf(param), detail, Rtcc.this.status);

                switch(param) {
                    case 4368:
                        // The same param is handled by status. While connecting it ends with
                        // NETWORK_ERROR, and when connected it moves to NETWORK_LOST. While
                        // disconnecting it completes the teardown with the stored reason; in any
                        // other status it is ignored.
                        switch (status) {
                            case CONNECTING:
                                teardown(Error.NETWORK_ERROR);
                                break;

                            case CONNECTED:
                                updateStatus(Status.NETWORK_LOST);
                                break;

                            case DISCONNECTING:
                                teardown();
                                break;

                            default:
                                break;
                        }
                        break;

                    case 4384:
                        // Attaches the user to this instance; disconnect() checks that attachment
                        // while CONNECTING.
                        if (user != null) {
                            user.attach(this);
                        }
                        break;

                    case 4432:
                        // The post-increment compares the value before incrementing. Since the
                        // count starts at 0, teardown happens on the 102nd such event, when 101 >
                        // 100. The early return skips the log line.
                        if(connectionRetryCount++ > MAX_CONNECTION_RETRY_COUNT) {
                            log.info("Maximum connection retry count reached, disconnecting to preserve battery.");
                            teardown(Error.NETWORK_ERROR);
                            return;
                        }

                        log.info("Connection retry count = " + connectionRetryCount);
                        break;

                    case 4448:
                        // Known state, nothing to do.
                        break;

                    // Authentication starts only while CONNECTING; the same event in any other
                    // status is ignored.
                    case 4519:
                        if (status == Status.CONNECTING) {
                            authenticate();
                        }
                        break;

                    case 4515:
                        teardown(Error.NETWORK_ERROR);
                        break;

                    case 4516:
                        teardown(Error.NETWORK_ERROR);
                        break;

                    case 4544:
                        // Ignored once a disconnection is in progress, so a late event cannot move
                        // the status back to CONNECTED.
                        if (status == Status.DISCONNECTING) {
                            return;
                        }
                        connectionRetryCount = 0;
                        if (status != Status.CONNECTED) {
                            updateStatus(Status.CONNECTED);
                        }
                        if (this.user != null) {
                            // A non-empty detail replaces the user's display name; otherwise the
                            // user's own name is synced.
                            if (!TextUtils.isEmpty(detail)) {
                                log.info("Overriding display name: "+detail);
                                user.setDisplayName(detail);
                            } else {
                                user.syncDisplayName();
                            }
                        }
                        break;

                    case 4545:
                        // Goes through the native disconnect; teardown runs when param 4368
                        // arrives while DISCONNECTING.
                        disconnect(Error.NETWORK_ERROR);
                        break;

                    default:
                        log.warnFormat("eventCB(cmd=%s, param=%x, string=%s) status=%s Unknown param", StatusEventNames.nameOf(command), param, detail, Rtcc.this.status);
                        break;
                }
                break;

            case 4608:
                log.debugFormat("eventCB(cmd=%s, param=%x, string=%s) error=%s", StatusEventNames.nameOf(command), param, detail, Error.BAD_CREDENTIALS.name(), status);
                // disconnect stores BAD_CREDENTIALS and requests the native disconnect. teardown()
                // then starts the cleanup at once, without waiting for a native event, and posts
                // that reason.
                disconnect(Error.BAD_CREDENTIALS);
                teardown();
                break;

            case 5376:
                log.debugFormat("eventCB(cmd=%s, param=%x, string=%s) status=%s", StatusEventNames.nameOf(command), param, detail, Rtcc.this.status);
                break;

            default:
                log.warnFormat("eventCB(cmd=%x, param=%x, string=%s) status=%s Unknown cmd", command, param, detail, Rtcc.this.status);
        }
    }

    @Keep
    synchronized void jni_floorCB(final int[] floor) {
        if (log.isDebugEnabled()) {
            log.debugFormat("floorCB(%s)", Arrays.toString(floor));
        }
        if (callModule.call != null) {
            callModule.call.participants.updateFloor(floor);
        }
    }

    /**
     * Progressivex Decoded Frame
     *
     * @param bytes JPEG format.
     */
    @Keep
    synchronized void jni_jpegAvailable(byte[] bytes) {
        // decodeByteArray returns null for data it cannot decode, and the event is posted only
        // when a bitmap was produced. Only angles of 90, 180 and 270 rotate the image; any other
        // angle keeps the decoded bitmap.
        final Bitmap rawBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (rawBitmap == null) {
            return;
        }
        Bitmap output;
        int angle = JpegOrientation.getOrientation(bytes);

        switch (angle) {
            case 90:
            case 180:
            case 270:
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);
                Bitmap scaled = Bitmap.createScaledBitmap(rawBitmap, rawBitmap.getWidth(), rawBitmap.getHeight(), true);
                output = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true);
                break;
            default:
                output = rawBitmap;
                break;
        }

        bus.post(new ProgressivexEvent(output, ProgressivexEvent.SOURCE_SNAPSHOT));
    }

    @Keep
    synchronized void jni_meetingpointCB(int channelId, int param, Object data) {
        // Channel 12288 goes to handleStatusEvent and 12304 to handleControl; other channels are
        // only logged.
        switch (channelId) {
            case 12288:
                log.debugFormat("meetingpointCB(cmd=%s, param=%s, data=%s)", ChannelNames.nameOf(channelId), MeetingPointParamNames.nameOf(param), String.valueOf(data));
                meetingPointModule.handleStatusEvent(param, data);
                break;

            case 12304:
                log.debugFormat("meetingpointCB(cmd=%s, param=%s, data=%s)", ChannelNames.nameOf(channelId), MeetingStatusNames.nameOf(param), String.valueOf(data));
                meetingPointModule.handleControl(param, data);
                break;

            default:
                log.warnFormat("meetingpointCB(cmd=%x, param=%x, data=%s) Unknown cmd", channelId, param, String.valueOf(data));
        }
    }

    @Keep
    synchronized void jni_meetingpointErrorCB(int channelId, int action, String id, String reason) {
        switch (channelId) {
            case 12288:
                log.debugFormat("meetingpointErrorCB(cmd=%s, action=%s, mpid=%s, message=%s)", ChannelNames.nameOf(channelId),
                        MeetingActionNames.nameOf(action), id, reason);
                break;

            case 12304:
                log.debugFormat("meetingpointErrorCB(cmd=%s, action=%s, mpid=%s, message=%s)", ChannelNames.nameOf(channelId),
                        MeetingActionNames.nameOf(action), id, reason);
                break;

            default:
                log.warnFormat("meetingpointErrorCB(cmd=%x, action=%x, mpid=%s, message=%s) Unknown cmd", channelId, action, id, reason);
        }

        // Called for every channel id, including ones the switch logged as unknown.
        meetingPointModule.handleError(channelId, action, id, reason);
    }

    @Keep
    synchronized void jni_participantCB(int partyId, boolean isDeafened, boolean isMuted, boolean isAdmin, boolean isSendingVideo, boolean isTalking, boolean isLocked) {
        if (log.isDebugEnabled()) {
            log.debugFormat("participantCB(id=%d, isDeafened=%b, isMuted=%b, isAdmin=%b, isSendingVideo=%b, isTalking=%b, isLocked=%b",
                    partyId, isDeafened, isMuted, isAdmin, isSendingVideo, isTalking, isLocked);
        }
        if (callModule.call != null) {
            callModule.call.participants.updateParticipant(partyId, isDeafened, isMuted, isAdmin, isSendingVideo, isTalking, isLocked);
        }
    }

    @Keep
    synchronized void jni_participantsCB(int param, Participant[] participants) {
        if (log.isDebugEnabled()) {
            log.debugFormat("participantsCB(userId=%d, participants=%s)", param, Arrays.toString(participants));
        }
        if (callModule.call != null) {
            callModule.call.participants.updateParticipants(param, participants);
        }
    }

    @Keep
    synchronized void jni_pointerCB(float x, float y, int flag) {
        if (log.isDebugEnabled()) {
            log.debugFormat("pointerCB(x=%.4f, y=%.4f, flag=%d)", x, y, flag);
        }

        callModule.setVideoScale(x, y, flag);
    }

    @Keep
    synchronized void jni_presenceCB(int id, int status, int index, String uid, boolean roster) {
        log.debugFormat("presenceCB(index=%d, value=%d, length=%d, uid=%s, isRoster=%b)", id, status, index, uid, roster);
        if (uid == null) {
            // Presence updates without a uid are ignored.
            log.debug("[uid] must not be null");
            return;
        }
        presenceModule.accumulate(id, status, index, uid, roster);
    }

    /**
     * Fetches the latest progressivex frame from the native library and posts it on the bus.
     */
    @Keep
    synchronized void jni_progressivexCB(final int param) {
        final FrameCache cache = new FrameCache(1);
        Jni.nCallGetProgressivexFrame(cache);
        final Frame frame = cache.lastFrame();
        // An event is posted only when the native call left a frame in the cache.
        if (frame != null) {
            bus.post(new ProgressivexEvent(frame.bitmap, ProgressivexEvent.counter));
        }
    }

    @Keep
    synchronized void jni_progressivexStop() {
        bus.post(new ProgressivexStopEvent());
    }

    /**
     * Native callback with information about user roster
     */
    @Keep
    synchronized void jni_rosterCB(final int participantsNumber, final int rosterStatus) {
        log.debugFormat("rosterCB(delta=%d, rosterLength=%d)", participantsNumber, rosterStatus);
        presenceModule.notifyPresence(participantsNumber, rosterStatus);
    }

    @Keep
    synchronized void jni_shareCB(final int command, final int param) {
        switch (command) {
            case 37635: {
                log.debugFormat("shareCB(cmd=%s, param=%s)", MessageTypeNames.nameOf(command), DirectionNames.nameOf(param));
                callModule.setProgressive(command, param);
                break;
            }

            case 37636: {
                log.debugFormat("shareCB(cmd=%s, param=%s)", MessageTypeNames.nameOf(command), DirectionNames.nameOf(param));
                callModule.setProgressive(command, param);
                break;
            }

            default:
                log.warnFormat("shareCB(cmd=%x, param=%x) Unknown cmd", command, param);
        }
    }

    /**
     * Receives changes in registration status
     *
     * @param registrationStatus registration status
     * @param code   length reported with the status
     */
    @Keep
    synchronized void jni_userRegistrationCB(final int registrationStatus, final int code) {
        log.debugFormat("userRegistrationCB(status=%s, length=%d)", RegistrationStatusNames.nameOf(registrationStatus), code);
        // A late callback after teardown finds no user.
        if (user != null) {
            user.onRegistrationChanged(registrationStatus, code);
        }
    }

    /**
     * Native callback for video events
     */
    @Keep
    synchronized void jni_videoCB(final int command, final int param) {
        switch (command) {
            case 37392: {
                log.debugFormat("videoCB(cmd=%s, param=%s)", MessageTypeNames.nameOf(command), VideoParamNames.nameOf(param));
                callModule.setRecording(param);
                break;
            }

            case 37424:
            case 37440: {
                log.debugFormat("videoCB(cmd=%s, param=%s)", MessageTypeNames.nameOf(command), DirectionNames.nameOf(param));
                callModule.setRemoteVideo(command, param);
                break;
            }

            default:
                log.warnFormat("videoCB(cmd=%x, param=%x) Unknown cmd", command, param);
                break;
        }
    }

    public MeetingPointModule meetingPoint() {
        return meetingPointModule;
    }

    public PresenceModule presence() {
        return presenceModule;
    }

    public RosterModule roster() {
        return rosterModule;
    }

    public StatsModule stats() {
        return statsModule;
    }

    public Status status() {
        return status;
    }

    /**
     * Returns the local user (if any). If no {@link #connect(User.UserBuilder)} has been done or has already been disconnected, this one will return
     * null.
     *
     * @return the local user as a {@link User} Java object or {@code null} if there is none.
     */
    public User user() {
        return user;
    }

    public DeadPartyTimeoutController utils() {
        return utilsModule;
    }
}

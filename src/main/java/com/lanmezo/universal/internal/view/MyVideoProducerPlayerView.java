/*
 * Plays a video URI muted through a MediaPlayer into this TextureView and, while a call is bound,
 * repeatedly captures the rendered picture as a bitmap on a background thread and hands it to the
 * call's video sink. Playback is built only when a surface, a URI and no running player coincide.
 * The prepare callback then tears it down again unless the call has started. A surface loss
 * records the position and paused flag, and the next prepare applies them. Scaling through a
 * transform matrix and measurement both follow the video size once the player reports it. Player
 * events reach a PlayerCallback and an optional VideoPlayerBar on the UI thread.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.lanmezo.universal.ResourceIds;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.request.CapabilityManager;
import com.lanmezo.universal.m.CallOptions;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantLock;

import net.midanex.sdk.Call;
import net.midanex.sdk.Jni;
import net.midanex.sdk.Sink;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.camera.IntPair;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.ScaleType;
import net.midanex.sdk.camera.ViewUtils2;

/**
 * Acts as the call's VideoProducer through onBind, onStart, onStop and onUnbind, and listens to
 * its own SurfaceTexture. It also serves as the PlaybackControl handed to the VideoPlayerBar.
 */
@Keep
public class MyVideoProducerPlayerView extends TextureView implements VideoProducer, PreviewView, TextureView.SurfaceTextureListener, PlaybackControl {

    private static final Logger log = Logger.getLogger(Logger.Category.VIDEO_PRODUCER);

    /**
     * View-id description appended to some log lines to tell several instances apart.
     */
    private String who;
    private Call call;
    private Sink.VideoSink sink;
    /**
     * Holds defaults before any bind so setFrameRate always has parameters to read; replaced by
     * the call's on bind and reset on unbind.
     */
    private Call.CallParameters parameters = new Call.CallParameters();

    private MediaPlayer mp;
    /**
     * Tracks the player's lifecycle alongside mp; IDLE and PREPARING mark a player that
     * isMediaPlayerReady refuses to query.
     */
    private PlayerState mpState;
    /**
     * Video pixel size from onVideoSizeChanged; null until reported and cleared on destroy and
     * unbind. While null, onMeasure and updateScaling fall back to the view's own size and no
     * frames are captured.
     */
    private Point previewSize;
    /**
     * Wraps the current SurfaceTexture; non-null only between the available and destroyed
     * callbacks, and required by startRendering.
     */
    private Surface surface;
    private Uri uri;
    private VideoPlayerBar bar;

    private boolean isStarted;
    /**
     * True from a successful mediaPlayerInit until mediaPlayerDestroy, whether or not the player
     * has finished preparing.
     */
    private boolean isRendering;
    private boolean isPaused;

    /**
     * Position in ms and paused flag applied in onPrepared while restored is true; filled by
     * surface loss or restore(), cleared by onStop and resetState.
     */
    private boolean restored;
    private int restoredSeekTo;
    private boolean restoredPaused;

    private PlayerCallback playerCallback;

    /**
     * Reused output pair so onMeasure allocates nothing per pass.
     */
    private final IntPair measureDim = new IntPair();

    private ScaleType scaleType = ScaleType.FIT;
    private final Matrix matrix = new Matrix();
    /**
     * src stays anchored at 0,0 and only its right and bottom are updated to the view size.
     */
    private final RectF src = new RectF();
    private final RectF dst = new RectF();

    private ReentrantLock lock = new ReentrantLock();

    final DebugOverlay debug = new DebugOverlay();

    /**
     * Frame-sending loop; exists only while a player is running, created in mediaPlayerInit and
     * released in mediaPlayerDestroy.
     */
    private RenderHandler senderHandler;
    /**
     * Posted rather than run inline because startRendering is reached from callbacks that may not
     * be on the UI thread, while the transform and layout must be.
     */
    private Runnable startRenderingTask = () -> {
        updateScaling();
        requestLayout();
    };
    private Runnable stopRenderingTask = () -> requestLayout();

    public MyVideoProducerPlayerView(Context context) {
        super(context);
        init();
    }

    public MyVideoProducerPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyVideoProducerPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The edit-mode return skips the surface listener, so layout previews never create a player or
     * a render thread.
     */
    private void init() {
        this.mpState = PlayerState.IDLE;

        if (isInEditMode()) return;

        this.who = ViewUtils2.describeViewId(this);
        this.debug.attachView(this);

        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        log.debugFormat("onSurfaceTextureAvailable(%d, %d)", width, height);
        // A new surface may immediately start playback if a URI is already loaded and no player is
        // running.
        this.surface = new Surface(surface);
        startRendering();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        log.debugFormat("onSurfaceTextureSizeChanged(%d, %d)", width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        log.debug("onSurfaceTextureDestroyed()");
        // Saves where the video was before the player goes away, so the next surface resumes at
        // the same position and paused state.
        if (isMediaPlayerReady(mp)) {
            this.restored = true;
            this.restoredSeekTo = mp.getCurrentPosition();
            this.restoredPaused = !mp.isPlaying();
        }
        // The player is stopped before the old Surface is released, so it never draws into a
        // released surface. Returning true lets TextureView release the SurfaceTexture itself.
        final Surface oldSurface = this.surface;
        this.surface = null;
        stopRendering();
        if (oldSurface != null) oldSurface.release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        debug.setScreenSize(w, h);
        // The transform depends on the view size, so it is recomputed whenever that changes.
        updateScaling();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Once the video size is known the view is measured from it, via
        // ViewUtils2.applyScaledSize; before that, normal measure spec handling applies.
        if (previewSize != null)
            ViewUtils2.applyScaledSize(measureDim, previewSize, widthMeasureSpec, heightMeasureSpec);
        else
            ViewUtils2.applyMeasuredSize(measureDim, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measureDim.first, measureDim.second);
    }

    @Override
    protected void onAttachedToWindow() {
        log.debug("onAttachedToWindow()");
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        log.debug("onDetachedFromWindow()");
        super.onDetachedFromWindow();
    }

    public void setScaleType(ScaleType scaleType) {
        log.debugFormat("setScaleType(%s)", scaleType);
        this.scaleType = scaleType;
        updateScaling();
    }

    /**
     * Maps the full view rectangle onto dst, the rectangle ViewUtils2 computes for the video size
     * inside the view. For example, a 1000x500 view and a returned dst of 667x500 at x 167 give a
     * matrix that squeezes x by 0.667 and shifts it by 167. Without a video size both sizes equal
     * the view's.
     */
    private void updateScaling() {
        src.right = getWidth();
        src.bottom = getHeight();
        float width = previewSize == null ? src.right : previewSize.x;
        float height = previewSize == null ? src.bottom : previewSize.y;
        ViewUtils2.computeScaledRect(scaleType, dst, width, height, src.right, src.bottom);
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
        setTransform(matrix);
    }

    @Override
    public DebugOverlay getDebug() {
        return debug;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        log.debugFormat("setDebugEnabled(%b) %s", debugEnabled, who);
        this.debug.setVisible(debugEnabled);
    }

    public boolean isDebugEnabled() {
        return debug.isVisible();
    }

    @Override
    public boolean isStarted() {
        return this.isStarted;
    }

    @Override
    public boolean isPaused() {
        return this.isPaused;
    }

    /**
     * Keeps the call's parameters for the frame rate used when a render loop next starts; a loop
     * that is already running keeps its old interval.
     */
    @Override
    public void onBind(Call call, Sink.VideoSink sink) {
        log.debug("onBind()");
        this.call = call;
        this.sink = sink;
        this.parameters = call.getParameters();
        this.debug.onCallUpdate(call);
    }

    /**
     * Drops the call and resets flags but does not itself stop a running player. The layout is
     * requested through post so it runs on the UI thread.
     */
    @Override
    public void onUnbind() {
        log.debug("onUnbind()");
        this.isStarted = false;
        this.isPaused = false;
        this.parameters = new Call.CallParameters();
        this.debug.reset();
        this.call = null;
        this.sink = null;
        this.previewSize = null;
        postRequestLayout();
    }

    /**
     * Starting is marked before startRendering, so a player prepared from now on is allowed to
     * keep playing.
     */
    @Override
    public void onStart() {
        log.debug("onStart()");
        this.isStarted = true;
        this.isPaused = false;
        CapabilityManager.getInstance().presetNoSc();
        debug.showFpsOverlay();
        startRendering();
    }

    @Override
    public void onStop() {
        log.debug("onStop()");
        this.isStarted = false;
        this.isPaused = false;
        CapabilityManager.getInstance().presetNoDupCc();
        debug.hideFpsOverlay();
        stopRendering();
        // Clearing the restore values after stopping makes a later start play from the beginning.
        this.restored = false;
        this.restoredPaused = false;
        this.restoredSeekTo = 0;
    }

    /**
     * Does not check isStarted. A player built before onStart is torn down again in onPrepared if
     * the call has still not started. With no surface, no URI or a player already running, nothing
     * happens.
     */
    private void startRendering() {
        log.debug("startRendering() " + this.who);
        if (this.surface == null) return;
        if (this.isRendering) return;
        if (this.uri == null) return;

        // startRenderingTask is posted even when mediaPlayerInit fails, so scaling and layout
        // still refresh.
        mediaPlayerInit();
        post(startRenderingTask);
    }

    private void stopRendering() {
        log.debug("stopRendering()");
        if (!this.isRendering) return;
        this.mediaPlayerDestroy();
        post(stopRenderingTask);
    }

    private void postRequestLayout() {
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    @SuppressLint("WrongThread")
    private void mediaPlayerInit() {
        log.debug("mediaPlayerInit()");
        try {
            this.mpState = PlayerState.IDLE;
            this.mp = new MediaPlayer();
            this.mp.setVolume(0, 0);
            this.mp.setOnCompletionListener(this.completionListener);
            this.mp.setOnPreparedListener(this.preparedListener);
            this.mp.setOnErrorListener(this.errorListener);
            this.mp.setOnInfoListener(this.infoListener);
            this.mp.setOnVideoSizeChangedListener(this.videoSizeChangedListener);
            this.mp.setDataSource(getContext().getApplicationContext(), this.uri);
            this.mp.setSurface(this.surface);
            this.mp.setLooping(false);
            this.mp.prepareAsync();
            this.mpState = PlayerState.PREPARING;
        } catch (Exception e) {
            log.errorWithCause("Error while creating the MediaPlayer", e);
            if (this.mp != null) {
                this.mp.release();
                this.mp = null;
            }
            this.mpState = PlayerState.IDLE;
            return;
        }

        // Set before preparation finishes so onPrepared sees the player as still wanted.
        this.isRendering = true;

        // The loop starts at once but sends nothing until previewSize is known.
        this.senderHandler = RenderHandler.start(this);
        this.senderHandler.setFrameRate(parameters);
        DataChannelAction.STARTED_PLAYER.send();

        // Every PlayerCallback notification in this class is posted, so it runs on the UI thread
        // after the current work returns.
        post(new Runnable() {
            @Override
            public void run() {
                playerCallback.onInitialized();
            }
        });
    }

    /**
     * The render loop is released first so it stops reading the view before the player is torn
     * down. stop() is attempted even on a player that never finished preparing, and its
     * IllegalStateException is logged rather than thrown, so reset and release still run.
     */
    private void mediaPlayerDestroy() {
        log.debug("mediaPlayerDestroy()");
        hideBar();
        if (this.senderHandler != null) {
            this.senderHandler.release();
            this.senderHandler = null;
        }
        if (this.mp != null) {
            try {
                this.mp.stop();
            } catch (IllegalStateException e) {
                log.errorWithCause("Error while stopping the MediaPlayer", e);
            }
            this.mp.reset();
            this.mp.release();
            this.mp = null;
        }
        this.isRendering = false;
        this.isPaused = false;
        this.previewSize = null;
        this.mpState = PlayerState.IDLE;
        DataChannelAction.STOPPED_PLAYER.send();
        post(new Runnable() {
            @Override
            public void run() {
                playerCallback.onDestroyed();
            }
        });
    }

    private boolean isMediaPlayerReady(final MediaPlayer mp) {
        // All four conditions must hold: a player exists, the call has started, rendering is on
        // and preparation has completed. It guards every query and control call on mp.
        return mp != null && isStarted && this.isRendering && this.mpState != PlayerState.IDLE && this.mpState != PlayerState.PREPARING;
    }

    private void mediaPlayerPause() {
        log.debug("mediaPlayerPause()");
        if (!isMediaPlayerReady(mp)) return;
        // The state becomes PAUSED and the callback fires even when the player was already paused.
        this.isPaused = true;
        CapabilityManager.getInstance().presetNoCc();
        if (mp.isPlaying()) {
            mp.pause();
        }
        this.mpState = PlayerState.PAUSED;
        DataChannelAction.PAUSED_PLAYER.send();
        post(new Runnable() {
            @Override
            public void run() {
                playerCallback.onPaused();
            }
        });
    }

    private void mediaPlayerResume() {
        log.debug("mediaPlayerResume()");
        if (!isMediaPlayerReady(mp)) return;
        this.isPaused = false;
        CapabilityManager.getInstance().presetAddNoCc();
        // If start() throws, a toast is shown and the URI is unloaded, which destroys the player.
        // No RESUMED action or callback is sent in that case.
        if (!mp.isPlaying()) {
            try {
                mp.start();
            } catch (RuntimeException error) {
                Toast.makeText(getContext(), ResourceIds.universal_call_error_video_file, Toast.LENGTH_SHORT).show();
                unloadUri();
                return;
            }
        }
        this.mpState = PlayerState.STARTED;
        // The bar is shown only after a successful start, since showBar also requires a ready
        // player.
        showBar();
        DataChannelAction.RESUMED_PLAYER.send();
        post(new Runnable() {
            @Override
            public void run() {
                playerCallback.onResumed();
            }
        });
    }

    public ScaleType getScaleType() {
        return this.scaleType;
    }

    @Override
    public Point getPreviewSize() {
        return previewSize;
    }

    @Override
    public void setVisibility(int visibility) {
        // The attached bar mirrors this view's visibility.
        super.setVisibility(visibility);
        if (this.bar != null) {
            this.bar.setVisibility(visibility);
        }
    }

    /*
     * Restore state
     */

    public CallOptions.Attachment saveState() {
        // Returns null when nothing is loaded. The Attachment's kind field carries the position in
        // ms and pending carries the paused flag. Without a ready player they are 0 and false, so
        // a restore plays from the start.
        if (this.uri == null) return null;
        final CallOptions.Attachment state = new CallOptions.Attachment();
        state.uri =  this.uri ;
        if (isMediaPlayerReady(mp)) {
            state.kind = getCurrentPosition();
            state.pending = !isPlaying();
        } else {
            state.kind = 0;
            state.pending = false;
        }
        return state;
    }

    public void resetState() {
        this.restored = false;
        this.restoredSeekTo = 0;
        this.restoredPaused = false;
    }

    /**
     * Null state or null URI is ignored. Otherwise the values are stored before loadUri, so the
     * prepare that loadUri triggers applies them.
     */
    public void restore(final CallOptions.Attachment state) {
        if (state == null) return;
        if (state.uri == null) return;
        this.restored = true;
        this.restoredSeekTo = state.kind;
        this.restoredPaused = state.pending;
        loadUri(state.uri);
    }

    /*
     * Video playback bar
     */

    public void setVideoPlayerBar(final VideoPlayerBar bar) {
        // Expects a non-null bar, which immediately takes this view's visibility and uses the view
        // as its controller.
        this.bar = bar;
        this.bar.setVisibility(getVisibility());
        this.bar.setMediaPlayerController(this);
    }

    /**
     * Off the UI thread it reposts itself, and readiness is checked again when the posted call
     * runs.
     */
    public void showBar() {
        log.debug("showBar()");
        if (this.bar == null) return;
        if (!isMediaPlayerReady(mp)) return;
        if (Looper.getMainLooper() == Looper.myLooper()) {
            this.bar.show();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    showBar();
                }
            });
        }
    }

    @SuppressLint("WrongThread")
    public void hideBar() {
        log.debug("hideBar()");
        if (this.bar == null) return;
        if (Looper.getMainLooper() == Looper.myLooper()) {
            this.bar.hide();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    hideBar();
                }
            });
        }
    }

    /*
     * Media player control
     */

    @Override
    public void seekTo(final int msec) {
        log.debugFormat("seekTo(%d)", msec);
        if (!isMediaPlayerReady(mp)) return;
        mp.seekTo(msec);
    }

    /**
     * Clamps to the clip: at 5000 ms of an 8000 ms clip, +5000 seeks to 8000 and -7000 seeks to 0.
     */
    public void seekToRelative(final int msec) {
        log.debugFormat("seekToRelative(%d)", msec);
        if (!isMediaPlayerReady(mp)) return;
        mp.seekTo(Math.max(0, Math.min(mp.getCurrentPosition() + msec, mp.getDuration())));
    }

    @Override
    public void pause() {
        log.debug("pause()");
        mediaPlayerPause();
    }

    @Override
    public void resume() {
        log.debug("resume()");
        mediaPlayerResume();
    }

    @Override
    public int getCurrentPosition() {
        if (!isMediaPlayerReady(mp)) return 0;
        return mp.getCurrentPosition();
    }

    @Override
    public void startSeek() {
        log.debug("startSeek()");
        post(new Runnable() {
            @Override
            public void run() {
                playerCallback.onSeekStarted();
            }
        });
    }

    @Override
    public int getDuration() {
        if (!isMediaPlayerReady(mp)) return 0;
        return mp.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return isMediaPlayerReady(mp) && mp.isPlaying();
    }

    /*
     * Media player listeners
     */

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            log.debug("onCompletion()");
            pause();
            seekTo(0);
        }
    };

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            log.debug("onPrepared()");
            // Set first so isMediaPlayerReady passes for the seek and resume calls below.
            mpState = PlayerState.PREPARED;
            // Do not start if we are not running anymore
            if (!isStarted || !isRendering) {
                mediaPlayerDestroy();
                return;
            }
            // Resume from previous state if advised so
            if (restored) {
                log.debugFormat("use restored values (seek:%d, paused:%b)",
                    restoredSeekTo,
                    restoredPaused);
                seekTo(restoredSeekTo);
                if (restoredPaused) {
                    // Resuming before pausing takes the player through STARTED, which shows the
                    // bar and sends RESUMED. It then ends paused at the restored position.
                    mediaPlayerResume();
                    mediaPlayerPause();
                } else {
                    mediaPlayerResume();
                }
                return;
            }
            // Simple player start
            mediaPlayerResume();
        }
    };


    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        // Stops the producer as if the call had stopped, which also clears restore values.
        // Returning true marks the error handled, so MediaPlayer does not go on to call the
        // completion listener.
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            log.debug("onError(what:" + what + " extra:" + extra);
            onStop();
            return true;
        }
    };

    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(final MediaPlayer mp, final int what, final int extra) {
            // Returns false, leaving every info event unhandled.
            return false;
        }
    };

    private MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            log.debug("onVideoSizeChanged(width:" + width + " height:" + height);
            // Storing the size unblocks frame capture and changes measurement; the layout is
            // posted because this callback may arrive off the UI thread.
            previewSize = new Point(width, height);
            postRequestLayout();
        }
    };

    /*
     * Load/Unload video file
     */

    public void loadUri(final Uri uri) {
        // A running player is rebuilt for the new URI only if the call has started; otherwise
        // startRendering is tried. A null URI stops the player through restartRendering and then
        // starts nothing.
        log.debugFormat("loadUri(%s)", uri);

        this.uri = uri;

        if (this.isRendering) {
            restartRendering();
        } else {
            startRendering();
        }
    }

    public void unloadUri() {
        log.debug("unloadUri()");
        if (this.uri == null) return;
        this.uri = null;
        // With no running player, clearing the URI is all that is needed.
        if (!this.isRendering) return;
        stopRendering();
    }

    /**
     * Does nothing before onStart or without a running player, so a URI loaded then waits for the
     * next startRendering.
     */
    private void restartRendering() {
        log.debug("restartRendering()");
        if (!isStarted) return;
        if (!isRendering) return;
        stopRendering();
        startRendering();
    }

    /*
     * View callback
     */

    public interface PlayerCallback {
        void onInitialized();
        void onPaused();
        void onResumed();
        void onSeekStarted();
        void onDestroyed();
    }

    public void setOnPlayerCallback(PlayerCallback callback) {
        this.playerCallback = callback;
    }

    /*
     * Frame sending handler
     */

    private static class RenderHandler extends Handler {

        /**
         * A weak reference, so the background thread does not keep a detached view alive; the loop
         * quits when the view is gone.
         */
        private final WeakReference<MyVideoProducerPlayerView> viewRef;
        private final HandlerThread thread;
        private long frameIntervalMs = 30L;
        /**
         * Capture bitmap reused across frames and also read by snapshot(); it is recycled only on
         * MSG_QUIT.
         */
        private Bitmap frame;
        private boolean stopped;

        private RenderHandler(final HandlerThread thread, final MyVideoProducerPlayerView view) {
            super(thread.getLooper());
            this.thread = thread;
            this.viewRef = new WeakReference<>(view);
        }

        /**
         * Queues the first frame immediately; each frame then schedules the next.
         */
        public static RenderHandler start(final MyVideoProducerPlayerView view) {
            HandlerThread thread = new HandlerThread("VideoPlayerHandlerThread");
            thread.start();
            RenderHandler rh = new RenderHandler(thread, view);
            rh.sendEmptyMessage(MSG_SEND_FRAME);
            return rh;
        }

        public void release() {
            // Pending frames are dropped and a single MSG_QUIT is queued, so a second release
            // sends nothing.
            this.removeCallbacksAndMessages(null);
            if (!stopped) {
                sendEmptyMessage(MSG_QUIT);
                stopped = true;
            }
        }

        public void setFrameRate(final Call.CallParameters parameters) {
            // Converts the call's frame rate to a delay: 30 fps gives 33 ms, 25 fps gives 40 ms.
            frameIntervalMs = (long) (1000f / parameters.getFramerate());
        }

        private static final int MSG_SEND_FRAME = 1;
        private static final int MSG_QUIT = 2;

        @Override
        public void handleMessage(Message msg) {
            // Once stopped, frame messages still in the queue are ignored and only the quit is
            // processed.
            if (stopped && msg.what != MSG_QUIT) return;
            switch (msg.what) {

                case MSG_SEND_FRAME: {
                    MyVideoProducerPlayerView view = viewRef.get();
                    if (view == null) {
                        release();
                        return;
                    }
                    final long frameStartMs = SystemClock.elapsedRealtime();
                    boolean frameSent = false;
                    Sink.VideoSink sink = view.sink;
                    Point previewSize = view.previewSize;
                    try {
                        if (view.isRendering && sink != null && previewSize != null) {
                            int viewWidth = view.getWidth();
                            int viewHeight = view.getHeight();
                            final float maxSize = 640.f;
                            // Fits the frame within 640 on the long side and 480 on the short
                            // side, scaling up or down. A 1280x720 view gives min(0.5, 0.667) =
                            // 0.5, a 640x360 frame. A 600x400 view gives min(1.067, 1.2), a
                            // 640x426 frame.
                            final float scale = Math.min(maxSize / Math.max(viewWidth, viewHeight),
                                    (480.f / Math.min(viewWidth, viewHeight)));
                            int frameWidth = (int)(viewWidth * scale);
                            int frameHeight = (int)(viewHeight * scale);
                            // A new bitmap is allocated only when the target size changes or the
                            // old one was recycled. getBitmap(Bitmap) redraws the view content
                            // into the given bitmap at that bitmap's size.
                            if (frame == null || frame.isRecycled() || frame.getWidth() != frameWidth || frame.getHeight() != frameHeight) {
                                frame = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                                frame = view.getBitmap(frame);
                                view.debug.setStreamInfo(frameWidth, frameHeight, true);
                            } else
                                frame = view.getBitmap(frame);
                            frameSent = sink.sendVideoBitmap(frame);
                            // Frame statistics go to the debug overlay, and the parent is
                            // invalidated so the overlay redraws.
                            if (view.debug.isVisible()) {
                                view.debug.recordFrame(frameSent);
                                final ViewGroup parent = (ViewGroup) view.getParent();
                                parent.postInvalidate();
                            }
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage());
                    }
                    // Poll slower while paused; otherwise subtract the time spent on this frame
                    final long frameIntervalMs = view.isPaused ? 200L : this.frameIntervalMs;
                    // After a sent frame the time already spent is subtracted: a 33 ms interval
                    // and a 12 ms frame wait 21 ms, and a 50 ms frame waits 0. An unsent frame
                    // waits the full interval, and a paused video is captured every 200 ms.
                    final long postponeMs = frameSent ? Math.max(0L, frameIntervalMs-(SystemClock.elapsedRealtime() - frameStartMs)) : frameIntervalMs;
                    this.sendEmptyMessageDelayed(MSG_SEND_FRAME, postponeMs);
                    break;
                }

                case MSG_QUIT: {
                    // The bitmap is recycled on the handler thread that wrote it, and the looper
                    // is quit after this last message.
                    if (frame != null) {
                        frame.recycle();
                        frame = null;
                    }
                    thread.quit();
                    viewRef.clear();
                    break;
                }

                default: {
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    }

    public Bitmap snapshot() {
        // Copies the last captured frame; there is no result before the loop has captured one or
        // after it quit.
        if (this.senderHandler == null) return null;
        Bitmap snapshot = this.senderHandler.frame;
        if (snapshot == null || snapshot.isRecycled()) return null;
        final ViewParent viewParent = getParent();
        final Bitmap.Config config = snapshot.getConfig();
        final boolean hasDrawing = viewParent instanceof MyVideoProducerWrapper;
        // The copy is mutable only when the parent is a MyVideoProducerWrapper, since only then is
        // its drawing painted onto it. It is passed to Jni.nConvertBGR2RGB first.
        snapshot = snapshot.copy(config, hasDrawing);
        Jni.nConvertBGR2RGB(snapshot);
        if (hasDrawing) {
            final MyVideoProducerWrapper wrapper = (MyVideoProducerWrapper) viewParent;
            final Canvas canvas = new Canvas(snapshot);
            final Rect rect = new Rect(0, 0, snapshot.getWidth(), snapshot.getHeight());
            wrapper.drawing.draw(canvas, rect);
        }
        return snapshot;
    }

    /**
     * MediaPlayer reports no state of its own, so the class tracks these; STARTED and PAUSED are
     * reached only through mediaPlayerResume and mediaPlayerPause.
     */
    private enum PlayerState {
        IDLE,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED
    }
}

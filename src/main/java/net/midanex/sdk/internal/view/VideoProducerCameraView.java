/*
 * Opens the device camera once the producer is started and the view's SurfaceTexture exists, shows
 * the preview through this TextureView and forwards each preview frame to the bound video sink.
 * Lifecycle calls, surface callbacks, setters and the orientation listener do not touch the camera
 * directly. They post messages to a SenderHandler on its own HandlerThread, which runs the
 * synchronized doStart, doStop, doPause and doResume. Preview frames arrive in onPreviewFrame and
 * go straight to SenderHandler.sendFrame, which reads the view's flags and returns each buffer to
 * the camera. onBind should precede onStart so the camera opens with the call's parameters, and
 * onStop queues STOP before DIE so the camera is released before the thread quits.
 */
package net.midanex.sdk.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Keep;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.WeakHashMap;

import net.midanex.sdk.Call;
import net.midanex.sdk.Sink;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.labels.Preconditions;
import net.midanex.sdk.camera.CameraHelper;
import net.midanex.sdk.camera.IntPair;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.Permission;
import net.midanex.sdk.camera.ScaleType;
import net.midanex.sdk.camera.ViewUtils2;

/**
 * Two callback buffers per Call cycle between the camera and the sink. While paused, the last
 * forwarded buffer is resent on a timer so the sink keeps receiving frames.
 */
@Keep
public class VideoProducerCameraView extends TextureView implements VideoProducer, TextureView.SurfaceTextureListener, Camera.PreviewCallback {

	/**
	 * Shared by all instances; used for the lifecycle trace and errors.
	 */
	private static final Logger log = Logger.getLogger(Logger.Category.VIDEO_PRODUCER);
	/**
	 * Checked in doStart before the camera is opened.
	 */
	private static final Permission[] PERMISSIONS = new Permission[]{Permission.CAMERA};

	// buffers used to transmit frames
	private static final WeakHashMap<Call, Pair<ByteBuffer, ByteBuffer>> buffers = new WeakHashMap<Call, Pair<ByteBuffer, ByteBuffer>>(1);

	// call objects
	private Call call;
	/**
	 * Null until onBind and after onUnbind; sendFrame drops frames while it is null.
	 */
	private Sink.VideoSink sink;

	// call parameters
	private Call.CallParameters parameters = new Call.CallParameters();

	// reference to the system camera
	private Camera camera;

	// preview data
	private Point previewSize;
	/**
	 * Sensor-oriented preview size read from the camera; gives the frame width and height sent to
	 * the sink, and is null outside a capture.
	 */
	private Camera.Size previewSizeRaw;
	/**
	 * Rotation sent with every frame, recomputed on each doStart from the camera source and the
	 * display.
	 */
	private int internalCorrection;

	// we listen for frames and send them using a separated thread
	private SenderHandler senderHandler;

	// handle state changes on the main thread
	private Handler uiHandler;

	// setup parameters
	private ScaleType scaleType = ScaleType.FIT;

	// manage scaling
	private final Matrix matrix = new Matrix();
	/**
	 * Covers the view bounds; left and top stay 0, so only right and bottom are written in
	 * updateScaling.
	 */
	private final RectF src = new RectF();
	/**
	 * Target rectangle computed from the scale type and the display-oriented preview size.
	 */
	private final RectF dst = new RectF();

	// state information
	private String who;
	/**
	 * Set by onStart and onStop on the caller's thread; doStart needs it true before it opens the
	 * camera.
	 */
	private boolean isStarted;
	/**
	 * True from the start of a doStart attempt until doStop or a failure path clears it; stops a
	 * second doStart from opening the camera again.
	 */
	private boolean isCapturing;
	/**
	 * Suspends forwarding of live frames in sendFrame and enables the resend loop in
	 * resendPausedFrame.
	 */
	private boolean isPaused;
	/**
	 * Second precondition of doStart, driven by the TextureView surface callbacks.
	 */
	private boolean isSurfaceAvailable;

	/**
	 * Receives stream size, scene size and per-frame delivery results while enabled.
	 */
	private final StatsOverlay debug = new StatsOverlay();

	// class container for our measure() method
	private final IntPair measureDim = new IntPair();

	// utility class in charge of tracking display rotations that might require a
	// preview restart to change the camera configuration
	private OrientationEventListener orientationEventListener;

	// callback listening for state changes to the UI wrapping this
	// view. This usually maps to paused / resumed UI logic
	private OnCameraCallback cameraCallback;

	/**
	 * Every constructor ends in init(), which does nothing in the layout editor.
	 */
	public VideoProducerCameraView(final Context context) {
		super(context);

		init();
	}

	public VideoProducerCameraView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public VideoProducerCameraView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	/**
	 * Runs on the sender thread. The preview stops but the camera stays open, so resume needs no
	 * reopen and the last frame keeps going out meanwhile.
	 */
	private synchronized void doPause() {
		log.debug("doPause()");

		// Fields are copied to locals because onStop can null senderHandler from another thread
		// while this runs.
		final SenderHandler senderHandler = this.senderHandler;
		final Camera camera = this.camera;
		if (!isCapturing || senderHandler == null || camera == null) {
			return;
		}

		isPaused = true;

		camera.stopPreview();

		// Sends lastFrame at once and schedules SEND_PAUSED_FRAME, which repeats every frame
		// interval until doResume or DIE removes it.
		senderHandler.resendPausedFrame();

		CameraHelper.setFlashTorch(camera, false);

		// The callback belongs to the UI, so it is posted to the handler created in init.
		uiHandler.post(new Runnable() {

			@Override
			public void run() {

				if (cameraCallback != null) {
					cameraCallback.onCameraPause();
				}
			}
		});
	}

	/**
	 * Undoes doPause on the sender thread; it is a no-op unless a capture is open.
	 */
	private synchronized void doResume() {
		log.debug("doResume()");

		final Camera camera = this.camera;
		final SenderHandler senderHandler = this.senderHandler;

		if (!isCapturing || senderHandler == null || camera == null) {
			return;
		}

		isPaused = false;
		// Cancels the pending SEND_PAUSED_FRAME loop. Other queued messages are kept.
		senderHandler.removeMessages(CameraMsg.SEND_PAUSED_FRAME);

		try {
			// Queues the last forwarded buffer again and re-registers this view before the preview
			// restarts.
			camera.addCallbackBuffer(senderHandler.lastFrame);
			camera.setPreviewCallbackWithBuffer(this);
			camera.startPreview();

			// Torch state comes from the stored parameters, because doPause turned the torch off.
			if (parameters.isCameraFlash()) {
				CameraHelper.setFlashTorch(camera, true);
			}

			uiHandler.post(new Runnable() {

				@Override
				public void run() {

					if (cameraCallback != null) {
						cameraCallback.onCameraResume();
					}
				}
			});
		} catch (Exception e) {
			// On failure the camera is released and the capture state is cleared, so a later START
			// can open it again.
			log.errorWithCause("Error while resuming the preview", e);
			isCapturing = false;
			this.camera = null;
			previewSize = null;
			previewSizeRaw = null;
			camera.release();
		}
	}

	/**
	 * Opens the camera only when all three hold: started, surface available and not already
	 * capturing. onStart and onSurfaceTextureAvailable both send START, so whichever event comes
	 * last opens the camera.
	 */
	@SuppressLint("WrongThread")
	private synchronized void doStart() {
		log.debug("doStart()");

		if (!isStarted || !isSurfaceAvailable || isCapturing) {
			return;
		}

		Preconditions.requirePermissions(log, getContext(), VideoProducerCameraView.class.getSimpleName(), PERMISSIONS);

		// Set before the open so a repeated START is rejected; each failure path below resets it.
		isCapturing = true;
		isPaused = false;

		final Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Camera camera = null;

		try {
			// An exception from the open is logged and treated like a null camera.
			camera = CameraHelper.openCamera(parameters, display);
		} catch (RuntimeException e) {
			log.errorWithCause("Unable to init Camera", e);
		}

		if (camera == null) {
			isCapturing = false;
			log.error("Invalid Camera");
			return;
		}

		Camera.Size previewSizeRaw;

		try {
			previewSizeRaw = camera.getParameters().getPreviewSize();
			camera.setPreviewTexture(getSurfaceTexture());

			// Buffers are kept per Call and allocated again when a preview frame no longer fits.
			final int frameSize = previewSizeRaw.width * previewSizeRaw.height
					* ImageFormat.getBitsPerPixel(camera.getParameters().getPreviewFormat()) / 8;
			// A null call is a valid key here, so an unbound view still gets buffers. Example for
			// an NV21 preview at 640x480: 640*480*12/8 = 460800 bytes.
			Pair<ByteBuffer, ByteBuffer> buffs = buffers.get(call);
			if (buffs == null || buffs.first.array().length < frameSize || buffs.second.array().length < frameSize) {
				buffs = Pair.create(
						CameraHelper.allocateFrameBuffer(previewSizeRaw.width, previewSizeRaw.height),
						CameraHelper.allocateFrameBuffer(previewSizeRaw.width, previewSizeRaw.height));
				buffers.put(call, buffs);
			}

			// With two buffers the camera can fill one while the other is being sent.
			camera.addCallbackBuffer(buffs.first.array());
			camera.addCallbackBuffer(buffs.second.array());
			camera.setPreviewCallbackWithBuffer(this);

			camera.startPreview();
		} catch (Exception e) {
			log.errorWithCause("Error while starting the preview", e);
			isCapturing = false;
			camera.release();
			return;
		}

		// Fields are published only after the preview started, so a failure leaves no half-open
		// camera in them.
		this.camera = camera;
		this.previewSizeRaw = previewSizeRaw;

		internalCorrection = CameraHelper.getPreviewRotation(parameters.getCameraSource(), display);
		final int rotation = display.getRotation();

		// Width and height are swapped when the sensor orientation and the display rotation differ
		// by 90 degrees. Example: orientation 90 at ROTATION_0 with raw 640x480 gives o = 90 and
		// no match, so previewSize is (480, 640).
		final int o = parameters.getCameraSource().orientation % 180;
		if (o == 0 && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
				|| o == 90 && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
			this.previewSize = new Point(previewSizeRaw.width, previewSizeRaw.height);
		} else {
			this.previewSize = new Point(previewSizeRaw.height, previewSizeRaw.width);
		}
		debug.setStreamSize(this.previewSize.x, this.previewSize.y, true);

		// This method runs on the sender thread, so scaling and layout are posted to the UI
		// thread.
		uiHandler.post(new Runnable() {
			@Override public void run() {
				updateScaling();
				requestLayout();

				if (cameraCallback != null) {
					cameraCallback.onCameraStart();
				}
			}
		});

		// Rotation tracking runs only while a capture is open; doStop disables it.
		orientationEventListener.enable();
	}

	/**
	 * Closes the capture; a no-op when nothing is capturing, so repeated STOP messages are
	 * harmless.
	 */
	private synchronized void doStop() {
		log.debug("doStop()");

		if (!isCapturing) {
			return;
		}

		orientationEventListener.disable();

		isCapturing = false;
		isCapturing = false;
		isPaused = false;
		previewSize = null;
		previewSizeRaw = null;

		final Camera camera = this.camera;
		if (camera != null) {
			this.camera = null;
			// The frame callback is detached before stopping and releasing, so no frames arrive
			// for a released camera.
			camera.setPreviewCallbackWithBuffer(null);
			camera.stopPreview();
			camera.release();
		}

		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				requestLayout();

				if (cameraCallback != null) {
					cameraCallback.onCameraStop();
				}
			}
		});
	}

	/**
	 * Nothing is created in the layout editor, so uiHandler and orientationEventListener stay null
	 * there.
	 */
	private void init() {

		if (isInEditMode()) {
			return;
		}

		// A Handler with no Looper argument binds to the constructing thread's looper, normally
		// the main thread.
		uiHandler = new Handler();
		who = ViewUtils2.describeViewId(this);

		debug.attach(this);

		setSurfaceTextureListener(this);

		orientationEventListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {

			private final Display defaultDisplay = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			private int lastRotation = defaultDisplay.getRotation();

			@Override
			public void onOrientationChanged(final int orientation) {

				if (orientation == ORIENTATION_UNKNOWN) {
					// nothing to do really
					return;
				}

				final int rotation = defaultDisplay.getRotation();

				// Surface rotations are 0 to 3, so a difference of 2 means a 180-degree flip, for
				// example ROTATION_90 (1) to ROTATION_270 (3). A 90-degree change gives 1 or 3 and
				// is ignored here.
				if (Math.abs(lastRotation - rotation) == 2) {
					// phone rotated 180degrees, for the camera
					// this means we need to change the getPreviewRotation()
					restartOnlyIfAlreadyStarted();
				}

				lastRotation = rotation;
			}
		};
	}

	/**
	 * View.post runs the layout request on the UI thread from any caller.
	 */
	private void postRequestLayout() {

		post(new Runnable() {

			@Override
			public void run() {
				requestLayout();
			}
		});
	}

	/**
	 * STOP_START runs doStop and then doStart, so changes to the source, profile or rotation take
	 * effect. It is a no-op unless a capture is already open.
	 */
	private void restartOnlyIfAlreadyStarted() {

		if (!isStarted || !isCapturing) {
			return;
		}

		SenderHandler senderHandler = VideoProducerCameraView.this.senderHandler;
		if (senderHandler != null) {
			senderHandler.sendEmptyMessage(CameraMsg.STOP_START);
		}
	}

	/**
	 * With no preview the transform scales to zero so nothing is drawn; otherwise the view bounds
	 * are mapped onto the rectangle the scale type gives.
	 */
	private void updateScaling() {

		final Point previewSize = this.previewSize;
		if (previewSize == null) {
			matrix.setScale(0, 0);
			setTransform(matrix);
		} else {
			src.right = getWidth();
			src.bottom = getHeight();

			ViewUtils2.computeScaledRect(scaleType, dst, previewSize.x, previewSize.y, src.right, src.bottom);

			matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
			setTransform(matrix);
		}
	}

	// START SurfaceTextureListener implementation

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int w, int h) {

		if (log.isDebugEnabled()) {
			log.debugFormat("onSurfaceTextureAvailable(%d, %d)", w, h);
		}

		// update internal state
		this.isSurfaceAvailable = true;

		// request to open the camera
		final SenderHandler senderHandler = this.senderHandler;
		// If onStart has not happened yet there is no handler; onStart's own START then opens the
		// camera, since the surface flag is already set.
		if (senderHandler != null) {
			senderHandler.sendEmptyMessage(CameraMsg.START);
		}
	}

	/**
	 * @param surfaceTexture
	 *          the SurfaceTexture that is being destroyed
	 * @return true if we are done with the SurfaceTexture
	 */
	@Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {

		// Returning true lets the TextureView release the SurfaceTexture; the camera is stopped
		// asynchronously through the STOP message.
		log.debug("onSurfaceTextureDestroyed() isStarted:" + isStarted + " isCapturing:" + isCapturing);

		// we are not active or capturing anymore...
		isSurfaceAvailable = false;

		// the camera was/is open, make sure we release it
		final SenderHandler senderHandler = this.senderHandler;
		if (senderHandler != null) {
			senderHandler.sendEmptyMessage(CameraMsg.STOP);
		}

		// signal that we see that we are done with the SurfaceTexture
		return true;
	}

	/**
	 * Only logs; the transform is recomputed in onSizeChanged.
	 */
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surf, int w, int h) {

		if (log.isDebugEnabled()) {
			log.debugFormat("onSurfaceTextureSizeChanged(%d, %d)", w, h);
		}
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	// BEGIN Sender implementation

	@Override
	public void onBind(final Call call, final Sink.VideoSink sink) {

		// The call's parameters replace the local ones but reach an open camera only on the next
		// restart.
		log.debug("onBind()");

		this.call = call;
		this.sink = sink;
		this.parameters = call.getParameters();
		debug.onCallChanged(call);
	}

	/**
	 * The preview size comes first, then the call's video profile, then plain measure specs when
	 * neither exists.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

		final Point previewSize = this.previewSize;
		final Call call = this.call;

		if (previewSize != null) {
			ViewUtils2.applyScaledSize(measureDim, previewSize, widthMeasureSpec, heightMeasureSpec);
		} else if (call != null) {
			ViewUtils2.applyAspectRatio(measureDim, call.getParameters().getVideoProfile(), widthMeasureSpec, heightMeasureSpec);
		} else {
			ViewUtils2.applyMeasuredSize(measureDim, widthMeasureSpec, heightMeasureSpec);
		}

		setMeasuredDimension(measureDim.first, measureDim.second);
	}

	/**
	 * The transform depends on the view size, so it is recomputed on each resize.
	 */
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		debug.setSceneSize(w, h);
		updateScaling();
	}

	/**
	 * Receives data from {@link Camera}.
	 * <p>
	 * This is called when the camera has data available. We queue the updated frames and return the buffer to the camera.
	 */
	@Override
	public void onPreviewFrame(final byte[] videoByteArray, Camera camera) {

		// The frame is handled on the thread that delivers camera callbacks, not through the
		// handler queue.
		SenderHandler senderHandler = VideoProducerCameraView.this.senderHandler;
		if (senderHandler != null && videoByteArray != null) {
			senderHandler.sendFrame(videoByteArray);
		}
	}

	/**
	 * Each start creates a new HandlerThread; onStop's DIE message quits it.
	 */
	@Override
	public void onStart() {

		log.debug("onStart()");

		isStarted = true;

		debug.showFps();

		final HandlerThread thread = new HandlerThread("SenderHandlerThread");
		thread.start();

		this.senderHandler = new SenderHandler(this, thread);
		// Sets the interval the paused-frame loop waits between resends.
		senderHandler.updateFrameInterval(parameters); 
		senderHandler.sendEmptyMessage(CameraMsg.START);
	}

	/**
	 * STOP and DIE are queued in that order, so the camera is released before the looper quits.
	 * Clearing the field turns later pause, resume and restart calls into no-ops.
	 */
	@Override
	public void onStop() {

		log.debug("onStop()");

		isStarted = false;
		isPaused = false;

		debug.hideFps();

		SenderHandler senderHandler = VideoProducerCameraView.this.senderHandler;
		if (senderHandler != null) {
			senderHandler.sendEmptyMessage(CameraMsg.STOP);
			senderHandler.sendEmptyMessage(CameraMsg.DIE);
			this.senderHandler = null;
		}
	}

	/**
	 * Parameters go back to defaults, and the layout is requested again because onMeasure falls
	 * back to plain measurement without a call.
	 */
	@Override
	public void onUnbind() {

		log.debug("onUnbind()");

		parameters = new Call.CallParameters();
		debug.reset();
		call = null;
		sink = null;

		postRequestLayout();
	}

	// END Sender implementation

	// BEGIN public Sender Implementation

	public StatsOverlay getStatsOverlay() {

		return debug;
	}

	public String dump() {

		return CameraHelper.dumpParameters(camera);
	}

	public String getColorEffect() {

		return CameraHelper.getColorEffect(camera);
	}

	public int getFramerate() {

		// Read from the stored parameters, not from the camera.
		return parameters.getFramerate();
	}

	public Point getPreviewSize() {

		return previewSize;
	}

	public VideoModule.VideoProfile getProfile() {

		return parameters.getVideoProfile();
	}

	public ScaleType getScaleType() {

		return scaleType;
	}

	public VideoModule.CameraSource getSource() {

		return parameters.getCameraSource();
	}

	public float getZoom() {

		// Camera-backed getters pass this.camera directly, which is null outside a capture.
		return CameraHelper.getZoomRatio(camera);
	}

	public boolean isAutofocusAvailable() {

		return CameraHelper.supportsContinuousVideoFocus(camera);
	}

	public boolean isAutofocusEnabled() {

		return CameraHelper.isContinuousVideoFocus(camera);
	}

	public boolean isColorEffectAvailable(String effectKey) {

		return CameraHelper.supportsColorEffect(camera, effectKey);
	}

	public boolean isDebugEnabled() {

		return debug.isEnabled();
	}

	public boolean isFlashAvailable() {

		return CameraHelper.supportsTorch(camera);
	}

	public boolean isFlashEnabled() {

		return CameraHelper.isTorchOn(camera);
	}

	public boolean isPaused() {

		return isPaused;
	}

	public boolean isStabilizationAvailable() {

		return CameraHelper.isVideoStabilizationSupported(camera);
	}

	public boolean isStabilizationEnabled() {

		return CameraHelper.isVideoStabilizationEnabled(camera);
	}

	@Override
	public boolean isStarted() {

		return isStarted;
	}

	public boolean isZoomAvailable() {

		return CameraHelper.isZoomSupported(camera);
	}

	/**
	 * Switches to single-shot auto focus and starts one focus pass; the result is ignored and
	 * continuous focus is not restored here.
	 */
	public void onRequestFocus() {

		log.debug("onRequestFocus()");

		final Camera camera = this.camera;
		if (camera == null) {
			return;
		}

		final Camera.Parameters params = camera.getParameters();

		if (CameraHelper.supportsFocusMode(camera, Camera.Parameters.FOCUS_MODE_AUTO)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			camera.setParameters(params);
			camera.autoFocus(new Camera.AutoFocusCallback() {

				@Override
				public void onAutoFocus(boolean success, Camera camera) {
				}
			});
		}
	}

	/**
	 * Queued on the sender thread; does nothing before onStart or after onStop.
	 */
	public void pause() {

		log.debug("pause()");

		SenderHandler senderHandler = VideoProducerCameraView.this.senderHandler;
		if (senderHandler != null) {
			senderHandler.sendEmptyMessage(CameraMsg.PAUSE);
		}
	}

	/**
	 * Zero is stored in the parameters and, while capturing, applied to the camera.
	 */
	public void resetZoom() {

		log.debug("resetZoom()");
		setZoom(0);
	}

	public void resume() {

		log.debug("resume()");

		SenderHandler senderHandler = VideoProducerCameraView.this.senderHandler;
		if (senderHandler != null) {
			senderHandler.sendEmptyMessage(CameraMsg.RESUME);
		}
	}

	public void setAutoFocusEnabled(boolean autoFocusEnabled) {

		if (log.isDebugEnabled()) {
			log.debugFormat("setAutoFocusEnabled(%b)", autoFocusEnabled);
		}

		// Stored in the parameters so it survives restarts; also applied at once to the live
		// camera on the caller's thread.
		parameters.setAutofocus(autoFocusEnabled);
		CameraHelper.setContinuousFocus(camera, autoFocusEnabled);
	}

	public void setColorEffect(String effectKey) {

		if (log.isDebugEnabled()) {
			log.debugFormat("setEffect(%s)", effectKey);
		}

		parameters.setCameraEffect(effectKey);
		CameraHelper.setColorEffect(camera, effectKey);
	}

	public void setDebugEnabled(boolean enabled) {

		if (log.isDebugEnabled()) {
			log.debugFormat("setDebugEnabled(%b) %s", enabled, who);
		}
		debug.setEnabled(enabled);
	}

	public void setFlashEnabled(boolean enabled) {

		if (log.isDebugEnabled()) {
			log.debugFormat("setFlashEnabled(%b)", enabled);
		}

		parameters.setCameraFlash(enabled);
		CameraHelper.setFlashTorch(camera, enabled);
	}

	/**
	 * Example: 15 fps gives a paused-frame interval of (long)(1000/15) = 66 ms.
	 */
	public void setFramerate(int framerate) {

		if (log.isDebugEnabled()) {
			log.debugFormat("setFramerate(%d)", framerate);
		}

		parameters.setFramerate(framerate);
		CameraHelper.setPreviewFps(camera, framerate);

		SenderHandler senderHandler = VideoProducerCameraView.this.senderHandler;
		if (senderHandler != null) {
			senderHandler.updateFrameInterval(parameters);
		}
	}

	public void setOnCameraCallback(OnCameraCallback cameraCallback) {
		this.cameraCallback = cameraCallback;
	}

	/**
	 * A profile change needs a restart to take effect.
	 */
	public void setProfile(VideoModule.VideoProfile profile) {

		if (log.isDebugEnabled()) {
			log.debugFormat("setProfile(%s)", profile);
		}

		parameters.setVideoProfile(profile);
		restartOnlyIfAlreadyStarted();
	}

	public void setScaleType(ScaleType scaleType) {

		if (log.isDebugEnabled()) {
			log.debugFormat("setScaleType(%s)", scaleType);
		}

		this.scaleType = scaleType;
		updateScaling();
	}

	/**
	 * Zoom is reset before the restart, so the stored zoom is 0 when the new source opens.
	 */
	public void setSource(VideoModule.CameraSource cameraSource) {

		log.debugFormat("setSource(%s)", cameraSource);

		parameters.setCameraSource(cameraSource);
		resetZoom();
		restartOnlyIfAlreadyStarted();
	}

	public void setStabilizationEnabled(boolean enabled) {

		if (log.isDebugEnabled()) {
			log.debugFormat("setStabilizationEnabled(%b)", enabled);
		}

		parameters.setStabilization(enabled);
		CameraHelper.setVideoStabilization(camera, enabled);
	}

	/**
	 * The value is always stored, but reaches the camera only while capturing.
	 */
	public void setZoom(float zoom) {

		if (log.isDebugEnabled()) {
			log.debugFormat("setZoom(%f)", zoom);
		}

		parameters.setCameraZoom(zoom);

		if (isCapturing) {
			CameraHelper.setZoom(camera, zoom);
			getZoom();
		}
	}

	// END public Sender Implementation

	/**
	 * Takes frames from the camera and queues them here to send on another thread.
	 */
	private static class SenderHandler extends Handler {

		/**
		 * A weak reference, so the handler thread does not keep a detached view alive; messages
		 * for a collected view are skipped.
		 */
		private final WeakReference<VideoProducerCameraView> viewRef;
		/**
		 * Quit on DIE, which ends this handler's looper.
		 */
		private final HandlerThread thread;

		/**
		 * Most recent buffer passed to the sink; resent while paused and queued again on resume.
		 */
		private byte[] lastFrame;
		/**
		 * Stays 1000 ms until updateFrameInterval is called.
		 */
		private long frameIntervalMs = 1000;

		public SenderHandler(VideoProducerCameraView view, HandlerThread thread) {
			super(thread.getLooper());
			this.viewRef = new WeakReference<VideoProducerCameraView>(view);
			this.thread = thread;
		}

		/**
		 * Forwards a live frame and returns its buffer to the camera, so the two buffers keep
		 * cycling.
		 */
		private void sendFrame(byte[] videoByteArray) {

			SenderHandler sender = this;
			VideoProducerCameraView view = viewRef.get();

			if (view == null) {
				return;
			}

			final Sink.VideoSink sink = view.sink;
			Camera.Size previewSizeRaw = view.previewSizeRaw;

			// Frames arriving while stopped, paused or unbound are not forwarded, but their
			// buffer still goes back to the camera.
			if (!view.isStarted || view.isPaused || sink == null || previewSizeRaw == null) {
				final Camera unusedCamera = view.camera;
				if (unusedCamera != null) {
					unusedCamera.addCallbackBuffer(videoByteArray);
				}
				return;
			}

			// Remembered so doPause can keep sending this frame after the preview stops.
			sender.lastFrame = videoByteArray;

			boolean delivered = sink.sendVideoByteArray(videoByteArray, previewSizeRaw.width, previewSizeRaw.height, 0, view.internalCorrection, 2);

			if (view.debug.isEnabled()) {
				view.debug.onKeyFrame(delivered);
				((ViewGroup)view.getParent()).postInvalidate();
			}

			// The buffer goes back only after the sink call returns, so the camera does not refill
			// it while it is being sent.
			Camera camera = view.camera;
			if (camera != null) {
				camera.addCallbackBuffer(videoByteArray);
			}
		}

		/**
		 * Each run sends lastFrame once and schedules the next run; the loop ends when the pause
		 * flag clears or the message is removed.
		 */
		private void resendPausedFrame() {

			SenderHandler sender = this;
			VideoProducerCameraView view = viewRef.get();

			if (view == null) {
				return;
			}

			final Sink.VideoSink sink = view.sink;
			Camera.Size previewSizeRaw = view.previewSizeRaw;

			if (!view.isStarted || !view.isPaused || sender.lastFrame == null || sink == null || previewSizeRaw == null) {
				return;
			}

			long sendTime = SystemClock.elapsedRealtime();
			boolean delivered = sink.sendVideoByteArray(sender.lastFrame, previewSizeRaw.width, previewSizeRaw.height, 0, view.internalCorrection, 2);

			if (view.debug.isEnabled()) {
				view.debug.onKeyFrame(delivered);
				((ViewGroup)view.getParent()).postInvalidate();
			}

			// Delivery time is subtracted only after a successful send. Example: a 66 ms interval
			// with a 10 ms delivery gives a 56 ms delay, and a failed send waits the full 66 ms;
			// Math.max keeps the delay at 0 or more.
			long delay = frameIntervalMs;
			if (delivered) {
				long deliveryTimeMs = SystemClock.elapsedRealtime() - sendTime;
				delay = Math.max(0L, delay - deliveryTimeMs);
			}

			sender.sendEmptyMessageDelayed(CameraMsg.SEND_PAUSED_FRAME, delay);
		}

		/**
		 * A framerate of 0 gives 1000F/0 = Infinity, which the long cast turns into
		 * Long.MAX_VALUE.
		 */
		public void updateFrameInterval(final Call.CallParameters params) {
			frameIntervalMs = (long)(1000F / params.getFramerate());
		}

		/**
		 * Camera messages need the view and are dropped once it is collected; DIE and
		 * SEND_PAUSED_FRAME do not need it.
		 */
		@Override
		public synchronized void handleMessage(final Message msg) {

			final VideoProducerCameraView view = viewRef.get();

			if (view != null) {
				switch (msg.what) {

					case CameraMsg.START: {
						view.doStart();
						return;
					}

					case CameraMsg.RESUME: {
						view.doResume();
						return;
					}

					// Stop then start in one message, so no other message can run between them.
					case CameraMsg.STOP_START: {
						view.doStop();
						view.doStart();
						return;
					}

					case CameraMsg.PAUSE: {
						view.doPause();
						return;
					}

					case CameraMsg.STOP: {
						view.doStop();
						return;
					}

					default:
						// fall through
				}
			}

			switch (msg.what) {

				// Clears pending messages, including the paused-frame loop, before quitting the
				// looper.
				case CameraMsg.DIE: {
					removeCallbacksAndMessages(null);
					lastFrame = null;
					thread.quit();
					return;
				}

				case CameraMsg.SEND_PAUSED_FRAME: {
					resendPausedFrame();
					return;
				}

				default:
					// fall through
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Message codes for SenderHandler; SEND_PAUSED_FRAME is only scheduled by the handler itself.
	 */
	private static class CameraMsg {

		public static final int START = 1;
		public static final int RESUME = 2;
		public static final int STOP_START = 3;
		public static final int PAUSE = 4;
		public static final int STOP = 5;
		public static final int DIE = 6;
		public static final int SEND_PAUSED_FRAME = 7;
	}

	/**
	 * Every method is called on the thread of uiHandler, after the matching camera state change.
	 */
	@Keep
	public interface OnCameraCallback {
		void onCameraStart();
		void onCameraStop();
		void onCameraPause();
		void onCameraResume();
	}
}

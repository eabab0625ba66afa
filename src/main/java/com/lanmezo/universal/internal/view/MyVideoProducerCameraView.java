/*
 * Turns the device camera into a call's video source: a TextureView that opens the camera, shows
 * its preview and sends each NV21 preview frame to the bound call's video sink, with still
 * pictures, snapshots, OCR uploads and optional live QR or barcode detection on top. Lifecycle
 * calls such as onStart, onStop, pause, resume and the surface events post messages to a
 * SenderHandler on its own HandlerThread, which runs doStart, doStop, doPause, doResume,
 * doSnapshot and doOcr one at a time. Those synchronized methods share the camera, both preview
 * sizes and the isStarted, isCapturing and isPaused flags with the rest of the view. Capture
 * begins only after onStart and an available surface have both occurred, and while paused the
 * handler keeps resending the last frame on a timer. Camera state changes are reported as
 * DataChannelAction messages and, on the UI thread, to an optional CameraCallback.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.lanmezo.universal.Attrs2;
import com.lanmezo.universal.ResourceIds;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.request.CapabilityManager;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.call.SnapshotStorage;
import com.lanmezo.universal.ocr.OcrUploader;
import com.lanmezo.universal.m.CallContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.midanex.sdk.Call;
import net.midanex.sdk.DataChannel;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.Sink;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.VideoModule.CameraSource;
import net.midanex.sdk.VideoModule.VideoProfile;
import net.midanex.sdk.internal.view.VideoProducerCameraView;
import net.midanex.sdk.camera.AppInfo;
import net.midanex.sdk.camera.CameraHelper;
import net.midanex.sdk.camera.IntPair;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.ScaleType;
import net.midanex.sdk.camera.ViewUtils2;

import org.json.JSONObject;

/**
 * Implements VideoProducer so a call can bind it and drive start, stop, pause and resume, and
 * PinchZoomDetector.ScaleCallback so pinch gestures reach setZoom through onScale.
 */
@Keep
public class MyVideoProducerCameraView extends TextureView implements VideoProducer, TextureView.SurfaceTextureListener, Camera.PreviewCallback, PreviewView, PinchZoomDetector.ScaleCallback {
	private static final int MEGA_PIXEL = 1000000;
	/**
	 * Counts preview frames since the last QR analysis; it is static, so all instances share one
	 * counter.
	 */
	private static int frameCount = 0;
	private static final Logger log = Logger.getLogger(Logger.Category.VIDEO_PRODUCER);
	/**
	 * Per-call pair of preview callback buffers, reused when the same call restarts capture; keys
	 * are weak, so an entry can vanish once its Call is no longer strongly referenced.
	 */
	private static final WeakHashMap<Call, Pair<ByteBuffer, ByteBuffer>> buffers = new WeakHashMap<Call, Pair<ByteBuffer, ByteBuffer>>(1);
    /**
     * Static switch set by startLiveQr and cleared by stopLiveQr or shutdownLiveQr; detectQr
     * returns at once while it is false.
     */
    private static boolean isLiveQrActivated = false;
    /**
     * Codes already reported for the current call key, persisted by saveQr and reloaded by loadQr,
     * so each code is reported at most once per call.
     */
    private static Set<String> qrSet = new HashSet<>();
    /**
     * Last code seen but not yet confirmed; detectQr reports a code only when it matches this
     * value on a later analysed frame.
     */
    private static String previousCode = "";

	/**
	 * Rotation in degrees from CameraHelper.getPreviewRotation, set in doStart; passed with each
	 * sent frame and applied to pictures and snapshots when it is 90, 180 or 270.
	 */
	private int internalCorrection;
	private Call call;
	private Sink.VideoSink sink;
	private Camera camera;
	private SenderHandler senderHandler;
	private OrientationEventListener orientationEventListener;
	private String who;
	/**
	 * Preview size as the camera delivers frames, used for frame dimensions; null whenever no
	 * camera is open.
	 */
	private Camera.Size previewSizeRaw;
	/**
	 * Preview size turned to match the display, used by onMeasure and updateScaling; while it is
	 * null updateScaling hides the content.
	 */
	private Point previewSize;
	/**
	 * True while a camera is open, whether its preview runs or is paused; isStarted only records
	 * that onStart was called.
	 */
	private boolean isCapturing;
	private boolean isStarted;
	private boolean isSurfaceAvailable;
	private boolean isPaused;
	/**
	 * Bound to the thread that constructs the view; layout and CameraCallback calls made from the
	 * sender thread are posted through it.
	 */
	private Handler uiHandler;
	private DataChannel dc;
	private CameraCallback cameraCallback;

    private SharedPreferences liveQrPrefs;

	/**
	 * Detached defaults until onBind swaps in the call's own parameters; onUnbind puts a fresh
	 * object back.
	 */
	private Call.CallParameters parameters = new Call.CallParameters();
	private ScaleType scaleType = ScaleType.FIT;
	/**
	 * Reused by updateScaling on every size or scale change instead of allocating.
	 */
	private final Matrix matrix = new Matrix();
	private final RectF src = new RectF();
	private final RectF dst = new RectF();
	final DebugOverlay debug = new DebugOverlay();
	private final IntPair measureDim = new IntPair();

	public MyVideoProducerCameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MyVideoProducerCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyVideoProducerCameraView(Context context) {
		super(context);
		init();
	}

    /**
     * Analyses only one frame in ten: frameCount reaches 10 on the tenth call, is reset, and a
     * detector is built, used once and released. A code not in qrSet is reported only if it equals
     * previousCode: the first sighting of X stores X there, and a later analysed frame showing X
     * again, with no other new code seen between, triggers the toast, the data channel message and
     * saveQr, after which qrSet blocks X. Any exception in the loop ends it silently.
     */
    private void detectQr(Context context, byte[] data, int width, int height) {
        if (!isLiveQrActivated)
            return;

        // Only every 10th frame is analysed
        frameCount++;
        if (frameCount < 10)
            return;

        frameCount = 0;
        BarcodeDetector.Builder builder = new BarcodeDetector.Builder(context);
        builder.setBarcodeFormats(0);
        BarcodeDetector detector = builder.build();
        // When the detector is not operational the frame is dropped unanalysed, and since
        // frameCount is already reset the next try is ten frames later.
        if (!detector.isOperational()) {
            detector.release();
            return;
        }

        Frame.Builder frame = new Frame.Builder();
        // The frame is wrapped as NV21 with the raw preview size that processFrame passes in.
        frame.setImageData( ByteBuffer.wrap(data), width, height, ImageFormat.NV21);
        SparseArray<Barcode> codes = detector.detect(frame.build());
        detector.release();

        try {
            for (int i = 0; i < codes.size(); i++) {
                Barcode code = codes.get(codes.keyAt(i));
                String qrCode = code.rawValue;
                if (!qrSet.contains(qrCode)) {
                    if (previousCode.equals(qrCode)) {
                        // Format 256 is reported as "qr", every other format as "bar".
                        String format = code.format == 256 ? "qr" : "bar";

                        Toast.makeText(context, format + ": " + qrCode, Toast.LENGTH_SHORT).show();

                        JSONObject json = new JSONObject();
                        json.put("type", format);
                        json.put("content", qrCode);
                        DataChannelAction.LIVE_QR_DETECTED.send(json.toString());
                        saveQr(qrCode);
                    } else {
                        previousCode = qrCode;
                    }
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }

	@Override
	public DebugOverlay getDebug() {
		return debug;
	}

    /**
	 * Dump parameters to String
	 *
	 * @return parameters dump
	 */
	public String dump() {
		return CameraHelper.dumpParameters(camera);
	}

    /**
	 * Retrieve the current color effect mode
	 *
	 * @return Returns the current color effect mode.
	 */
	public String getColorEffect() {
		return CameraHelper.getColorEffect(camera);
	}

	/**
	 * The framerate of the video stream
	 *
	 * @see Call.CallParameters#getFramerate()
	 */
	public int getFramerate() {
		return parameters.getFramerate();
	}

	@Override
	public Point getPreviewSize() {
		return previewSize;
	}

	public VideoProfile getProfile() {
		return parameters.getVideoProfile();
	}

	/**
	 * Scales so the longer side equals maxHeight and keeps the aspect ratio: 4000x3000 with 500
	 * gives 500x375, 3000x4000 gives 375x500, and a square goes to 500x500. Smaller images are
	 * scaled up as well.
	 */
	public Bitmap getResizedBitmap(Bitmap image, int maxHeight) {
		int width = image.getWidth();
		int height = image.getHeight();
		float ratio = (float) width / height;
		int newWidth = maxHeight;
		int newHeight = maxHeight;
		if (ratio > 1) { //landscape
			newHeight = (int) (newHeight / ratio);
		} else { //portrait
			newWidth = (int) (newWidth * ratio);
		}
		return Bitmap.createScaledBitmap(image, newWidth, newHeight, true);
	}

	/**
	 * Solves w*h = maxPixels with w/h = ratio, so h = sqrt(maxPixels/ratio): 4000x3000 with
	 * 2,000,000 gives about 1632x1224, just under the limit after truncation.
	 */
	public Bitmap getResizedBitmapFromMaxPixels(Bitmap image, int maxPixels) {
		float ratio = (float) image.getWidth() / image.getHeight();
		double newHeight = Math.sqrt(maxPixels / ratio);
		double newWidth = ratio * newHeight;
		return Bitmap.createScaledBitmap(image, (int) newWidth, (int) newHeight, true);
	}

	public ScaleType getScaleType() {
		return scaleType;
	}

	public CameraSource getSource() {
		return parameters.getCameraSource();
	}

	public float getZoom() {
		return CameraHelper.getZoomRatio(camera);
	}

	public boolean isAutofocusAvailable() {
		return CameraHelper.supportsContinuousVideoFocus(camera);
	}

	public boolean isAutofocusEnabled() {
		return CameraHelper.isContinuousVideoFocus(camera);
	}

	/**
	 * Get if a given color effect is supported
	 *
	 * @param effect The effect to check
	 * @return Return true if ColorEffect is supported, false otherwise
	 */
	public boolean isColorEffectAvailable(String effect) {
		return CameraHelper.supportsColorEffect(camera, effect);
	}

	public boolean isDebugEnabled() {
		return debug.isVisible();
	}

	/**
	 * Availability checker flash light feature
	 *
	 * @return flash light available {@code true}
	 */

	public boolean isFlashAvailable() {
		return CameraHelper.supportsTorch(camera);
	}

    /**
     * Enabled checker flash light feature
     *
     * @return flash light enabled {@code true}
     * @see Call.CallParameters#getFlash()
     */
    public boolean isFlashEnabled() {
        return CameraHelper.isTorchOn(camera);
    }

    /**
     * Enabled checker pause feature
     *
     * @return pause enabled {@code true}
     */
    @Override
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
	 * call must be set before loadQr, which reads call.getKey(). The pinch detector starts from
	 * the call's stored zoom.
	 */
	@Override
	@SuppressLint("WrongThread")
	public void onBind(Call call, Sink.VideoSink sink) {
		log.debug("onBind()");
		this.call = call;
		this.sink = sink;
		this.parameters = call.getParameters();
		this.debug.onCallUpdate(call);
        this.dc = Rtcc.instance().dataChannel();

		scaleDetector.setScale(call.getParameters().getCameraZoom());
        loadQr();
	}

	/**
	 * Sizes from the live preview while capturing, otherwise from the call's video profile and the
	 * portrait resource flag, otherwise from the measure specs alone; measureDim is reused as the
	 * output.
	 */
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (previewSize != null) {
			ViewUtils2.applyScaledSize(measureDim, previewSize, widthMeasureSpec, heightMeasureSpec);
		} else if (call != null) {
			ViewUtils2.applyAspectRatioOrientation(measureDim, call.getParameters().getVideoProfile(), getResources().getBoolean(Attrs2.universal_isPortrait), widthMeasureSpec, heightMeasureSpec);
		} else {
			ViewUtils2.applyMeasuredSize(measureDim, widthMeasureSpec, heightMeasureSpec);
		}
		setMeasuredDimension(measureDim.first, measureDim.second);
	}

	/**
	 * Created in init; its scale changes come back through onScale into setZoom.
	 */
	PinchZoomDetector scaleDetector;

	/**
	 * If auto focus is supported, switches the focus mode to auto and runs one focus pass whose
	 * result is ignored; the mode stays auto, replacing continuous focus set by
	 * setAutoFocusEnabled. Expects an open camera.
	 */
	public void onRequestFocus() {
		Universal.getLog().debug("onRequestFocus ");
		Camera.Parameters params = camera.getParameters();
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
	 * Frames are processed directly instead of being posted, and the buffer goes back to the
	 * camera inside processFrame.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if ((senderHandler != null) && (data != null)) {
			senderHandler.processFrame(data);
		}
	}

	@Override public void onScale(float factor) {
		setZoom(factor);
	}

	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		debug.setScreenSize(w, h);
		updateScaling();
	}

	/**
	 * Builds a fresh HandlerThread and SenderHandler each time. The frame interval is set from the
	 * current parameters before START is queued; START opens the camera only if the surface
	 * already exists, otherwise onSurfaceTextureAvailable sends START later.
	 */
	@Override public void onStart() {
		log.debug("onStart()");
		isStarted = true;
        CapabilityManager.getInstance().presetNoSc();
		debug.showFpsOverlay();
		final HandlerThread ht = new HandlerThread("SenderHandlerThread");
		ht.start();
		SenderHandler ch = new SenderHandler(this, ht);
		senderHandler = ch;
		ch.setFrameRate(parameters);
		ch.sendEmptyMessage(SenderHandler.START);
	}

	/**
	 * STOP is queued before OP_DISPOSE so the camera closes before the thread quits; senderHandler
	 * is cleared at once so later calls post nothing to the disposed handler.
	 */
	@Override public void onStop() {
		log.debug("onStop()");
		isStarted = false;
		isPaused = false;
        CapabilityManager.getInstance().presetNoDupCc();
		debug.hideFpsOverlay();
		if (senderHandler != null) {
			senderHandler.sendEmptyMessage(SenderHandler.STOP);
			senderHandler.sendEmptyMessage(SenderHandler.OP_DISPOSE);
			senderHandler = null;
		}
	}

	/**
	 * Covers the case where onStart came first; doStart ignores this START if onStart has not run.
	 */
	@Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		if (log.isDebugEnabled()) {
			log.debugFormat("onSurfaceTextureAvailable(%d, %d)", width, height);
		}
		isSurfaceAvailable = true;
		if (senderHandler != null) {
			senderHandler.sendEmptyMessage(SenderHandler.START);
		}
	}

	/**
	 * STOP is only queued, so the camera closes later on the sender thread; returning true lets
	 * the TextureView release the SurfaceTexture.
	 */
	@Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		log.debug("onSurfaceTextureDestroyed() isStarted:" + isStarted + " isCapturing:" + isCapturing);
		isSurfaceAvailable = false;
		if (senderHandler != null) {
			senderHandler.sendEmptyMessage(SenderHandler.STOP);
		}
		return true;
	}

	@Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		if (log.isDebugEnabled()) {
			log.debugFormat("onSurfaceTextureSizeChanged(%d, %d)", width, height);
		}
	}

	@Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	/**
	 * Leaves any running camera alone: only the call, sink and data channel are detached, and a
	 * layout pass is posted.
	 */
	@Override public void onUnbind() {
		log.debug("onUnbind()");
		parameters = new Call.CallParameters();
		debug.reset();
		call = null;
		sink = null;
        dc = null;
		postRequestLayout();
	}

	@Override public void pause() {
		log.debug("pause()");
		if (senderHandler != null) {
			senderHandler.sendEmptyMessage(SenderHandler.PAUSE);
		}
	}

	/**
	 * Takes a full picture, rotates it by internalCorrection, caps it at pictureSize megapixels
	 * when pictureSize is positive (2 turns a 4000x3000 result into about 1632x1224), sends a
	 * thumbnail with longer side 500 to the sink, and gives both bitmaps with one random UUID to
	 * frameSink. Each path that delivers nothing calls frameSink.release.
	 */
	public void picture(int pictureSize, final FrameSink frameSink) {
		if (!isCapturing || isPaused || senderHandler == null || camera == null) {
			frameSink.release();
			return;
		}
		if (parameters.getCameraSource() == null) {
			frameSink.release();
			return;
		}
		final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] byteData, Camera camera) {
				// The camera stops its preview after takePicture, so doResume restarts it before
				// decoding.
				doResume();
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inMutable = true;
				Bitmap highResBitmap = BitmapFactory.decodeByteArray(byteData, 0, byteData.length, options);
				Matrix matrix;
				if (highResBitmap != null && (internalCorrection == 90 || internalCorrection == 180 || internalCorrection == 270)) {
					matrix = new Matrix();
					matrix.postRotate(internalCorrection);
					highResBitmap = Bitmap.createBitmap(highResBitmap , 0, 0, highResBitmap.getWidth(), highResBitmap.getHeight(), matrix, true);
				}

				if (highResBitmap == null || highResBitmap.isRecycled()) {
					frameSink.release();
					return;
				}
				int height = highResBitmap.getWidth();
				int width = highResBitmap.getHeight();
				if (height == 0 || width == 0) {
					frameSink.release();
					return;
				}
				if (pictureSize > 0) {
					int bitmapPixels = highResBitmap.getWidth() * highResBitmap.getHeight();
					if (bitmapPixels > pictureSize * MEGA_PIXEL) {
						highResBitmap = getResizedBitmapFromMaxPixels(highResBitmap, pictureSize * MEGA_PIXEL);
					}
				}
				final String uuid = UUID.randomUUID().toString();
				final Bitmap thumbnail = getResizedBitmap(highResBitmap, 500);
				// A missing sink or a refused thumbnail only reports UHD_FAILED; the picture still
				// goes to frameSink.
				if (sink != null) {
					if (!sink.sendThumbnail(thumbnail, uuid)) {
						Universal.getLog().error("Unable to send uhd thumbnail");
						DataChannelAction.UHD_FAILED.send("{\"error\":\"002\"}");
					}
				} else {
					Universal.getLog().error("Unable to send uhd thumbnail to sink");
					DataChannelAction.UHD_FAILED.send("{\"error\":\"002\"}");
				}
				frameSink.deliver(highResBitmap, thumbnail, uuid);
			}
		};
		try {
			camera.takePicture(emptyShutterCallback(), emptyPictureCallback(), pictureCallback);
		} catch (Exception e) {
			Universal.getLog().logThrowable(e);
			frameSink.release();
		}
	}

	/**
	 * externalCorrection travels as arg1 of the OP_OCR message and reaches doOcr unchanged.
	 */
	public void requestOcr(int externalCorrection) {
		log.debug("requestOcr()");
		if (senderHandler != null) {
			senderHandler.sendMessage(senderHandler.obtainMessage(SenderHandler.OP_OCR, externalCorrection, 0));
		}
	}

	public void requestSnapshot() {
		log.debug("snapshot()");
		if (senderHandler != null) {
			senderHandler.sendEmptyMessage(SenderHandler.OP_SNAPSHOT);
		}
	}

	/**
	 * Both the pinch detector and the camera zoom are cleared, and setZoom(0) reports the new
	 * value over the data channel.
	 */
	public void resetZoom() {
		log.debug("resetZoom()");
		scaleDetector.reset();
		setZoom(0);
	}

	@Override
	public void resume() {
		log.debug("resume()");
		if (senderHandler != null) {
			senderHandler.sendEmptyMessage(SenderHandler.RESUME);
		}
	}

	/**
	 * Stores the choice in parameters, which doStart passes to CameraHelper.openCamera, and
	 * applies it to the current camera at once.
	 */
	public void setAutoFocusEnabled(boolean enabled) {
		if (log.isDebugEnabled()) {
			log.debugFormat("setAutoFocusEnabled(%b)", enabled);
		}
		parameters.setAutofocus(enabled);
		CameraHelper.setContinuousFocus(camera, enabled);
	}

	/**
	 * Set the current effect mode
	 *
	 * @param effect new color effect
	 */
	public void setColorEffect(String effect) {
		if (log.isDebugEnabled()) {
			log.debugFormat("setEffect(%s)", effect);
		}
		parameters.setCameraEffect(effect);
		CameraHelper.setColorEffect(camera, effect);
	}


	public void setDebugEnabled(boolean enabled) {
		if (log.isDebugEnabled()) {
			log.debugFormat("setDebugEnabled(%b) %s", enabled, who);
		}
		debug.setVisible(enabled);
	}

	public void setFlashEnabled(boolean enabled) {
		if (log.isDebugEnabled()) {
			log.debugFormat("setFlashEnabled(%b)", enabled);
		}
		parameters.setCameraFlash(enabled);
		CameraHelper.setFlashTorch(camera, enabled);
	}

	/**
	 * The sender's frame interval follows, so the pause loop repeats frames at the new rate.
	 */
	public void setFramerate(int framerate) {
		if (log.isDebugEnabled()) {
			log.debugFormat("setFramerate(%d)", framerate);
		}
		parameters.setFramerate(framerate);
		CameraHelper.setPreviewFps(camera, framerate);
		if (senderHandler != null) {
			senderHandler.setFrameRate(parameters);
		}
	}

	public void setOnCameraCallback(CameraCallback callback) {
		this.cameraCallback = callback;
	}

	/**
	 * The profile takes effect through a restart when capturing, otherwise at the next doStart.
	 */
	public void setProfile(VideoProfile profile) {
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
	 * Announces front or rear over the data channel with the matching capability preset, clears
	 * zoom, then restarts capture so the new source is opened. A null source throws on isFront.
	 */
	public void setSource(CameraSource source) {
		log.debugFormat("setSource(%s)", source);
		parameters.setCameraSource(source);
		if (source.isFront()) {
			DataChannelAction.SETTED_CAMERA_FRONT.send(dc);
			CapabilityManager.getInstance().presetFlashOnly();
		} else {
			DataChannelAction.SETTED_CAMERA_REAR.send(dc);
			CapabilityManager.getInstance().presetNoFl();
		}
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
	 * The requested level is stored first; while capturing it is applied and replaced by the ratio
	 * the camera reports, so the data channel gets the actual zoom. Otherwise the requested level
	 * is sent as is.
	 */
	public void setZoom(float level) {
		if (log.isDebugEnabled()) {
			log.debugFormat("setZoom(%f)", level);
		}
        parameters.setCameraZoom(level);		
		if (isCapturing) {
			CameraHelper.setZoom(camera, level);
			level = getZoom();
		}
		DataChannelAction.ZOOMED_CAMERA.send(dc, ViewUtils.floatPercentToIntPercent(level));
	}

	/**
	 * Builds a bitmap from the last preview frame without taking a picture: the NV21 frame is
	 * JPEG-encoded at quality 100, decoded as mutable so a Canvas can draw on it, rotated by
	 * internalCorrection, and overlaid with the parent wrapper's drawing. Returns null without a
	 * handler, a frame or a preview size.
	 */
	public Bitmap snapshot() {
		if (senderHandler == null) {
			return null;
		}
		byte[] lastFrame = senderHandler.lastFrame;
		Camera.Size size = this.previewSizeRaw;
		if (lastFrame == null || lastFrame.length == 0 || size == null) {
			return null;
		}
		final YuvImage yuv = new YuvImage(lastFrame, ImageFormat.NV21, size.width, size.height, null);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		yuv.compressToJpeg(new Rect(0, 0, size.width, size.height), 100, out);
		final byte[] byteData = out.toByteArray();
		AppInfo.closeQuietly(out);
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		Bitmap bm = BitmapFactory.decodeByteArray(byteData, 0, byteData.length, options);
		Matrix matrix;
		if (internalCorrection == 90 || internalCorrection == 180 || internalCorrection == 270) {
			matrix = new Matrix();
			matrix.postRotate(internalCorrection);
			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		}
		ViewParent parent = this.getParent();
		if (parent instanceof MyVideoProducerWrapper) {
			Canvas canvas = new Canvas(bm);
			((MyVideoProducerWrapper)parent).drawing.draw(canvas, new Rect(0,0, bm.getWidth(), bm.getHeight()));
		}
		return bm;
	}

    /**
     * Changes the static flag, so it affects every instance, and announces the change over the
     * data channel.
     */
    public void startLiveQr() {
        isLiveQrActivated = true;
        DataChannelAction.LIVE_QR_STARTED.send();
    }

    public void stopLiveQr() {
        isLiveQrActivated = false;
        DataChannelAction.LIVE_QR_STOPPED.send();
    }

	/**
	 * Camera parameters are read only to log the picture size; a failure there or while writing
	 * returns null, which doSnapshot treats as no file.
	 */
	private static File saveSnapshot(Context context, CameraSource cs, byte[] byteData, Camera camera) {
		Camera.Parameters p = null;
		try {
			p = camera.getParameters();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		Camera.Size size = p.getPictureSize();
		log.debug("Snapshot PictureSize:" + size.width + "x" + size.height);
		log.debug("Snapshot orientation:" + cs.orientation);
		File file = null;
		try {
			file = SnapshotStorage.writePicture(context, byteData);
			SnapshotStorage.applyOrientation(context, file, cs);
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private Camera.ShutterCallback emptyShutterCallback() {
		return new Camera.ShutterCallback() {
			@Override public void onShutter() {
			}
		};
	}

	private Camera.PictureCallback emptyPictureCallback() {
		return new Camera.PictureCallback() {
			@Override public void onPictureTaken(byte[] data, Camera camera) {
			}
		};
	}

	/**
	 * Does nothing in the layout editor. new Handler() binds to the current thread, so the view
	 * must be constructed on a thread with a Looper.
	 */
	private void init() {
		if (isInEditMode()) {
			return;
		}
		uiHandler = new Handler();
		who = ViewUtils2.describeViewId(this);
		debug.attachView(this);
		scaleDetector = new PinchZoomDetector(getContext(), this);
		setSurfaceTextureListener(this);
		// Private preferences holding the reported code set and the call key it belongs to.
		liveQrPrefs = getContext().getSharedPreferences("lanmezo_live_qr", Context.MODE_PRIVATE);
		// Enabled by doStart and disabled by doStop.
		orientationEventListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
			private final Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			private int lastRotation = display.getRotation();

			@Override public void onOrientationChanged(int orientation) {
				// -1 is the unknown orientation, reported when the device lies close to flat.
				if (orientation == -1) {
					return;
				}
				int rotation = display.getRotation();
				// Display rotations run 0 to 3, so a difference of 2 is a half turn, e.g.
				// ROTATION_90 to ROTATION_270; capture restarts so doStart recomputes
				// internalCorrection and previewSize. Quarter turns are not handled here.
				if (Math.abs(lastRotation - rotation) == 2) {
					restartOnlyIfAlreadyStarted();
				}
				lastRotation = rotation;
			}
		};
	}

    /**
     * If the stored key differs from the call's key, both the set and the preferences are cleared,
     * so codes are kept per call. The stored set is copied because a set returned by getStringSet
     * must not be modified.
     */
    private void loadQr() {
        SharedPreferences prefs = liveQrPrefs;
        if (!prefs.getString("pincode", "").equals(call.getKey())) {
            qrSet.clear();
            prefs.edit().clear().apply();
        }

        Set<String> qrStringList = prefs.getStringSet("values", new HashSet<String>());
        qrSet = new HashSet<>(qrStringList);
    }

	private void postRequestLayout() {
		post(new Runnable() {
			@Override public void run() {
				requestLayout();
			}
		});
	}

	/**
	 * Only a running camera is restarted; otherwise new settings wait for the next doStart.
	 */
	private void restartOnlyIfAlreadyStarted() {
		if (isStarted && isCapturing && (senderHandler != null)) {
			senderHandler.sendEmptyMessage(SenderHandler.RESTART);
		}
	}

    /**
     * Writes the call key next to the set so loadQr keeps the set for this call.
     */
    private void saveQr(String qrCode) {
        qrSet.add(qrCode);
        SharedPreferences.Editor editor = liveQrPrefs.edit();
        editor.putString("pincode", call.getKey());
        editor.putStringSet("values", qrSet);
        editor.apply();
    }

	/**
	 * The view is held weakly, so queued messages do not keep a discarded view alive; once it is
	 * gone only PUMP and OP_DISPOSE still act.
	 */
	private static class SenderHandler extends Handler {
		public static final int PAUSE = 4;
		public static final int OP_DISPOSE = 6;
		public static final int START = 1;
		public static final int RESUME = 2;
		public static final int RESTART = 3;
		public static final int STOP = 5;
		public static final int OP_SNAPSHOT = 8;
		public static final int OP_OCR = 9;
		public static final int PUMP = 7;

		/**
		 * Delay between repeated frames while paused; 1000 ms until setFrameRate runs.
		 */
		private long frameIntervalMs = 1000;
		private final HandlerThread thread;
		private final WeakReference<MyVideoProducerCameraView> viewRef;
		/**
		 * Last frame given to the sink; reused by pumpFrame, snapshot and doResume.
		 */
		private byte[] lastFrame;

		public SenderHandler(MyVideoProducerCameraView view, HandlerThread thread) {
			super(thread.getLooper());
			this.viewRef = new WeakReference<MyVideoProducerCameraView>(view);
			this.thread = thread;
		}

		public void setFrameRate(Call.CallParameters parameters) {
			// 15 fps gives 1000/15 = 66 ms. A framerate of 0 gives infinity, which the cast turns
			// into Long.MAX_VALUE.
			this.frameIntervalMs = (long)((1000F / parameters.getFramerate()));
		}

		/**
		 * Acts only while paused, resending lastFrame because the stopped preview delivers
		 * nothing, then schedules itself again. After a successful send the wait subtracts the
		 * time taken, e.g. 66 - 10 = 56 ms, never below zero; after a failure it waits the full
		 * interval. doResume ends the loop by removing PUMP.
		 */
		private void pumpFrame() {
			MyVideoProducerCameraView view = viewRef.get();
			if (view == null) {
				return;
			}
			Sink.VideoSink sink = view.sink;
			Camera.Size size = view.previewSizeRaw;
			if (!view.isStarted || !view.isPaused || lastFrame == null || sink == null || size == null) {
				return;
			}
			final long start = SystemClock.elapsedRealtime();
			final boolean success = sink.sendVideoByteArray(lastFrame, size.width, size.height, 0, view.internalCorrection, 2);
            if ((view.debug.isVisible())) {
                view.debug.recordFrame(success);
                ((ViewGroup) view.getParent()).postInvalidate();
            }
			final long delta = success ? Math.max(0, frameIntervalMs - (SystemClock.elapsedRealtime() - start)) : frameIntervalMs;
			sendEmptyMessageDelayed(PUMP, delta);
		}

		/**
		 * The frame is analysed for QR codes and sent before its buffer goes back to the camera.
		 * When the frame is skipped, the buffer is still re-queued.
		 */
		private void processFrame(byte[] frame) {
			// Frames are dropped while stopped or paused or without a sink or size; a kept frame
			// becomes lastFrame for pumping and snapshots.
			MyVideoProducerCameraView view = viewRef.get();
			if (view == null) {
				return;
			}
			Sink.VideoSink sink = view.sink;
			Camera.Size size = view.previewSizeRaw;
			if (!view.isStarted || view.isPaused || sink == null || size == null) {
				Camera camera = view.camera;
				if (camera != null) {
					camera.addCallbackBuffer(frame);
				}
				return;
			}
			lastFrame = frame;
            view.detectQr(view.getContext().getApplicationContext(), frame, size.width, size.height);
			final boolean success = sink.sendVideoByteArray(frame, size.width, size.height, 0, view.internalCorrection, 2);
            if ((view.debug.isVisible())) {
                view.debug.recordFrame(success);
                ((ViewGroup) view.getParent()).postInvalidate();
            }
			Camera camera = view.camera;
			if (camera != null) {
				camera.addCallbackBuffer(frame);
			}
		}

		/**
		 * START, RESUME, RESTART, PAUSE, STOP, OP_SNAPSHOT and OP_OCR need a live view and return
		 * after running; anything else, or every message once the view is gone, reaches the
		 * switch.
		 */
		@Override public synchronized void handleMessage(Message msg) {
			MyVideoProducerCameraView view = viewRef.get();
            if (view != null) {
            	int opcode = msg.what;
				if (opcode == START) {
					view.doStart();
					return;
                } else if (opcode == RESUME) {
					view.doResume();
					return;
                } else if (opcode == RESTART) {
					view.doStop();
					view.doStart();
					return;
                } else if (opcode == PAUSE) {
					view.doPause();
					return;
                } else if (opcode == STOP) {
					view.doStop();
					return;
                } else if (opcode == OP_SNAPSHOT) {
					view.doSnapshot(view.getContext().getApplicationContext());
					return;
                } else if (opcode == OP_OCR) {
					view.doOcr(view.getContext().getApplicationContext(), msg.arg1);
					return;
                }
				// Finally, deliberately fall through
            }
            switch (msg.what) {
				case PUMP:
					pumpFrame();
                	break;
				case OP_DISPOSE:
					// Drops pending PUMP and other messages and forgets the last frame before the
					// looper quits.
					removeCallbacksAndMessages(null);
					lastFrame = null;
					thread.quit();
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	@SuppressLint("WrongThread")
	private synchronized void doStart() {
		log.debug("doStart()");
		if (!isStarted || !isSurfaceAvailable || isCapturing) {
			return;
		}
		final CameraSource source = parameters.getCameraSource();
		if (source == null) {
			return;
		}
		isCapturing = true;
		isPaused = false;
		Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Camera camera = null;
		try {
			camera = CameraHelper.openCamera(parameters, display);
		} catch (RuntimeException e) {
			log.errorWithCause("Unable to init Camera", e);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getContext(), ResourceIds.universal_error_camera_unavailable, Toast.LENGTH_LONG).show();
				}
			});
		}
		if (camera == null) {
			isCapturing = false;
			log.error("Invalid Camera");
			return;
		}
		Camera.Size size;
		try {
			Camera.Parameters p = camera.getParameters();
			size = p.getPreviewSize();
			camera.setPreviewTexture(getSurfaceTexture());
			// Buffers are reused on later starts of this call unless the preview size needs
			// larger ones.
			Pair<ByteBuffer, ByteBuffer> buffer = buffers.get(call);
			// Needed bytes are width*height*bitsPerPixel/8: 1280x720 in NV21 at 12 bits needs
			// 1,382,400. Only the first buffer's capacity is checked and both are replaced
			// together. Two buffers let the camera fill one while the other is processed.
			if (buffer == null || buffer.first.capacity() < size.width * size.height * ImageFormat.getBitsPerPixel(p.getPreviewFormat()) / 8) {
				buffer = Pair.create(
						CameraHelper.allocateFrameBuffer(size.width, size.height),
						CameraHelper.allocateFrameBuffer(size.width, size.height)
				);
				buffers.put(call, buffer);
			}
			camera.addCallbackBuffer(buffer.first.array());
			camera.addCallbackBuffer(buffer.second.array());
			camera.setPreviewCallbackWithBuffer(this);
			camera.startPreview();
		} catch (Exception e) {
			log.errorWithCause("Error while starting the preview", e);
			isCapturing = false;
			// Released here because this.camera is not yet assigned.
			camera.release();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getContext(), ResourceIds.universal_error_camera_unavailable, Toast.LENGTH_LONG).show();
				}
			});
			return;
		}
		this.camera = camera;
		this.previewSizeRaw = size;
		this.internalCorrection = CameraHelper.getPreviewRotation(source, display);
		int rotation = display.getRotation();
		// Keeps width and height when the camera's mounting orientation and the display rotation
		// are both even or both odd quarter turns, otherwise swaps them: orientation 90 with
		// ROTATION_0 turns 1280x720 into 720x1280.
		if (source.orientation % 180 == 0 && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
				|| source.orientation % 180 == 90 && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
			previewSize = new Point(size.width, size.height);
		} else {
			previewSize = new Point(size.height, size.width);
		}
		debug.setStreamInfo(previewSize.x, previewSize.y, true);
		DataChannelAction.STARTED_CAMERA.send();
        DataChannelAction flashActionResult = isFlashAvailable() ? DataChannelAction.TORCH_AVAILABLE : DataChannelAction.TORCH_UNAVAILABLE;
        flashActionResult.send();
		if (isFlashEnabled()) {
			DataChannelAction.STARTED_LIGHT.send();
		}
		// Runs after previewSize is set, so onMeasure and updateScaling see the new size.
		uiHandler.post(new Runnable() {
			@Override public void run() {
				updateScaling();
				requestLayout();
				if (cameraCallback != null) {
					cameraCallback.onCameraStart();
				}
			}
		});
		orientationEventListener.enable();
	}

	/**
	 * Does nothing without an open camera. this.camera is cleared before release so other methods
	 * see no camera, and the preview callback is removed before stopPreview so no frames arrive
	 * afterwards.
	 */
	private synchronized void doStop() {
		log.debug("doStop()");
		if (!isCapturing) {
			return;
		}
		orientationEventListener.disable();
		isCapturing = false;
		// Clear state
		isCapturing = false;
		isPaused = false;
		previewSize = null;
		previewSizeRaw = null;
		DataChannelAction.STOPPED_CAMERA.send();
		Camera currentCamera = camera;
		if (currentCamera != null) {
			camera = null;
			currentCamera.setPreviewCallbackWithBuffer(null);
			currentCamera.stopPreview();
			currentCamera.release();
		}
		uiHandler.post(new Runnable() {
			@Override public void run() {
				requestLayout();
				if (cameraCallback != null) {
					cameraCallback.onCameraStop();
				}
			}
		});
	}

	/**
	 * Stops the preview and at once sends lastFrame through pumpFrame, which repeats it while
	 * paused. The torch goes off without touching parameters, so doResume can switch it back on.
	 */
	private synchronized void doPause() {
		log.debug("doPause()");
		final SenderHandler ch = senderHandler;
		if (!isCapturing || ch == null || camera == null) {
			return;
		}
		isPaused = true;
		camera.stopPreview();
		ch.pumpFrame();
		CameraHelper.setFlashTorch(camera, false);
        CapabilityManager.getInstance().presetNoCc();
		final DataChannelAction onPauseAction = DataChannelAction.STARTED_HOLD;
		onPauseAction.send(dc);
		uiHandler.post(new Runnable() {
			@Override public void run() {
				if (cameraCallback != null) {
					cameraCallback.onCameraPause();
				}
			}
		});
	}

	/**
	 * Also runs after each takePicture callback to restart the preview. lastFrame is handed back
	 * as a callback buffer before preview starts. On failure the camera is released and capture
	 * state cleared, so a later START can reopen it.
	 */
	private synchronized void doResume() {
		log.debug("doResume()");
		final Camera camera = this.camera;
		final SenderHandler ch = senderHandler;
		if (!isCapturing || ch == null || camera == null) {
			return;
		}
		isPaused = false;
        CapabilityManager.getInstance().presetAddNoCc();
		// Cancels the pending PUMP loop. Other queued messages are kept.
		ch.removeMessages(SenderHandler.PUMP);
		try {
			camera.addCallbackBuffer(ch.lastFrame);
			camera.setPreviewCallbackWithBuffer(this);
			camera.startPreview();
			if (parameters.isCameraFlash()) {
				CameraHelper.setFlashTorch(this.camera, true);
			}
			final DataChannelAction onResumeAction = DataChannelAction.STOPPED_HOLD;
			onResumeAction.send(dc);
			uiHandler.post(new Runnable() {
				@Override public void run() {
					if (cameraCallback != null) {
						cameraCallback.onCameraResume();
					}
				}
			});
		} catch (Exception e) {
			log.errorWithCause("Error while resuming the preview", e);
			isCapturing = false;
			this.camera = null;
			this.previewSize = null;
			this.previewSizeRaw = null;
			camera.release();
		}
	}

	/**
	 * The file is reported on the UI thread only when saving worked; doResume restarts the preview
	 * either way.
	 */
	private synchronized void doSnapshot(final Context context) {
		log.debug("doSnapshot()");
		if (!isCapturing || isPaused || senderHandler == null || camera == null) {
			return;
		}
		final CameraSource source = parameters.getCameraSource();
		if (source == null) {
			return;
		}
		final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
			@Override public void onPictureTaken(byte[] data, Camera camera) {
				final File file = MyVideoProducerCameraView.saveSnapshot(context, source, data,  camera);
				if (file != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							if (cameraCallback != null) {
								cameraCallback.onSnapshotTaken(file);
							}
						}
					});
				}
				doResume();
			};
		};
		try {
			camera.takePicture(emptyShutterCallback(), emptyPictureCallback(), pictureCallback);
		} catch (Exception e) {
			Universal.getLog().logThrowable(e);
		}
	}
	
	/**
	 * Every path that never reaches the uploader sends OCR_ERROR. The uploader's success maps to
	 * OCR_SUCCESS, failure and error to OCR_ERROR; doResume runs once the picture is handed over,
	 * whatever the upload outcome.
	 */
	private synchronized void doOcr(final Context context, final int externalCorrection) {
		log.debug("doOcr()");
		if (!isCapturing || isPaused || senderHandler == null || camera == null) {
			DataChannelAction.OCR_ERROR.send(dc);
			return;
		}
        CallContext callContext = CallContext.current();
		final CameraSource source = parameters.getCameraSource();
		if ((callContext == null) || (source == null)) {
			DataChannelAction.OCR_ERROR.send(dc);
			return;
		}
		final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
			@Override public void onPictureTaken(byte[] picture, Camera camera) {
				try {
					OcrUploader.OcrCallback ocrCallback = new OcrUploader.OcrCallback() {
						@Override
						public void onSuccess() {
							DataChannelAction.OCR_SUCCESS.send(dc);
						}

						@Override
						public void onFailure() {
							DataChannelAction.OCR_ERROR.send(dc);
						}

						@Override
						public void onError() {
							DataChannelAction.OCR_ERROR.send(dc);
						}
					};
					OcrUploader.uploadForOcr(callContext, picture, source, externalCorrection, ocrCallback);
				} catch (Exception e) {
					DataChannelAction.OCR_ERROR.send(dc);
				}
				doResume();
			};
		};
		try {
			camera.takePicture(emptyShutterCallback(), emptyPictureCallback(), pictureCallback);
		} catch (Exception e) {
			Universal.getLog().logThrowable(e);
			DataChannelAction.OCR_ERROR.send(dc);
		}
	}

	/**
	 * With no preview, a zero scale hides whatever the texture shows. Otherwise the view
	 * rectangle, anchored at 0,0, is mapped onto dst, which ViewUtils2 computes from the scale
	 * type and preview size.
	 */
	private void updateScaling() {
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

	/**
	 * Callbacks arrive through uiHandler; onSnapshotTaken gets the file written by doSnapshot.
	 */
	public interface CameraCallback extends VideoProducerCameraView.OnCameraCallback {
		void onSnapshotTaken(File file);
	}

	/**
	 * Clears the shared flag without any data channel message.
	 */
	public static void shutdownLiveQr() {
		isLiveQrActivated = false;
	}
}

/*
 * Renders incoming video frames as a scaled bitmap inside an Android View that acts as a
 * VideoSink. A caller binds the view to a call and participant, starts it, and then pushes frames
 * through onFrame. Each frame replaces the held bitmap and schedules a redraw. A change in frame
 * dimensions also posts a rescale and relayout to the UI thread. onDraw paints the bitmap into the
 * dst rectangle, which updateScaling computes from the scale type and view size, and draws the
 * StatsOverlay on top; unbinding clears both the bitmap and the rectangle.
 */
package net.midanex.sdk.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import net.midanex.sdk.Participant;
import net.midanex.sdk.VideoSink;
import net.midanex.sdk.camera.IntPair;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.ScaleType;
import net.midanex.sdk.camera.ViewUtils2;

@Keep
public class VideoConsumerView extends View implements VideoSink {

	private static final Logger log = Logger.getLogger(Logger.Category.VIDEO_CONSUMER);

	private final Paint bitmapPaint = new Paint();
	private final RectF dst = new RectF();
	/**
	 * One instance is reused for every post. It recomputes dst before requestLayout so that the
	 * next measure and draw both use the new frame size.
	 */
	private final Runnable requestLayoutRunnable = new Runnable() { @Override public void run() { updateScaling(); requestLayout(); }};
	private final StatsOverlay debug = new StatsOverlay();

	/**
	 * Replaced by onFrame and cleared by onUnbind. updateScaling and onMeasure copy it into a
	 * local first, so the null check and the size reads see the same bitmap.
	 */
	private Bitmap bitmap;
	private String who;
	private ScaleType scaleType = ScaleType.FIT;
	private Call call;
	private Participant participant;
	private boolean isStarted;


	public VideoConsumerView(Context context) {
		super(context);
		this.init();
	}

	public VideoConsumerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public VideoConsumerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.init();
	}


	private void init() {
		// isInEditMode is true in the layout editor preview, where logging ids and the overlay are
		// skipped.
		if (isInEditMode()) return;
		who = ViewUtils2.describeViewId(this);
		bitmapPaint.setAntiAlias(false);
		debug.attach(this);
	}

	private void postRequestLayout() {
		post(requestLayoutRunnable);
	}

	/**
	 * Reached from onSizeChanged, setScaleType and the posted runnable; it reads the current view
	 * width and height.
	 */
	@SuppressLint("WrongThread")
	private void updateScaling() {
		Bitmap bitmap = this.bitmap;
		if (bitmap == null) return;
		// When no bitmap is held, dst keeps its previous value, which onUnbind sets to empty.
		ViewUtils2.computeScaledRect(scaleType, dst, bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight());
	}

	public ScaleType getScaleType() {
		return scaleType;
	}

	public boolean isDebugEnabled() {
		return debug.isEnabled();
	}

	public boolean isFilterBitmap() {
		return bitmapPaint.isFilterBitmap();
	}

	@Override public boolean isStarted() {
		return isStarted;
	}

	/** Binding */

	@Override
	public void onBind(Call call, Participant participant) {
		if (log.isDebugEnabled()) log.debugFormat("onBind(%d) %s", participant.getId(), who);
		this.call = call;
		this.participant = participant;
		this.debug.bind(call, participant);
		// postInvalidate can be called from any thread, unlike invalidate.
		postInvalidate();
	}

	@Override
	public void onUnbind() {
		if (log.isDebugEnabled()) log.debugFormat("onUnbind() %s", who);
		call = null;
		participant = null;
		bitmap = null;
		dst.setEmpty();
		this.debug.reset();
		// With the bitmap gone, the posted relayout makes onMeasure fall back to View's default
		// sizing.
		postRequestLayout();
		postInvalidate();
	}

	/** Accessors */

	@Override
	public Participant participant() {
		return participant;
	}

	/** Drawing */

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.debug.setSceneSize(w, h);
		updateScaling();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		ViewUtils2.drawBitmapToRectF(canvas, bitmap, null, dst, bitmapPaint);
		this.debug.draw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Bitmap bitmap = this.bitmap;
		// Without a frame, the view measures by View's default rules. With a frame, the bitmap's
		// pixel size is the preferred size, resolved against the parent's specs.
		if (bitmap == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		IntPair measured = ViewUtils2.resolveMeasuredSize(widthMeasureSpec, heightMeasureSpec, bitmap.getWidth(), bitmap.getHeight());
		setMeasuredDimension(measured.first, measured.second);
	}

	/** Consumption */

	@Override
	public void onStart() {
		if (log.isDebugEnabled()) log.debugFormat("onStart() %s", who);
		isStarted = true;
		this.debug.showFps();
	}

	@Override
	public void onFrame(Frame frame) {
		this.debug.onFrame();
		Bitmap oldBitmap = this.bitmap;
		Bitmap newBitmap = frame.bitmap;
		int newWidth = newBitmap.getWidth();
		int newHeight = newBitmap.getHeight();
		this.bitmap = newBitmap;
		// For example, a first frame (old is null), or a 640x480 frame followed by a 1280x720 one,
		// triggers rescale and relayout. Repeated same-size frames only redraw.
		if (oldBitmap == null || oldBitmap.getWidth() != newWidth || oldBitmap.getHeight() != newHeight) {
			// frame size changed: rescale and remeasure
			this.debug.setStreamSize(newWidth, newHeight, false);
			postRequestLayout();
			postInvalidate();
		} else {
			postInvalidate();
		}
	}

	@Override
	public void onStop() {
		if (log.isDebugEnabled()) log.debugFormat("onStop() %s", who);
		isStarted = false;
		this.debug.hideFps();
		postInvalidate();
	}

	/** Settings */

	public void setDebugEnabled(boolean debugEnabled) {
		if (log.isDebugEnabled()) log.debugFormat("setDebugEnabled(%b) %s", debugEnabled, who);
		this.debug.setEnabled(debugEnabled);
		// The settings setters call invalidate directly, which Android allows only on the UI
		// thread; the sink callbacks use postInvalidate instead.
		invalidate();
	}

	public void setFilterBitmap(boolean filterBitmap) {
		if (log.isDebugEnabled()) log.debugFormat("setFilterBitmap(%b) %s", filterBitmap, who);
		bitmapPaint.setFilterBitmap(filterBitmap);
		invalidate();
	}

	public void setScaleType(ScaleType scaleType) {
		if (log.isDebugEnabled()) log.debugFormat("setScaleType(%s) %s", scaleType, who);
		this.scaleType = scaleType;
		// No relayout is requested here because the measured size depends only on the bitmap's
		// dimensions, not on the scale type.
		updateScaling();
		invalidate();
	}

}

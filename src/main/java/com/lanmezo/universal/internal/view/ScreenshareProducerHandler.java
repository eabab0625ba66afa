package com.lanmezo.universal.internal.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import net.midanex.sdk.Sink;
import net.midanex.sdk.camera.Logger;

/**
 * Draws the content of a {@link View} into a bitmap and passes it to
 * {@link net.midanex.sdk.Sink.ScreenshareSink#sendBitmap(Bitmap)}. The emitted frames include the
 * current content and background of the view, with the alpha channel disabled.
 */
public class ScreenshareProducerHandler extends Handler {

	private static final Logger log = Logger.getLogger(Logger.Category.SCREEN_SHARE);

	// Frames larger than this many pixels are scaled down
	private static final int MAX_ALLOWED_FRAME_SIZE = 2073600;
	private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

	private final HandlerThread thread;
	private final Sink.ScreenshareSink transport;
	private final WeakReference<View> viewRef;
	private final FrameSender senderHandler;

	private Bitmap frame;
	private Canvas canvas;

	private ProducerListener listener;

	// Messages
	private static final int MSG_RELEASE = 0x0;
	private static final int MSG_CAPTURE_FRAME = 0x1;

	private boolean stopped;

	/**
	 * Runs on the main looper and starts a background thread for sending frames.
	 * Frame capture starts immediately; invoke {@link #stop()} in order to stop the producer
	 * and release system resources.
	 *
	 * @param root
	 * The view whose drawing is captured for transmission.
	 *
	 * @param transport
	 * A callback interface used to deliver bitmap frames. See {@link net.midanex.sdk.Sink.ScreenshareSink#sendBitmap(Bitmap)}.
	 */
	public ScreenshareProducerHandler(View root, Sink.ScreenshareSink transport) {
		super(Looper.getMainLooper());
		this.transport = transport;
		this.viewRef = new WeakReference<>(root);
		this.thread = new HandlerThread("ScreenshareSenderHandlerThread");
		this.thread.start();
		this.senderHandler = new FrameSender(thread.getLooper());

		if (root instanceof WebView) {
			// Accepting 1 frame per second for WebView instances
			senderHandler.setFrameRate(1);
		}

		// Only the first capture is posted here. After that, FrameSender schedules each capture
		// once the previous frame has been sent, so there is at most one frame in flight.
		sendEmptyMessage(MSG_CAPTURE_FRAME);
	}

	/**
	 * Draws the current view content into the frame bitmap and hands it to the sender thread.
	 */
	private void captureFrame() {
		synchronized (this) {
			if (stopped) {
				return;
			}

			Bitmap bitmap = frame;
			Canvas canvas = this.canvas;

			View root = viewRef.get();
			if (root == null) {
				return;
			}

			final boolean isWebView = (root instanceof WebView);
			int width = root.getWidth();
			int height = root.getHeight();
			int size = (width * height);
			boolean scaled = false;
			double factor = 1;

			// A null view posts nothing to the sender, so no next capture gets scheduled from
			// here. A zero-sized view (not laid out yet) is captured again after the frame interval.
			if (width <= 0 || height <= 0) {
				sendEmptyMessageDelayed(MSG_CAPTURE_FRAME, senderHandler.intervalMs);
			}
			if (width > 0 && height > 0) {
				if (size > MAX_ALLOWED_FRAME_SIZE) {
					scaled = true;
					factor = Sink.computeScale(width, height, MAX_ALLOWED_FRAME_SIZE);
					// The compound assignment truncates to int. For example, 2560x1440 is 3686400
					// px, which is above the 1920x1080 limit, so the frame is scaled down by
					// factor.
					width *= factor;
					height *= factor;
				}

				if (canvas == null) {
					canvas = new Canvas();
				}

				// The bitmap is reallocated, and the size listener is called, only when the target
				// size changes.
				if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
					if (bitmap != null) {
						bitmap.recycle();
					}

					if (scaled) {
						if (log.isDebugEnabled()) {
							log.debugFormat("Screenshare exceed allowed size limit! %dx%d (%dpx) is greater than %dpx", root.getWidth(), root.getHeight(), size, MAX_ALLOWED_FRAME_SIZE);
							log.infoFormat("Scaling factor of %f will be applied -> %dx%d", factor, width, height);
						}

						if (listener != null) {
							listener.onScreenshareProducerSize(root.getWidth(), root.getHeight(), width, height);
						}
					} else if (listener != null) {
						listener.onScreenshareProducerSize(width, height);
					}

					bitmap = Bitmap.createBitmap(width, height, BITMAP_CONFIG);
					// This marks the frame as opaque, so the sent frames carry no alpha.
					bitmap.setHasAlpha(false);
					canvas.setBitmap(bitmap);
				}

				if (isWebView) {
					canvas.save();
					// The scroll offset is scaled because this translate is applied before the
					// scale below. This moves the visible scrolled area of the WebView into the
					// bitmap.
					canvas.translate(-root.getScrollX() * (float) factor, -root.getScrollY() * (float) factor);
				}

				if (factor < 1) {
					canvas.save();
					canvas.scale((float) factor, (float) factor);
					root.draw(canvas);
					canvas.restore();
				} else {
					root.draw(canvas);
				}

				if (isWebView) {
					canvas.restore();
				}

				frame = bitmap;
				this.canvas = canvas;
				// The sender queue keeps only the newest bitmap. MSG_CAPTURE_FRAME on FrameSender
				// means "send msg.obj".
				senderHandler.removeMessages(MSG_CAPTURE_FRAME);

				// NOTE: After the listener callbacks (above), handler can be marked as stopped.
				if (!stopped) {
					removeMessages(MSG_CAPTURE_FRAME); // Drop any pending capture request
					senderHandler.sendMessage(senderHandler.obtainMessage(MSG_CAPTURE_FRAME, bitmap));
				}
			}

		}

	}

	/**
	 * Stops frame capturing and releases used resources.
	 */
	public void stop() {
		if (!stopped) {
			stopped = true;
			removeCallbacksAndMessages(null);
			senderHandler.removeCallbacksAndMessages(null);
			// The value 0 is MSG_RELEASE. It is posted after the queue is cleared, so on the
			// sender thread it runs after any send already in progress, then recycles the frame
			// and quits the thread.
			senderHandler.sendEmptyMessage(0);
		}
	}

	public void setListener(ProducerListener listener) {
		this.listener = listener;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_CAPTURE_FRAME:
				// Capture frame (bitmap) that should be sent
				captureFrame();
				break;
			default:
				super.handleMessage(msg);
		}

	}

	public interface ProducerListener {
		void onScreenshareProducerSize(int width, int height);
		void onScreenshareProducerSize(int originalWidth, int originalHeight, int width, int height);
		void onScreenshareProducerSend(boolean success);
	}

	private class FrameSender extends Handler {

		private long intervalMs = 200; // accepting 5 frames per second by default.

		/**
		 * @param looper
		 * The non nullable looper instance.
		 */
		public FrameSender(Looper looper) {
			super(looper);
		}

		/**
		 * Sets the frame rate that handler attempts to achieve.
		 *
		 * @param frameRate
		 * The frame rate (fps) value that can be used to sent the frames. The default value is 5 frames per second.
		 */
		public void setFrameRate(int frameRate) {
			// frameRate must not be 0. Integer division applies, for example 3 fps gives 333 ms.
			this.intervalMs = (1000 / frameRate);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_CAPTURE_FRAME:
					if (stopped) {
						return;
					}

					long startMs = SystemClock.elapsedRealtime();
					Bitmap bitmap = (Bitmap) msg.obj;
					// The bitmap may have been recycled by a resize or by release after it was
					// queued.
					if (bitmap == null || bitmap.isRecycled()) {
						return;
					}

					boolean result = transport.sendBitmap(bitmap);

					if (listener != null) {
						listener.onScreenshareProducerSend(result);
					}

					if (bitmap != frame) {
						// NOTE: Recycling bitmap sent to the sink
						bitmap.recycle();
					}

					if (!stopped) {
						// NOTE: Maintain previous frame rate
						long delay = intervalMs;
						if (result) {
							startMs = (SystemClock.elapsedRealtime() - startMs);
							// Send time counts toward the interval. For example, with 200 ms and a
							// 150 ms send, the next capture comes in 50 ms. A failed send waits
							// the full interval.
							delay = Math.max(0l, intervalMs - startMs);
						}

						ScreenshareProducerHandler.this.sendEmptyMessageDelayed(MSG_CAPTURE_FRAME, delay);
					}

					break;
				case MSG_RELEASE:
					if (frame != null) {
						frame.recycle();
						frame = null;
					}

					if (canvas != null) {
						canvas = null;
					}

					thread.quit();
					viewRef.clear();
					break;
				default:
					super.handleMessage(msg);
			}
		}

	}

}

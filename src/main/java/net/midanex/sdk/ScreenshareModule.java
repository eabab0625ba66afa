package net.midanex.sdk;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.event.call.ScreenshareEvent;
import net.midanex.sdk.labels.Preconditions;

/**
 * A {@code ScreenshareModule} manages the sending and receiving of screenshare
 * for a specific {@link Call}.
 */
public class ScreenshareModule {

	private static final Logger log = Logger
			.getLogger(Logger.Category.SCREEN_SHARE);

	private final Rtcc rtcc;
	private final Call call;

	private final PointerSender pointerSender;
	private final FrameFetcher shareListener;
  
	/**
	 * Both flags change only through compareAndSet in setSending and setReceiving, so each real
	 * change posts exactly one ScreenshareEvent.
	 */
	private final AtomicBoolean sending = new AtomicBoolean(false);
	private final AtomicBoolean receiving = new AtomicBoolean(false);
	
	/**
	 * Producer, consumer and pointer receiver are held weakly, so the module never keeps them
	 * alive. The caller must hold a strong reference, or get() quietly returns null and callbacks
	 * stop.
	 */
	private WeakReference<ScreenshareProducer> producer = new WeakReference<ScreenshareProducer>(
			null);
	private WeakReference<FrameConsumer> consumer = new WeakReference<FrameConsumer>(
			null);
	private WeakReference<PointerReceiver> pointerReceiver = new WeakReference<PointerReceiver>(
			null);

  /**
   * Set once by teardown and never reset. After that, the setters, sendPointer, start, stop and
   * the state toggles all return early.
   */
  private boolean tornDown;
	
	interface PointerSender {
		static final PointerSender DEFAULT = new PointerSender() {
			@Override
			public void sendPointer(final float x, final float y, final int flag) {
				// The native pointer send runs on the call worker executor, not on the caller's
				// thread.
				Call.CallBackend.DEFAULT.executor().execute(new Runnable() {
					@Override
					public void run() {
						Jni.nSendSharePointer(x, y, flag);
					}
				});
			}
		};

		/**
		 * Sends the pointer coordinates and button mask to the remote device.
		 */
		void sendPointer(float x, float y, int flag);
	}

	/**
	 * The sub-resource for screenshare within a {@link Call}.
	 * 
	 * @param rtcc the {@link Rtcc} instance.
	 * @param call the {@link Call} instance.
	 */
	ScreenshareModule(Rtcc rtcc, Call call, PointerSender pointerSender, FrameFetcher listener) {
		this.rtcc = rtcc;
		this.call = call;
		this.pointerSender = pointerSender;
    shareListener = listener;
	}

  private boolean checkActive() {
    if (tornDown) {
      log.info("ScreenshareModule must not be [teardown]");
      return false;
    }
    return true;
  }

	/**
	 * Unhooks the current consumer and stops it.
	 */
	private void detachConsumer() {
		FrameConsumer cur = consumer.get();
		if (cur != null) {
			// A consumer is stopped only if it reports started, but it is always unbound before
			// the reference is cleared.
			if (cur.isStarted()) {
				cur.onStop();
			}
			cur.onUnbind();
			consumer.clear();
		}
	}

	/**
	 * Unhooks the current producer and stops it.
	 */
	private void detachProducer() {
		ScreenshareProducer cur = producer.get();
		if (cur != null) {
			if (cur.isStarted()) {
				cur.onStop();
			}
			cur.onUnbind();
			producer.clear();
		}
	}
	
	/**
	 * @return the {@link FrameConsumer} or {@code null} if unset.
	 * @see FrameConsumer
	 */
	public FrameConsumer getConsumer() {
		return consumer.get();
	}

	/**
	 * Sets the {@link FrameConsumer} to receive the screenshare data.
	 */
	public synchronized void setConsumer(FrameConsumer consumer) {
		if (log.isDebugEnabled()) {
			log.debugFormat("consumer(%s)", String.valueOf(consumer));
		}
    if (!checkActive()) return;

		// Setting the instance already held does nothing, so it is not unbound and rebound.
		// Passing null while none is held also returns here.
		if (this.consumer.get() == consumer) {
			return;
		}

		// The previous consumer is always detached before the new one is bound, so at most one
		// consumer is bound at a time.
		detachConsumer();
		if (consumer == null) {
			return;
		}

		consumer.onBind(call);
		// If a share is already being received, the new consumer is started at once. It is handed
		// the last frame so it has an image before the next one arrives.
		if (receiving.get()) {
			consumer.onStart();
			Frame lastFrame = call.frameFetcher.screenshareCache.lastFrame();
			if (lastFrame != null) {
				consumer.onFrame(lastFrame);
			}
		}
		// The reference is stored only after onBind and any onStart, so getConsumer never returns
		// a consumer that has not been bound yet.
		this.consumer = new WeakReference<FrameConsumer>(consumer);
	}

	/**
	 * Forwards the (x, y) coordinates and buttons received from the remote device
	 * to the current {@link PointerReceiver}, if any.
	 */
  void dispatchPointer(float x, float y, int mask) {
    if (tornDown) {
      return;
    }
    PointerReceiver receiver = pointerReceiver.get();
    if (receiver != null) {
      receiver.onPointer(x, y, mask);
    }
  }

  /**
	 * @return true if this device is currently receiving screenshare from the remote device.
	 */
	public boolean isReceiving() {
		return receiving.get();
	}

	/**
	 * @return true if this device is currently sending screenshare from
	 * this device to the remote device.
	 */
	public boolean isSending() {
		return sending.get();
	}

	/**
	 * <p>Set the receiver of pointer coordinates and buttons from the remote device.
	 * If left unset, pointer coordinates will be ignored.</p>
	 * 
	 * <p>This method takes a {@code WeakReference} to the provided pointerReceiver,
	 * meaning that pointerReceiver will be GC'ed if there is no 'hard reference' to
	 * it in the wild.</p>
	 */
	public void setPointerReceiver(PointerReceiver pointerReceiver) {
		log.debugFormat("pointerReceiver(%s)", String.valueOf(pointerReceiver));
		this.pointerReceiver = new WeakReference<PointerReceiver>(pointerReceiver);
	}

  /**
	 * @return the {@link ScreenshareProducer} or {@code null} if unset.
	 * @see ScreenshareProducer
	 */
	public ScreenshareProducer getProducer() {
		return producer.get();
	}

	/**
	 * <p>Set the producer of this devices screenshare.</p>
	 */
	public synchronized void setProducer(ScreenshareProducer producer) {
		if (log.isDebugEnabled()) {
			log.debugFormat("producer(%s)", String.valueOf(producer));
		}
    if (!checkActive()) return;

    if (this.producer.get() == producer) {
			return;
		}

		detachProducer();
		if (producer == null) {
			return;
		}

		// The producer is bound with the call's sink, through which it pushes images. It is
		// started at once only if this device is already sending.
		producer.onBind(call, call.screenshareSink);
		if (sending.get()) {
			producer.onStart();
		}
		this.producer = new WeakReference<ScreenshareProducer>(producer);
	}

	/**
	 * Releases the current {@link FrameConsumer}: stops it if started and unbinds it.
	 */
	public void releaseConsumer() {
		log.debug("releaseConsumer()");
		detachConsumer();
	}

	/**
	 * Releases the current {@link PointerReceiver}.
	 */
	public void releasePointerReceiver() {
		log.debug("releasePointerReceiver()");
		pointerReceiver.clear();
	}

  /**
	 * Releases the current producer: stops it if started and unbinds it.
	 */
	public void releaseProducer() {
		log.debug("releaseProducer()");
		detachProducer();
	}

	/**
	 * <p>
	 * Send the coordinates and button mask to the remote device.
	 * </p>
	 * 
	 * @param x the percentage in the range [0 -> 1], measured from the horizontal orientation 
	 * 				  of the remote device's screenshare source, of the horizontal axis of the 
	 * 					pointer, or -1. Other values will result in an error.
	 * 
	 * @param y the percentage in the range [0 -> 1], measured from the vertical orientation 
	 * 				  of the remote device's screenshare source, of the vertical axis of the
	 * 					pointer, or -1. Other values will result in an error.
	 * 
	 * @param flag a bit mask of buttons. Values outside of the range [0 -> 15] will result
	 * 					in an error.
	 */
	public void sendPointer(float x, float y, int flag) {
		if (log.isDebugEnabled()) {
			log.debugFormat("sendPointer(x=%f, y=%f, flag=%d)", x, y, flag);
		}
    if (!checkActive()) return;

		if (!Preconditions.requireRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
			return;
		}

		if (!Preconditions.requireCallStatus(log, call, Call.CallStatus.ACTIVE)) {
			return;
		}

		// Accepts -1 or a value in 0..1. For example, 0.5 and -1 pass, while -0.5 and 1.2 are
		// rejected.
		if (x != -1 && (x > 1 || x < 0)) {
			log.error("[x] must be in the range [-1 | 0 -> 1] but was " + x);
			return;
		}

		if (y != -1 && (y > 1 || y < 0)) {
			log.error("[y] must be in the range [-1 | 0 -> 1] but was " + y);
			return;
		}

		// The flag must fit in four button bits, 0..15.
		if (flag > 15 || flag < 0) {
			log.error("[flag] must be in the range [0 -> 15] but was " + flag);
			return;
		}

		pointerSender.sendPointer(x, y, flag);
	}

  /**
   * <p>Requests to start sending this devices screenshare image data to the remote device.</p>
   *
   * @see #setProducer(ScreenshareProducer)
   */
  public void start() {
    log.debug("start()");
    if (!checkActive()) return;

    if (!Preconditions.requireRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
      return;
    }
    if (!Preconditions.requireCallStatus(log, call, Call.CallStatus.ACTIVE)) {
      return;
    }
    // These checks only log. The STARTSHARE command is sent anyway.
    if (receiving.get()) {
      log.info("Call must not be [receiving] screenshare");
    }
    if (sending.get()) {
      log.info("Call is already [sending] screenshare");
    }
    call.backend.sendControl(Call.ControlCommand.STARTSHARE, call.callId);
  }

  /**
	 * <p>Requests to stop sending this devices screenshare image data.</p>
	 */
	public void stop() {
		log.debug("stop()");
    if (!checkActive()) return;

    if (!Preconditions.requireRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
      return;
    }
    if (!Preconditions.requireCallStatus(log, call, Call.CallStatus.ACTIVE)) {
      return;
    }
    if (!sending.get()) {
      log.info("Call must be [sending] screenshare");
    }
    call.backend.sendControl(Call.ControlCommand.STOPSHARE, call.callId);
	}

  void teardown() {
    // The flag is set before detaching, so any setter called afterwards is rejected instead of
    // binding a new producer or consumer.
    tornDown = true;
    detachConsumer();
    detachProducer();
  }

  /**
	 * <p>Sets whether this device is receiving remote screenshare.</p>
	 * 
	 * @param receiving pass {@code true} to enable the receiving of remote screenshare,
	 *                  pass {@code false} to ignore all screenshare received.
	 */
	synchronized void setReceiving(boolean receiving) {
    if (tornDown) return;

    // compareAndSet expects the opposite state. If the module is already in the requested state,
    // nothing changes and no event is posted.
    boolean expectedArgument = !receiving;
		
		if (!this.receiving.compareAndSet(expectedArgument, receiving)) {
			// No toggle occurred.
			return;
		}

		if (receiving) {
			// The frame fetcher is resumed or paused even when no consumer is set.
			shareListener.resumeScreenshare();
		} else {
			shareListener.pauseScreenshare();
			// Tear down the received share traffic when we are no longer receiving.
			call.frameFetcher.screenshareCache.teardown();
		}

		FrameConsumer consumer = this.consumer.get();
		if (consumer != null) {
			if (receiving) {
				consumer.onStart();
			
			} else {
				consumer.onStop();
			}
		}
		// The event carries both flags as read after the change.
		rtcc.bus.post(new ScreenshareEvent(call, sending.get(), this.receiving.get()));
	}

	/**
	 * <p>Sets whether this device is sending its screenshare to the remote device.</p>
	 * 
	 * @param sending pass {@code true} to advertise that this device is sending screenshare,
	 *                pass {@code false} to advertise that this device is not sending screenshare.
	 */
	synchronized void setSending(boolean sending) {
    if (tornDown) return;

    // Same toggle rule as setReceiving. A repeated value leaves the producer untouched and posts
    // no event.
    if (!this.sending.compareAndSet(!sending, sending)) {
			// No toggle occurred.
			return;
		}

		ScreenshareProducer producer = this.producer.get();
		if (producer != null) {
			if (sending) {
				producer.onStart();
			} else {
				producer.onStop();
			}
		}
		rtcc.bus.post(new ScreenshareEvent(call, this.sending.get(), receiving.get()));
	}
	
	/**
	 * <p>Receives the pointer coordinates and button mask sent by the remote user.</p>
	 */
	public interface PointerReceiver {
		/**
		 * @param x the percentage in the range [0 -> 1] of the horizontal axis of the
		 *          pointer, as sent by the remote device, or -1.
		 * 
		 * @param y the percentage in the range [0 -> 1] of the vertical axis of the
		 *          pointer, as sent by the remote device, or -1.
		 * 
		 * @param mask the button mask sent by the remote device.
		 */
		void onPointer(float x, float y, int mask);
	};
	
	/**
	 * <p>Common video resolutions.</p>
	 */
	public enum Resolution {
		/**
		 * 320x240 resolution.
		 */
		QVGA(320, 240),
		/**
		 * 640x480 resolution.
		 */
		VGA(640, 480),
		/**
		 * 1280x720 <b>HD</b> resolution.
		 */
		HD_720(1280, 720),
		/**
		 * 1920x1080 <b>HD</b> resolution.
		 */
		HD_1080(1920, 1080)
		;

		/**
		 * The width and height of the resolution.
		 */
		public final int width, height;

		/**
		 * Create a new resolution object.
		 *
		 * @param width  The width.
		 * @param height The height.
		 */
		Resolution(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

}

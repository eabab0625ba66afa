package net.midanex.sdk;

/**
 * <p>Application code which provides this devices screenshare images to a
 * {@link ScreenshareModule}.</p>
 */
public interface ScreenshareProducer {

  /**
  	 * <p>Called when this producer is set on a {@link ScreenshareModule}.</p>
  	 * 
  	 * <p>You can be called back via {@link #onStart()} at <b>anytime</b> after this
  	 * method is invoked.</p>
  	 * 
  	 * @param call the call to which this producer is bound.
  	 * @param sink the {@link Sink.ScreenshareSink} through which images are sent.
  	 */
  void onBind(Call call, Sink.ScreenshareSink sink);

  /**
   * <p>Called when this device starts sending screenshare.</p>
   */
  void onStart();

  /**
  	 * <p>Called when this device stops sending screenshare.</p>
  	 */
  void onStop();

  /**
  * <p>Called when this screenshare producer is released, replaced by another,
  * or when the {@link ScreenshareModule} is torn down.</p>
  * 
  * <p>At this point it's important that you null out all references to
  * the {@link Call} and {@link ScreenshareModule} instances stored anywhere
  * in your code.</p>
  */
  void onUnbind();

  /**
	 * <p>Returns {@code true} if this producer has been started.</p>
	 */
  boolean isStarted();

}

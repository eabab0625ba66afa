package net.midanex.sdk;

/**
 * This interface represents a source of frames that can be used to feed the internal native
 * engine to send video.
 *
 */
public interface VideoProducer {
    /**
     * This method is invoked as soon as the producer is attached to a {@link VideoModule}.
     *
     * @param call        The call the producer sends video for
     * @param participant The participant of the call the producer is bound to
     */
    void onBind(Call call, Sink.VideoSink participant);

    /**
     * This method is invoked to notify the object that it is not attached anymore.
     */
    void onUnbind();

    /**
     * This method is invoked to notify the object that it can initiate its processing.
     */
    void onStart();

    /**
     * This method is invoked to notify the object that it can stop its processing.
     */
    void onStop();

    /**
     * This method returns whether the producer is started.
     *
     * @return <i>true</i> if started, <i>false</i> otherwise
     */
    boolean isStarted();
}

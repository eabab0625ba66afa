package net.midanex.sdk;

/**
 * The consumer for a video stream.
 *
 * An consumer is configured onto an object owned by a {@link Participant}.
 *
 * @see {@link Participant#getVideoConsumer()}
 */
public interface VideoSink {
    /**
     * This method is invoked as soon as the consumer is attached.
     *
     * @param call        The call helping to identify the participant
     * @param participant The participant attached to the video stream consumed by this surface
     */
    void onBind(Call call, Participant participant);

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
     * This method returns whether the consumer is started.
     */
    boolean isStarted();

    /**
     * This method return the participant to which this consumer is attached.
     *
     * @return The participant object to whom this consumer is attached
     */
    Participant participant();

    /**
     * This method is invoked when a frame is available on the consumer.
     *
     * @param frame The frame
     */
    void onFrame(Frame frame);
}

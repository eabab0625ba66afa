/*
 * Receives call frames; screenshare fetching calls onFrame only while isStarted returns true.
 */
package net.midanex.sdk;

public interface FrameConsumer {

    boolean isStarted();

    void onBind(Call call);

    void onUnbind();

    void onStart();

    void onStop();

    void onFrame(Frame frame);
}

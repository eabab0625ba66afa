package com.lanmezo.uvc;

import java.nio.ByteBuffer;

/**
 * Receives the frames of a previewing {@link Camera}, on the camera's own thread.
 */
public interface FrameCallback {
    /**
     * @param frame One frame of the preview size, in the pixel format the callback was set with.
     *              It is only valid during the call.
     */
    void onFrame(ByteBuffer frame);
}

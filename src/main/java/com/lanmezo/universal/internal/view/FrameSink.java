package com.lanmezo.universal.internal.view;

import android.graphics.Bitmap;

/**
 * Receives bitmap frames for further processing.
 */
public interface FrameSink {

    /**
     * Delivers two bitmaps together with a text value.
     */
    void deliver(Bitmap texture, Bitmap currentFrame, String currentDebugInfo);

    /**
     * Releases allocated resources.
     */
    void release();

}

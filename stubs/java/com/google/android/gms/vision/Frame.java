/*
 * Stand-in for com.google.android.gms.vision.Frame of play-services-vision, which is not served.
 * Only what the app calls: a Builder that takes image data and builds the frame that is handed to
 * BarcodeDetector.detect.
 */
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/**
 * An image to run a detector on.
 */
public class Frame {

    private ByteBuffer imageData;
    private int width;
    private int height;
    private int format;

    private Frame() {
    }

    public static class Builder {

        private final Frame frame = new Frame();

        /**
         * Sets the image data, its size in pixels and its ImageFormat (NV21 from the camera).
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.imageData = data;
            frame.width = width;
            frame.height = height;
            frame.format = format;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}

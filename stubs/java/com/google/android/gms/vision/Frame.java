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

    private Frame() {
    }

    public static class Builder {

        /**
         * Takes the image data, its size in pixels and its ImageFormat (NV21 from the camera). The
         * stand-in's detector reads none of them, so they are not kept.
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            return this;
        }

        public Frame build() {
            return new Frame();
        }
    }
}

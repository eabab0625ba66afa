/*
 * Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector of play-services-vision,
 * which is not served. The barcode engine of Google Play services is not available here, so the
 * detector reports that it is not operational, as the library does when its engine is not
 * downloaded, and detects nothing.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

/**
 * Finds barcodes in a frame.
 */
public class BarcodeDetector {

    private BarcodeDetector() {
    }

    /**
     * False: there is no barcode engine.
     */
    public boolean isOperational() {
        return false;
    }

    /**
     * The barcodes found, keyed by id. Always empty, since the detector is not operational.
     */
    public SparseArray<Barcode> detect(Frame frame) {
        return new SparseArray<>();
    }

    /**
     * Frees the detector. Without an engine it holds nothing to free.
     */
    public void release() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /**
         * Sets the formats to detect, 0 for all. Without an engine the choice has no effect.
         */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}

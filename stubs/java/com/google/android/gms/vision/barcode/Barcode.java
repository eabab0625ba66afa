/*
 * Stand-in for com.google.android.gms.vision.barcode.Barcode of play-services-vision, which is not
 * served. Only the fields the app reads. The stand-in detector never makes one.
 */
package com.google.android.gms.vision.barcode;

/**
 * A barcode found in a frame.
 */
public class Barcode {

    /**
     * The barcode format, e.g. 256 for a QR code.
     */
    public int format;

    /**
     * The barcode value as encoded in the barcode.
     */
    public String rawValue;
}

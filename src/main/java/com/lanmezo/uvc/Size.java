package com.lanmezo.uvc;

/**
 * A frame size, in pixels, that a USB camera offers.
 */
public class Size {
    public final int width;
    public final int height;

    Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

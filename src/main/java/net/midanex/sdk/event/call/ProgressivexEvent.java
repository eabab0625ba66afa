package net.midanex.sdk.event.call;

import android.graphics.Bitmap;

/**
 * This class represents a bitmap progress event.
 */
public final class ProgressivexEvent {
    public    static           int counter = 0;
    /**
     * The progress given to a picture decoded from a complete JPEG snapshot; pictures of the
     * progressive stream carry counter instead.
     */
    public static int SOURCE_SNAPSHOT = 1;

    private Bitmap bitmap;

    private int progress;

    /**
     * Fields are set only here, and no setters exist, so they keep their constructed values.
     */
    public ProgressivexEvent(Bitmap bitmap, int progress) {
        this.bitmap = bitmap;
        this.progress = progress;
    }


    public Bitmap getBitmap() {
        return this.bitmap;
    }


    /**
     * Returned as given; no range is enforced on progress.
     */
    public int getProgress() {
        return this.progress;
    }
}

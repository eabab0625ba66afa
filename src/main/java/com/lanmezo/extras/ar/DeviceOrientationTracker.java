package com.lanmezo.extras.ar;

import android.content.Context;
import android.media.ExifInterface;
import android.view.OrientationEventListener;

/**
 * Follows how the device is held, as the EXIF orientation of a picture the back camera would
 * take: upright portrait is ROTATE_90 (also before the first reading), left side up ROTATE_180,
 * upside down ROTATE_270 and right side up NORMAL. Readings arrive only between start and stop.
 */
class DeviceOrientationTracker {

    /**
     * Indexed by the device rotation in quarter turns clockwise (0, 90, 180, 270 degrees).
     */
    private static final int[] EXIF_ORIENTATIONS = {
        ExifInterface.ORIENTATION_ROTATE_90,
        ExifInterface.ORIENTATION_ROTATE_180,
        ExifInterface.ORIENTATION_ROTATE_270,
        ExifInterface.ORIENTATION_NORMAL
    };

    private final OrientationEventListener listener;
    private volatile int orientation = ExifInterface.ORIENTATION_ROTATE_90;

    DeviceOrientationTracker(final Context context) {
        this.listener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(final int degrees) {
                // Flat on a table there is no reading; the last one is kept.
                if (degrees != ORIENTATION_UNKNOWN) {
                    orientation = EXIF_ORIENTATIONS[((degrees + 45) / 90) % 4];
                }
            }
        };
    }

    void start() {
        listener.enable();
    }

    void stop() {
        listener.disable();
    }

    int getOrientation() {
        return orientation;
    }
}

package net.midanex.sdk;

import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Reads the rotation a JPEG asks for in its EXIF orientation tag.
 */
final class JpegOrientation {

    private JpegOrientation() {
    }

    /**
     * @return 0, 90, 180 or 270 degrees; 0 when the data has no readable orientation
     */
    static int getOrientation(byte[] jpeg) {
        final int orientation;
        try {
            orientation = new ExifInterface(new ByteArrayInputStream(jpeg))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return 0;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}

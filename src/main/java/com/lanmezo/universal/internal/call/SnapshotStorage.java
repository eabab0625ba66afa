package com.lanmezo.universal.internal.call;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.ExifInterface;
import android.view.Display;
import android.view.WindowManager;

import net.midanex.sdk.VideoModule.CameraSource;
import net.midanex.sdk.camera.CameraHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Snapshots taken during a call, as JPEG files under files/universal/snapshots/ (shared through
 * UniversalFileProvider). They live until the call ends and {@link #clear} runs.
 */
public final class SnapshotStorage {

    private static final String DIRECTORY = "universal/snapshots/";
    private static final int JPEG_QUALITY = 95;

    private SnapshotStorage() {
    }

    static File newFile(Context context) throws IOException {
        final File dir = new File(context.getFilesDir(), DIRECTORY);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return new File(dir, UUID.randomUUID().toString() + ".jpg");
    }

    /**
     * Writes a JPEG picture, as the camera delivers it, to a new file.
     */
    public static File writePicture(Context context, byte[] jpeg) throws IOException {
        final File file = newFile(context);
        final OutputStream out = new FileOutputStream(file);
        try {
            out.write(jpeg);
        } finally {
            out.close();
        }
        return file;
    }

    /**
     * Records in the file's EXIF data how the picture must be turned to stand upright, from the
     * camera's mounting and the current display rotation.
     */
    public static void applyOrientation(Context context, File file, CameraSource cameraSource) throws IOException {
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final int degrees = CameraHelper.getPreviewRotation(cameraSource, display);
        final int orientation;
        switch (degrees) {
            case 90:
                orientation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                orientation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                orientation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            default:
                orientation = ExifInterface.ORIENTATION_NORMAL;
                break;
        }
        final ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
    }

    /**
     * Compresses a preview frame (YUV 4:2:0 semi-planar, NV21) of the given size to a new JPEG
     * file. The buffer is read from its start; its position is left unchanged.
     */
    public static File save(Context context, ByteBuffer frame, Point size) throws IOException {
        if (frame == null || size == null) {
            throw new IOException("No frame to save");
        }
        final int length = size.x * size.y * 3 / 2;
        final ByteBuffer source = frame.duplicate();
        source.rewind();
        if (source.remaining() < length) {
            throw new IOException("Frame holds " + source.remaining() + " bytes, " + length + " expected");
        }
        final byte[] nv21 = new byte[length];
        source.get(nv21);

        final File file = newFile(context);
        final OutputStream out = new FileOutputStream(file);
        try {
            final YuvImage image = new YuvImage(nv21, ImageFormat.NV21, size.x, size.y, null);
            if (!image.compressToJpeg(new Rect(0, 0, size.x, size.y), JPEG_QUALITY, out)) {
                throw new IOException("JPEG compression failed");
            }
        } finally {
            out.close();
        }
        return file;
    }

    /**
     * Deletes every snapshot.
     */
    public static void clear(Context context) {
        final File[] files = new File(context.getFilesDir(), DIRECTORY).listFiles();
        if (files == null) return;
        for (File file : files) {
            file.delete();
        }
    }
}

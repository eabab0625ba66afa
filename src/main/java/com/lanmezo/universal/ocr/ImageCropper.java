/*
 * Cuts a centred region of a camera frame that matches a width/height ratio, shrinks it by a
 * padding fraction, and turns it to the preview orientation. cropToAspect reads the preview
 * rotation both for the Matrix and to decide whether to invert the ratio. It then sizes the region
 * and passes it to cropBitmap, which turns that size into a centred crop and applies the Matrix.
 */
package com.lanmezo.universal.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.WindowManager;

import com.lanmezo.universal.Universal;

import net.midanex.sdk.VideoModule;
import net.midanex.sdk.camera.CameraHelper;

final class ImageCropper {

    private static Bitmap cropBitmap(Bitmap source, Rect src, RectF dst, Matrix rotation, boolean allowRotate) {
        int width = src.width();
        int height = src.height();

        // This reduces to dst's size truncated to int, and the offsets below re-centre it, so the
        // crop is placed from its size alone.
        int outHeight = (int)(height * dst.height() / height);
        int outWidth = (int)(width * dst.width() / width);
        int leftOffset = (int)((width - outWidth) / 2f);
        int topOffset = (int)((height - outHeight) / 2f);

        // createBitmap applies the rotation to the cut region, so at 90 or 270 degrees the result
        // has its width and height swapped.
        return Bitmap.createBitmap(source, leftOffset, topOffset, outWidth, outHeight, rotation, true);
    }

    /**
     * Crops source Bitmap to dstRatio.
     *
     * @param cameraSource used to find the preview rotation
     * @param source bitmap to crop
     * @param dstRatio  width/height e.g. 640 / 480
     * @param padding fraction of the crop's width and height inset on each side
     */
    static Bitmap cropToAspect(VideoModule.CameraSource cameraSource, Bitmap source, float dstRatio, float padding) {
        Matrix m = rotationMatrix(Universal.getAppContext(), cameraSource);

        int width = source.getWidth();
        int height = source.getHeight();

        WindowManager p = (WindowManager)Universal.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        int rotation = CameraHelper.getPreviewRotation(cameraSource, p.getDefaultDisplay());
        boolean allowRotate = (rotation == 90 || rotation == 270);

        Rect src = new Rect(0, 0, width, height);
        if (allowRotate) {
            src = new Rect(0, 0, src.height(), src.width());
        }
        // The crop is sized in unrotated pixels, so the ratio is inverted: 4/3 becomes 0.75, and a
        // 640x480 frame yields a 360x480 region that becomes 480x360 once rotated.
        if (allowRotate) dstRatio = 1 / dstRatio;


        RectF dst = new RectF();

        // Picks the largest box of this ratio inside the frame. For example, 640x480 at 4/3 gives
        // 640/1.333=480, which is not above 480, so the else branch keeps 640x480.
        if (width / dstRatio > height) {
            dst.set(0F, 0F, dstRatio * height, height);
        } else {
            dst.set(0F, 0F, width, width / dstRatio);
        }

        if (allowRotate) {
            src = new Rect(0, 0, src.height(), src.width());
        }

        // A padding of 0.05 on 640x480 removes 32 and 24 pixels from each side, leaving 576x432.
        dst.inset(dst.width() * padding, dst.height() * padding);
        dst.offsetTo((width - dst.width()) / 2, (height - dst.height()) / 2);

        return cropBitmap(source, src, dst, m, allowRotate);
    }

    private static Matrix rotationMatrix(Context context, VideoModule.CameraSource cameraSource) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = CameraHelper.getPreviewRotation(cameraSource, windowManager.getDefaultDisplay());

        Universal.getLog().debug("findRotationMatrix: " + rotation);

        Matrix mMatrix = new Matrix();
        // Any other rotation, including 0, leaves the identity matrix.
        switch (rotation) {
            case 90:
                mMatrix.preRotate(90.F);
                break;
            case 180:
                mMatrix.preRotate(180.F);
                break;
            case 270:
                mMatrix.preRotate(270.F);
                break;
        }
        return mMatrix;
    }
}

package net.midanex.sdk.camera;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import net.midanex.sdk.VideoModule;

public class ViewUtils2
{
    /**
     * Calculates a centered rectangle that scales a content rect to match a view,
     * resulting in a bitmap that is either shrunken to fit the content, stretched to cover the screen,
     * or stretched on one axis such that content fills the screen.
     * @param type Scaling type to use
     * @param resultRect On output, contains the view-relative bounds of the scaled content. May have negative coordinates!
     * @param contentWidth The raw image content width
     * @param contentHeight The raw image content height
     * @param targetWidth The view width
     * @param targetHeight The view height
     * @return The scale factor from content to display.
     */
    public static float computeScaledRect(ScaleType type, RectF resultRect,
                                         float contentWidth, float contentHeight,
                                         float targetWidth, float targetHeight)
    {
        // A zero size would divide by zero below, so the rect is emptied and 0 is returned.
        if (contentWidth == 0 || contentHeight == 0 || targetWidth == 0 || targetHeight == 0) {
            resultRect.setEmpty();
            return 0;
        }

        float scaleFactor = 1;
        switch (type) {
            case FIT:
            case CROP: {
                float scaleX = targetWidth / contentWidth;
                float scaleY = targetHeight / contentHeight;
                // Content 640x480 in a 1080x1920 view gives scaleX 1.6875 and scaleY 4. FIT uses
                // 1.6875, giving a 1080x810 rect at top 555. CROP uses 4, giving 2560x1920 at left
                // -740.
                scaleFactor = type == ScaleType.FIT ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
                float adjWidth = contentWidth * scaleFactor;
                float adjHeight = contentHeight * scaleFactor;
                resultRect.left = Math.round((targetWidth - adjWidth) * 0.5);
                resultRect.top = Math.round((targetHeight - adjHeight) * 0.5);
                resultRect.right = Math.round((targetWidth + adjWidth) * 0.5);
                resultRect.bottom = Math.round((targetHeight + adjHeight) * 0.5);
                break;
            }
            case FILL: {
                // Each axis is stretched separately, so the returned factor stays at its initial
                // 1.
                resultRect.left = 0;
                resultRect.top = 0;
                resultRect.right = targetWidth;
                resultRect.bottom = targetHeight;
                break;
            }
            default:
                return 0;
        }
        return scaleFactor;
    }

    /**
     * Resolves the real measured width/height of a view that is destined to show a bitmap, given
     * the view's measured spec and the size of the bitmap.
     *
     * For edge cases:
     * If both modes are exact, the measured spec size is returned.
     * If both modes are at-most, the area is scaled to fit the allowed margins.
     * If neither mode is exact and not both are at-most, the effective bitmap size is returned.
     *
     * @param widthSpec The view horizontal measured spec
     * @param heightSpec The view vertical measured spec
     * @param effectiveWidth The width of the bitmap
     * @param effectiveHeight The height of the bitmap
     * @return The measured width/height of the view
     */
    public static IntPair resolveMeasuredSize(int widthSpec, int heightSpec, float effectiveWidth, float effectiveHeight)
    {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int maxWidth = View.MeasureSpec.getSize(widthSpec);
        int widthTarget = 0;
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int maxHeight = View.MeasureSpec.getSize(heightSpec);
        int heightTarget = 0;

        if (widthMode == View.MeasureSpec.EXACTLY && heightMode == View.MeasureSpec.EXACTLY) {
            widthTarget = maxWidth;
            heightTarget = maxHeight;
        } else if (widthMode == View.MeasureSpec.EXACTLY) {
            widthTarget = maxWidth;
            // Height follows the bitmap aspect. For an exact width of 720 and a 640x480 bitmap
            // this gives 540. An AT_MOST cap of 500 then yields 500, and the aspect is no longer
            // kept.
            heightTarget = Math.round(widthTarget * effectiveHeight / effectiveWidth);
            if (heightMode == View.MeasureSpec.AT_MOST) {
                heightTarget = Math.min(maxHeight, heightTarget);
            }
        } else if (heightMode == View.MeasureSpec.EXACTLY) {
            heightTarget = maxHeight;
            widthTarget = Math.round(heightTarget * effectiveWidth / effectiveHeight);
            if (widthMode == View.MeasureSpec.AT_MOST) {
                widthTarget = Math.min(maxWidth, widthTarget);
            }
        } else if (widthMode == View.MeasureSpec.AT_MOST && heightMode == View.MeasureSpec.AT_MOST) {
            float vw = maxWidth;
            float vh = maxHeight;
            // Scales up or down to the larger size that fits both limits. With 1000x1000 limits
            // and 640x480, the scale is 1.5625, giving 1000x750.
            float scale = Math.min(vw / effectiveWidth, vh / effectiveHeight);
            widthTarget = Math.round(effectiveWidth * scale);
            heightTarget = Math.round(effectiveHeight * scale);
        } else {
            // Reached when either mode is UNSPECIFIED and neither is EXACTLY. Fractions are
            // truncated.
            widthTarget = (int)effectiveWidth;
            heightTarget = (int)effectiveHeight;
        }
        return new IntPair(widthTarget, heightTarget);
    }

    /**
     * Applies the resolved scaled size of a bitmap given the measured specs to a size value.
     */
    public static void applyScaledSize(IntPair valueToScale, Point size, int widthSpec, int heightSpec)
    {
        int w = View.MeasureSpec.getSize(widthSpec);
        int h = View.MeasureSpec.getSize(heightSpec);
        int width = size.x;
        int height = size.y;
        float adjust = Math.min((float)w / (float)width, (float)h / (float)height);
        int scaledWidth = Math.round((float)width * adjust);
        int scaledHeight = Math.round((float)height * adjust);
        valueToScale.set(scaledWidth, scaledHeight);
    }

    public static void applyMeasuredSize(IntPair valueToScale, int widthSpec, int heightSpec)
    {
        int w = View.MeasureSpec.getSize(widthSpec);
        int h = View.MeasureSpec.getSize(heightSpec);
        valueToScale.set(w, h);
    }

    public static void applyAspectRatio(IntPair valueToScale, VideoModule.VideoProfile profile, int widthSpec, int heightSpec) {
        int w = View.MeasureSpec.getSize(widthSpec);
        int h = View.MeasureSpec.getSize(heightSpec);
        // The view is treated as portrait only when it is strictly taller than wide. A square view
        // counts as landscape.
        boolean isPortrait = w < h;
        ViewUtils2.applyAspectRatioOrientation(valueToScale, profile, isPortrait, widthSpec, heightSpec);
    }

    public static void applyAspectRatioOrientation(IntPair valueToScale, VideoModule.VideoProfile profile, boolean isPortrait, int widthSpec, int heightSpec) {
        int w = View.MeasureSpec.getSize(widthSpec);
        int h = View.MeasureSpec.getSize(heightSpec);

        // In portrait the profile's width and height are swapped. A 640x480 profile in a 1080x1920
        // view becomes 480x640, and a factor of 2.25 gives 1080x1440.
        int width = isPortrait ? profile.height : profile.width;
        int height = isPortrait ? profile.width : profile.height;
        float adjust = Math.min((float)w / (float)width, (float)h / (float)height);
        int scaledWidth = Math.round((float)width * adjust);
        int scaledHeight = Math.round((float)height * adjust);
        valueToScale.set(scaledWidth, scaledHeight);
    }

    public static boolean drawBitmapSafely(Canvas canvas, Bitmap bitmap, Rect src, Rect dst, Paint paint)
    {
        // Drawing a recycled bitmap throws, so it is refused here, and false is returned instead.
        if (canvas != null && bitmap != null && !bitmap.isRecycled()) {
            try {
                canvas.drawBitmap(bitmap, src, dst, paint);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean drawBitmapToRectF(Canvas canvas, Bitmap bitmap, Rect src, RectF dst, Paint paint)
    {
        if (canvas != null && bitmap != null && !bitmap.isRecycled()) {
            try {
                canvas.drawBitmap(bitmap, src, dst, paint);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Whether the view is shown and the raw screen point lies inside its on-screen bounds.
     * @param rect Scratch rect, set to the view's on-screen bounds
     * @param location Scratch array of two, set to the view's on-screen position
     */
    public static boolean isPointOnScreen(View view, int rawX, int rawY, Rect rect, int[] location)
    {
        if (!view.isShown()) {
            return false;
        }
        view.getLocationOnScreen(location);
        rect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        return rect.contains(rawX, rawY);
    }

    public static String describeViewId(View view)
    {
        int id = view.getId();
        StringBuilder builder = new StringBuilder();
        if (id != View.NO_ID) {
            Resources resources = view.getResources();

            try {
                String pkgname;
                // The top byte of a resource id selects its package: 0x7f for the app and 0x01 for
                // the framework. These two skip the package-name lookup and use short labels.
                switch (id & 0xff000000) {
                    case 0x7f000000:
                        pkgname = "app";
                        break;
                    case 0x1000000:
                        pkgname = "android";
                        break;
                    default:
                        pkgname = resources.getResourcePackageName(id);
                        break;
                }
                String typename = resources.getResourceTypeName(id);
                String entryName = resources.getResourceEntryName(id);
                // Produces text such as "app:id/name".
                builder.append(pkgname).append(":").append(typename).append("/").append(entryName);
            } catch (Resources.NotFoundException ignored) {
                // falls back to the class name below
            }
        }
        // Views with no id, or with an id that resources cannot resolve, are described as class
        // name@hash in hex.
        if (builder.length() == 0) {
            builder.append(view.getClass().getName()).append("@").append(Integer.toHexString(view.hashCode()));
        }
        return builder.toString();
    }
}

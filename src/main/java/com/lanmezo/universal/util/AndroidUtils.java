package com.lanmezo.universal.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.CycleInterpolator;
import android.view.inputmethod.InputMethodManager;

import com.lanmezo.universal.R;

import java.io.File;

/**
 * Platform helpers: icons, orientation, overlays, screen, keyboard, bitmaps and animations.
 */
public final class AndroidUtils {

    private AndroidUtils() {
    }

    /**
     * The app's icon, or the Universal icon when the app declares none.
     */
    public static int getUniversalIcon(Context context) {
        int icon = context.getApplicationInfo().icon;
        return icon != 0 ? icon : R.drawable.universal_icon;
    }

    /**
     * The app's launcher icon drawn into a bitmap, e.g. for a notification's large icon.
     */
    public static Bitmap getAppIconBitmap(Context context) {
        Drawable drawable = context.getApplicationInfo().loadIcon(context.getPackageManager());
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * @param orientation One of the {@code ActivityInfo.SCREEN_ORIENTATION_*} values.
     */
    public static void setOrientation(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    /**
     * Keeps the current orientation until {@link #setOrientation} releases it.
     */
    public static void lockOrientation(Activity activity) {
        setOrientation(activity, android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * True when the view was created in the activity (its context unwraps to it).
     */
    public static boolean isViewInActivity(View view, Activity activity) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context == activity) {
                return true;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return false;
    }

    /**
     * Below API 23 the permission is granted at install.
     */
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * The full size of the default display, system bars included.
     */
    public static Point getScreenSize(WindowManager windowManager) {
        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static float dpToPx(float dp, Resources resources) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return false;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();
    }

    /**
     * A rotation then jumps to the new orientation instead of animating.
     */
    public static void disableRotationAnimation(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
            window.setAttributes(params);
        }
    }

    /**
     * Decodes the image file subsampled by a power of two, so that it stays at least the requested
     * size; null if it can't be decoded.
     */
    public static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * A horizontal shake of the view, 8dp each way, repeated the given number of cycles.
     */
    public static Animator createShakeAnimator(View view, float cycles) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, dpToPx(8f, view.getResources()));
        animator.setInterpolator(new CycleInterpolator(cycles));
        animator.setDuration(500L);
        return animator;
    }
}

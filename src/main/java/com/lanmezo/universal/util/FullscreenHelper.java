package com.lanmezo.universal.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Shows and hides a screen's controls on a timer, and with them the system bars when the flags
 * ask for it. The callback hears each change of visibility, not each call: showing controls that
 * are already shown is silent.
 */
public final class FullscreenHelper {

    /**
     * Told when the controls should appear or disappear.
     */
    public interface Callback {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * The content is laid out behind the system bars, so hiding them does not move it.
     */
    private static final int FLAG_LAYOUT_IN_SCREEN = 0x1;

    /**
     * Hiding the controls also hides the status and navigation bars.
     */
    private static final int FLAG_FULLSCREEN = 0x2;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final View anchor;

    private final int flags;

    private final Callback callback;

    private boolean shown = true;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * @param activity     The screen whose system bars are handled.
     * @param flags        0, or {@code 0x1} to lay out behind the system bars, plus {@code 0x2} to
     *                     hide the bars together with the controls.
     * @param anchorViewId The view that carries the system UI flags, 0 for the window's decor view.
     * @param callback     Told of each change.
     */
    public FullscreenHelper(Activity activity, int flags, int anchorViewId, Callback callback) {
        this.anchor = anchorViewId != 0 ? activity.findViewById(anchorViewId) : activity.getWindow().getDecorView();
        this.flags = flags;
        this.callback = callback;
        anchor.setSystemUiVisibility(layoutFlags());
    }

    private int layoutFlags() {
        if ((flags & FLAG_LAYOUT_IN_SCREEN) == 0) {
            return 0;
        }
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Shows the controls (and the system bars) and cancels a pending hide.
     */
    public void show() {
        cancel();
        anchor.setSystemUiVisibility(layoutFlags());
        if (!shown) {
            shown = true;
            callback.onVisibilityChanged(true);
        }
    }

    /**
     * Hides the controls (and, with flag {@code 0x2}, the system bars) and cancels a pending hide.
     */
    public void hide() {
        cancel();
        if ((flags & FLAG_FULLSCREEN) != 0) {
            anchor.setSystemUiVisibility(layoutFlags()
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        if (shown) {
            shown = false;
            callback.onVisibilityChanged(false);
        }
    }

    /**
     * Hides after the delay, replacing any hide already scheduled.
     */
    public void hideAfter(int delayMillis) {
        cancel();
        handler.postDelayed(hideRunnable, delayMillis);
    }

    /**
     * Cancels a scheduled hide; the current state stays.
     */
    public void cancel() {
        handler.removeCallbacks(hideRunnable);
    }
}

package com.lanmezo.universal.internal.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;

import net.midanex.sdk.camera.AppInfo;

/**
 * Sizes of the system bars an activity draws under. The status bar covers the top; the
 * navigation bar covers the bottom, or the right side of a phone in landscape. A bar that is not
 * translucent takes no room from the content, so its inset is 0.
 */
public class SystemBarConfig {

    private final boolean translucentStatus;
    private final boolean translucentNav;
    private final int statusBarHeight;
    private final int actionBarHeight;
    private final int navigationBarHeight;
    private final int navigationBarWidth;
    private final boolean navigationAtBottom;

    public SystemBarConfig(Activity activity, boolean translucentStatus, boolean translucentNav) {
        this.translucentStatus = translucentStatus;
        this.translucentNav = translucentNav;
        final Resources res = activity.getResources();
        final Configuration configuration = res.getConfiguration();
        final boolean portrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        // Tablets keep the navigation bar at the bottom in both orientations.
        navigationAtBottom = portrait || AppInfo.isTablet();
        statusBarHeight = getSystemDimension(res, "status_bar_height");
        navigationBarHeight = getSystemDimension(res, portrait ? "navigation_bar_height" : "navigation_bar_height_landscape");
        navigationBarWidth = getSystemDimension(res, "navigation_bar_width");
        final TypedValue value = new TypedValue();
        actionBarHeight = activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)
                ? TypedValue.complexToDimensionPixelSize(value.data, res.getDisplayMetrics()) : 0;
    }

    private static int getSystemDimension(Resources res, String name) {
        final int id = res.getIdentifier(name, "dimen", "android");
        return id == 0 ? 0 : res.getDimensionPixelSize(id);
    }

    /**
     * @param withActionBar add the height of the action bar below the status bar.
     * @return the room taken at the top of the window.
     */
    public int getTopInset(boolean withActionBar) {
        return (translucentStatus ? statusBarHeight : 0) + (withActionBar ? actionBarHeight : 0);
    }

    /**
     * @return the width of a translucent navigation bar on the right side, else 0.
     */
    public int getRightInset() {
        return translucentNav && !navigationAtBottom ? navigationBarWidth : 0;
    }

    /**
     * @return the height of a translucent navigation bar at the bottom, else 0.
     */
    public int getBottomInset() {
        return translucentNav && navigationAtBottom ? navigationBarHeight : 0;
    }
}

package com.lanmezo.universal.internal.view;

import android.graphics.Point;

import net.midanex.sdk.v;

public interface PreviewView extends v {
    void pause();
    void resume();
    boolean isPaused();
    Point getPreviewSize();
    DebugOverlay debug();
}

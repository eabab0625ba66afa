/*
 * A video producer whose preview can be paused and resumed, exposing its size and debug overlay.
 */
package com.lanmezo.universal.internal.view;

import android.graphics.Point;

import net.midanex.sdk.VideoProducer;

public interface PreviewView extends VideoProducer {
    void pause();
    void resume();
    boolean isPaused();
    Point getPreviewSize();
    DebugOverlay getDebug();
}

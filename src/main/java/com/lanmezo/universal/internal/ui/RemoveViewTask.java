/*
 * Runnable posted by ViewRemovalListener that removes the listener's view from the listener's
 * window manager through ViewUtils.removeViewSilently.
 */
package com.lanmezo.universal.internal.ui;

import com.lanmezo.universal.internal.view.ViewUtils;

class RemoveViewTask implements Runnable {
    final ViewRemovalListener listener;

    RemoveViewTask(ViewRemovalListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        ViewUtils.removeViewSilently(listener.manager, listener.view, false);
    }
}

package com.lanmezo.universal.media.offline;

/**
 * Progress of an offline media upload, posted on the bus: running while files remain and the
 * 1-based index of the current file.
 */
public class MediaOptions {
    private final boolean running;
    private final int index;

    public MediaOptions(final boolean running, final int total, final int index) {
        this.running = running;
        this.index = index;
    }

    public boolean isRunning() {
        return running;
    }

    public int getIndex() {
        return index;
    }
}

package com.lanmezo.universal.media.offline;

/**
 * Progress of an offline media upload, posted on the bus: running while files remain, the number
 * of files and the 1-based index of the current one.
 */
public class MediaOptions {
    private final boolean running;
    private final int total;
    private final int index;

    public MediaOptions(final boolean running, final int total, final int index) {
        this.running = running;
        this.total = total;
        this.index = index;
    }

    public boolean isRunning() {
        return running;
    }

    public int getTotal() {
        return total;
    }

    public int getIndex() {
        return index;
    }
}

package com.lanmezo.universal.media;

/**
 * Posted once saved media has been copied to the public Pictures directory; carries the exported
 * pair.
 */
public class MediaExportedEvent {
    private final MediaFilePair pair;

    MediaExportedEvent(final MediaFilePair pair, final Metadata metadata) {
        this.pair = pair;
    }

    public MediaFilePair getPair() {
        return pair;
    }
}

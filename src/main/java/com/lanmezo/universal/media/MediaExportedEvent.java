package com.lanmezo.universal.media;

/**
 * Posted once saved media has been copied to the public Pictures directory; carries the exported
 * pair and the media's metadata.
 */
public class MediaExportedEvent {
    private final MediaFilePair pair;
    private final Metadata metadata;

    MediaExportedEvent(final MediaFilePair pair, final Metadata metadata) {
        this.pair = pair;
        this.metadata = metadata;
    }

    public MediaFilePair getPair() {
        return pair;
    }

    public Metadata getMetadata() {
        return metadata;
    }
}

package com.lanmezo.universal.media;

/**
 * The constructor ignores its arguments; the event carries no data.
 */
public class MediaExportedEvent {
    MediaExportedEvent(final MediaFilePair pair, final Metadata metadata) {
    }
}

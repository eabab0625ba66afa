/*
 * Immutable pairing of a saved media file pair with its metadata; the constructor is
 * package-private, so only code in this package creates it.
 */
package com.lanmezo.universal.media;

public class MediaSavedEvent {
    private final MediaFilePair session;
    private final Metadata metadata;

    MediaSavedEvent(MediaFilePair session, Metadata metadata) {
        this.session = session;
        this.metadata = metadata;
    }

    public MediaFilePair getSession() {
        return session;
    }

    public Metadata getMetadata() {
        return metadata;
    }
}

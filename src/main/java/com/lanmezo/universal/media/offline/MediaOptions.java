package com.lanmezo.universal.media.offline;

public class MediaOptions {

    public MediaOptions(final boolean thumbnail, final int maxWidth, final int maxHeight) {

    }
}

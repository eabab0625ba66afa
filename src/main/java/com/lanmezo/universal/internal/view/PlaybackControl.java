package com.lanmezo.universal.internal.view;

/**
 * A simple protocol for the common video player controls.
 */
public interface PlaybackControl {

    /**
     * Pauses media playback.
     */
    void pause();

    /**
     * Resumes media playback.
     */
    void resume();

    /**
     * Returns true if media is playing.
     * @return true if media is playing.
     */
    boolean isPlaying();

    /**
     * Starts seeking through the media.
     */
    void startSeek();

    int getCurrentPosition();

    int getDuration();

    /**
     * Seeks media to the given position.
     *
     * @param frame position to seek to
     */
    void seekTo(int frame);
}

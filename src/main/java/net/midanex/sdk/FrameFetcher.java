package net.midanex.sdk;

import net.midanex.sdk.camera.Logger;

/**
 * Help to fetch video frames at different priority (+ active/idle state)
 * + auto-sleep
 * => screenshare: lower priority
 *
 */
public final class FrameFetcher {

    private static final Logger log = Logger.getLogger(Logger.Category.FRAME_FETCHER);

    /**
     * Volatile so a teardown is seen by callers on other threads. It is never cleared, so after
     * teardown every pause and resume call is a no-op.
     */
    private volatile boolean tornDown;
    final FrameCache screenshareCache = new FrameCache(1);
    final FrameCache videoCache = new FrameCache(5);
    private final FrameFetcherThread.VideoFetcherThread videoThread;
    private final FrameFetcherThread.ScreenshareFetcherThread screenshareThread;

    /**
     * Both fetcher threads start inside their own constructors, so building a FrameFetcher
     * launches them. They stay paused until resumed.
     */
    FrameFetcher(Call call) {
        videoThread = new FrameFetcherThread.VideoFetcherThread(call, videoCache);
        screenshareThread = new FrameFetcherThread.ScreenshareFetcherThread(call, screenshareCache);
    }

    private boolean isActive(){
        if(tornDown) {
            log.info("FrameFetcher must not be [teardown]");
            return false;
        }
        return true;
    }

    void resumeScreenshare() {
        if(!isActive()){
            return;
        }
        screenshareThread.doResume();
    }

    void resumeVideo() {
        if(!isActive()){
            return;
        }
        videoThread.doResume();
    }

    void pauseScreenshare() {
        if(!isActive()){
            return;
        }
        screenshareThread.pause();
    }

    void pauseVideo() {
        if(!isActive()){
            return;
        }
        videoThread.pause();
    }

    /**
     * The flag is set first so that later pause or resume calls skip the threads. The threads are
     * stopped, and a fetch or delivery under way has ended, before their caches are torn down.
     */
    void teardown() {
        tornDown = true;
        videoThread.teardown();
        screenshareThread.teardown();
        try {
            videoThread.join();
            screenshareThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        screenshareCache.teardown();
        videoCache.teardown();
    }
}

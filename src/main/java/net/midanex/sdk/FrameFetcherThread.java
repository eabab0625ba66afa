/*
 * Runs one background loop per media kind that pulls frames from the native engine into a
 * FrameCache and hands each frame to its current consumer. Each thread starts itself in its
 * constructor in the paused state and parks on pauseLock until doResume sets active and notifies.
 * pause only clears the flag, so the loop finishes the fetch under way and then parks again.
 * teardown sets both flags and interrupts, which ends the loop whether it is waiting, sleeping or
 * between fetches.
 */
package net.midanex.sdk;

import net.midanex.sdk.camera.Logger;

/**
 * Native interface to fetch video and screenshare frames from SDK
 */
public abstract class FrameFetcherThread extends Thread {

    private static final Logger log = Logger.getLogger(Logger.Category.ENGINE);

    /**
     * Guards only the wait in run and the notify in doResume.
     */
    private final Object pauseLock = new Object();

    final Call call;
    final FrameCache cache;
    /**
     * Written by caller threads and read by the loop; false until the first doResume.
     */
    volatile boolean active;
    private volatile boolean tornDown;

    FrameFetcherThread(String name, Call call, FrameCache cache) {
        super(name);
        this.call = call;
        this.cache = cache;
        this.active = false;
    }

    void pause() {
        log.debug("doPause(" + getName() + ")");
        if (!active) {
            return;
        }

        active = false;
    }

    void doResume() {
        log.debug("doResume(" + getName() + ")");
        if (active) {
            return;
        }

        // Set before the notify, so a loop that rechecks it under the lock after this point skips
        // the wait.
        active = true;

        synchronized(pauseLock) {
            pauseLock.notify();
        }
    }

    void teardown() {
        log.debug("teardown(" + getName() + ")");

        active = false;
        tornDown = true;

        // The interrupt wakes a wait or a sleep, and the loop condition catches an interrupt that
        // lands between them.
        interrupt();
    }

    @Override
    public void run() {

        while (!Thread.currentThread().isInterrupted()) {

            if (tornDown) {
                return;
            }

            if (!active) {

                try {

                    synchronized(pauseLock) {
                        // Rechecked under the lock because doResume may have run since the outer
                        // check, and waiting then would miss its notify.
                        if (!active) {
                            pauseLock.wait();
                        }
                    }

                }
                catch (InterruptedException ex) {
                    log.info(getName() + " interrupted [paused]");
                    // Catching the exception clears the interrupt status, so the loop must be left
                    // here; the same holds for the break below.
                    break;
                }
            }

            try {
                fetchFrame();
            } catch (InterruptedException ex) {
                log.info(getName() + " interrupted [active]");
                break;
            }
        }
    }

    // implemented by sub-classes
    protected abstract void fetchFrame() throws InterruptedException;

    public static class ScreenshareFetcherThread extends FrameFetcherThread {

        public ScreenshareFetcherThread(Call call, FrameCache cache) {
            super("ScreenshareFrameFetcherThread", call, cache);
            log.debug("new ScreenshareFrameFetcherThread()");

            setPriority(Thread.MIN_PRIORITY);
            // Starting here leaves the new thread parked at once, since active is still false.
            start();
        }

        @Override
        protected void fetchFrame() throws InterruptedException {

            // The frame is fetched before active is checked, so a frame obtained while paused is
            // logged and never delivered.
            Frame frame = Jni.nCallGetShareFrame(cache);

            if (!active) {

                log.info("Screenshare fetcher Thread is [paused]");

            } else if(frame == null) {

                log.info("Fetched screenshare frame is [null]");
                // Backs off 50 ms after an empty fetch.
                Thread.sleep(50);
            }
            else {

                FrameConsumer consumer = call.getScreenshare().getConsumer();

                if(consumer == null) {

                    log.info("Fetched screenshare frame but [ScreenshareConsumer] is null");

                } else if(!consumer.isStarted()) {

                    log.warn("Fetched screenshare frame but [ScreenshareConsumer] is not started");

                } else {

                    consumer.onFrame(frame);
                }
            }
        }
    }

    public static class VideoFetcherThread extends FrameFetcherThread {

        public VideoFetcherThread(Call call, FrameCache cache) {
            super("VideoFrameFetcherThread", call, cache);
            log.debug("new VideoFrameFetcherThread()");

            // Normal priority, above the screenshare thread's minimum.
            setPriority(Thread.NORM_PRIORITY);
            start();
        }

        @Override
        protected void fetchFrame() throws InterruptedException {

            Frame frame = Jni.nCallGetVideoFrame(cache);

            if (!active) {

                log.info("Video fetcher Thread is [paused]");

            } else if(frame == null) {

                log.info("Fetched video frame is [null]");
                Thread.sleep(50);
            }
            else {

                Participant participant;
                if (call.isConference()) {

                    // In a conference, pid -1 routes the frame to the floor holder; any other pid
                    // is looked up among the media participants.
                    if (frame.pid == -1) {

                        participant = call.getMedia().getFloorHolder();
                    }
                    else {
                        participant = call.getMedia().getParticipant(frame.pid);
                    }

                }
                else {
                    participant = call.getParticipant();
                }

                if (participant == null) {

                    log.warn("Fetched video frame but [Participant " + frame.id + "] is null");

                } else {

                    VideoSink videoSink = participant.getVideoConsumer();

                    if(videoSink == null) {

                        if (log.isInfoEnabled()) {
                            log.info("Fetched video frame but [VideoConsumer of participant " + frame.id + "] is null");
                        }

                    } else if(!participant.isSendingVideo()) {

                        log.warn("Fetched video frame but [Participant " + frame.id + "] is not sending video -> dropping frame");
                        // This is the only drop path that calls cache.remove with the frame id.
                        cache.remove(frame.id);

                    } else if(!videoSink.isStarted()) {

                        log.warn("Fetched video frame but [" + VideoFetcherThread.class.getName() + "@" + Integer.toHexString(hashCode()) + " of participant " + frame.id + "] is not started");

                    } else {

                        videoSink.onFrame(frame);
                    }
                }
            }
        }
    }
}

/*
 * An LRU cache of Frame objects keyed by stream id. acquire returns a frame matching the requested
 * width and height, creating or resizing it as needed, and records the key for lastFrame. The
 * bitmap of every frame removed by eviction, replacement or teardown is recycled in entryRemoved.
 */
package net.midanex.sdk;

import android.util.LruCache;

import androidx.annotation.Keep;

import net.midanex.sdk.camera.Logger;

@Keep
public class FrameCache extends LruCache<Integer, Frame> {

  private static final Logger log = Logger.getLogger(Logger.Category.CACHE);

  /**
   * maxSize counts frames, because sizeOf keeps its default of 1 per entry.
   */
  public FrameCache(int maxSize) {
    super(maxSize);
  }

  private synchronized String dump() {
    return toString() + " size: " + size();
  }

  private Integer lastKey;

  @Keep
  public synchronized Frame acquire(int streamIdOrMId, final int width, final int height) {
    // stream 4096 is the main speaker
    Integer mIdOrFeedId = streamIdOrMId == 4096 ? Frame.MAIN_SPEAKER_PID : streamIdOrMId;
    this.lastKey = mIdOrFeedId;
    Frame frame = get(mIdOrFeedId);
    if (frame == null) {
      frame = Frame.create(mIdOrFeedId, width, height);
      log.debug(frame + " created");
      put(mIdOrFeedId, frame);
    } else if (frame.bitmap.getWidth() != width || frame.bitmap.getHeight() != height) {
      frame.resizeBitmap(width, height);
      log.debug(frame + " resized");
    }
    return frame;
  }

  public Frame lastFrame() {
    // Returns null if the last acquired frame has since been evicted or the cache was torn down.
    return lastKey != null ? get(lastKey) : null;
  }

  synchronized void teardown() {
    log.debug("teardown()");
    evictAll();
    this.lastKey = null;
    log.debug(dump());
  }

  @Override
  protected void entryRemoved(boolean evicted, Integer key, Frame oldValue, Frame newValue) {
    super.entryRemoved(evicted, key, oldValue, newValue);
    if (newValue != null) {
      if (log.isDebugEnabled()) {
        log.debugFormat("%s replaced by %s", String.valueOf(oldValue), String.valueOf(newValue));
      }
    } else {
      if (log.isDebugEnabled()) {
        log.debugFormat("%s removed", String.valueOf(oldValue));
      }
    }
    // This also runs when put replaces an entry, so a replaced frame's bitmap is recycled too.
    oldValue.bitmap.recycle();
  }
}

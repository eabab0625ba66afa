/*
 * Holds one reusable ARGB_8888 bitmap per stream id, with pid mirroring the id. resizeBitmap swaps
 * the bitmap in place, so a cache can keep handing out the same Frame object.
 */
package net.midanex.sdk;

import android.graphics.Bitmap;

import androidx.annotation.Keep;

@Keep
public class Frame {
  /**
   * Frame ID for main active speaker
   */
  @Keep
  public final static int MAIN_SPEAKER_PID = -1;
  public final Integer id;
  public final int pid;
  @Keep
  public Bitmap bitmap;

  public Frame(Integer id, Bitmap bitmap) {
    this.id = id;
    this.pid = id;
    this.bitmap = bitmap;
  }

  private static Bitmap createBitmap(int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // Marks the bitmap as opaque, so its alpha channel is ignored when drawing.
    bitmap.setHasAlpha(false);
    return bitmap;
  }

  public static Frame create(Integer id, int width, int height) {
    return new Frame(id, createBitmap(width, height));
  }

  public void resizeBitmap(int width, int height) {
    // The old bitmap is recycled first, so any code still holding it must stop using it.
    bitmap.recycle();
    bitmap = createBitmap(width, height);
  }

  @Override
  public String toString() {
    return "Frame{" +
        "id=" + id +
        ", pid=" + pid +
        ", bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight() +
        '}';
  }
}

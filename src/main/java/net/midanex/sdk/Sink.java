package net.midanex.sdk;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.labels.ExceptionFactory;
import net.midanex.sdk.labels.Preconditions;

/**
 * Base for the senders of a call. Each send checks that it is off the main thread, that the sink
 * is not torn down, that Rtcc is connected and that the call is active.
 */
public abstract class Sink {

  private final Rtcc rtcc;
  
  final Call call;

  private static final Logger log = Logger.getLogger(Logger.Category.SINK);

  /**
   * Volatile so that a teardown on one thread is seen by sends running on background threads.
   */
  private volatile boolean torn;
  
  Sink(Rtcc rtcc, Call call) {
    this.rtcc = rtcc;
  	this.call = call;
  }

  /**
   * <p>Computes the factor by which to scale an image of the given size so that
   * it holds about {@code maxPixelCount} pixels while keeping its proportions.</p>
   *
   * @param width  The image width.
   * @param height The image height.
   * @param maxPixelCount The number of pixels you want to send.
   * @return The scale factor, which may be higher than 1.0, which you can multiply both
   * 				 the width and height by, or 1.0 if the width or height is not positive.
   */
  public static double computeScale(int width, int height, int maxPixelCount) {
    if (width <= 0 || height <= 0) {
      return 1.0;
    }
    // Example: 1920x1080 with maxPixelCount 921600 gives a proportion of 1.778 and targetW =
    // sqrt(518400) = 720. The result is 720/1080 = 0.667, which scales to 1280x720. For 320x240
    // with 307200, targetW is 480 and the scale is 2.0.
    double proportion = (double) Math.max(width, height) / (double) Math.min(width, height);
    double targetW = Math.sqrt((double) maxPixelCount / proportion);
    return Math.min(targetW / (double) Math.min(width, height),
      targetW * proportion / (double) Math.max(width, height));
  }

  /**
   * Throws an {@code IllegalStateException} if the current thread is
   * the UI thread.
   */
  protected void checkNotMainThread() {
    // A thread without a looper gets null here and passes the check.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw ExceptionFactory.newIllegalState("[Sink] must be use from a background thread");
    }
  }

  /**
   * <p>Check if this sink is active, RTcc is {@link Rtcc.Status#CONNECTED CONNECTED}, and
   * call is {@link Call.CallStatus#ACTIVE}.</p>
   *
   * @return true if all check pass.
   */
  protected boolean checkReady() {
    if (!checkActive()) {
      return false;
    }
    // Unlike the call status check below, a disconnected Rtcc fails without logging.
    if (rtcc.status() != Rtcc.Status.CONNECTED) {
      return false;
    }
    return Preconditions.requireCallStatus(log, call, Call.CallStatus.ACTIVE);
  }

  private boolean checkActive() {
  	if (torn) {
	    log.info("Sink must not be [teardown]");
	    return false;
    }
    return true;
  }

  void teardown() {
    torn = true;
  }

  public static class DcShareSink extends Sink {

    DcShareSink(Rtcc rtcc, Call 	call) {
      super(rtcc, call);
    }

    public static byte[] argbToI420(int[] argb, int width, int height) {
      // The output is 1.5 times the pixel count. Example: 4x2 gives 8 Y bytes at 0..7, 2 U bytes
      // at 8..9 and 2 V bytes at 10..11, 12 in total.
      final int frameSize = width * height;
      final int chromaSize = frameSize / 4;
      byte[] yuv = new byte[frameSize * 3 / 2];

      int yIndex = 0;
      int uIndex = frameSize;
      int vIndex = frameSize + chromaSize;

      int R, G, B, Y, U, V;
      int index = 0;
      for (int j = 0; j < height; j++) {
        for (int i = 0; i < width; i++) {

          // The alpha byte is ignored.
          R = (argb[index] & 0x00ff0000) >> 16;
          G = (argb[index] & 0x0000ff00) >> 8;
          B = (argb[index] & 0x000000ff) >> 0;

          // well known RGB to YUV algorithm
          Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
          U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
          V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

          // I420 has a plane of Y followed by a plane of U and a plane of V, each chroma
          //    plane sampled by a factor of 2 on every other pixel AND every other scanline.
          yuv[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
          // With even width and height, chroma is taken from the top-left pixel of each 2x2 block,
          // filling exactly chromaSize bytes per plane.
          if (j % 2 == 0 && index % 2 == 0) {
            yuv[uIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
            yuv[vIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
          }

          index++;
        }
      }
      return yuv;
    }

    private byte[] bitmapToI420(int x, int y, Bitmap bitmap) {
      int[] argb = new int[x * y];
      bitmap.getPixels(argb, 0, x, 0, 0, x, y);
      byte[] nv21 = argbToI420(argb, x, y);
      // The bitmap is recycled after conversion, so the caller must not reuse it after a send that
      // reaches this point.
      bitmap.recycle();
      return nv21;
    }

    /**
     * <p>Converts the {@code Bitmap} to I420, recycles it and sends it.</p>
     *
     * @param bitmap The {@code android.graphics.Bitmap} to send.
     * @return {@code false} if any of the following pre-conditions fail, otherwise
     *         the result of the native send.
     *         <ul>
     *         <li>{@link Rtcc#status()} != {@link Rtcc.Status#CONNECTED}.</li>
     *         <li>The call is not {@link Call.CallStatus#ACTIVE}.</li>
     *         <li>{@code bitmap} is recycled.</li>
     *         </ul>
     */
    public boolean sendBitmap(Bitmap bitmap) {
      checkNotMainThread();
      if (!checkReady()) {
        return false;
      }
      // The readiness check runs first, so a null bitmap returns false rather than throwing when
      // the call is not ready.
      if (bitmap == null) {
        throw ExceptionFactory.newNullPointer("[bitmap] must not be null");
      }
      if (bitmap.isRecycled()) {
        log.error("[bitmap] must not be recycled");
        return false;
      }
      return Jni.nDCShareSend(bitmapToI420(bitmap.getWidth(), bitmap.getHeight(), bitmap),
        bitmap.getWidth(), bitmap.getHeight(), 0, 4, -1);
    }

    public void stopSending() {
      // Unlike the sends, this runs no thread, teardown or readiness check.
      Jni.nDCShareSendStop(-1);
    }
  }

  /**
   * <p>This class offers a way to assist you sending video frames and
   * thumbnails in a {@link Call}.</p>
   *
   * @see Call
   */
  public static class VideoSink extends Sink {

    public VideoSink(Rtcc rtcc, Call call) {
      super (rtcc, call);
    }

    /**
     * @return The compressed thumbnail, as a byte array jpeg image, with the quality
     *         lowered until it is smaller than 32768 bytes or the quality limit is reached.
     */
    private byte[] compressJpeg(Bitmap bitmap) {
      // Quality goes 80, 70, ... down to 10, which is at most 8 attempts. The loop stops once the
      // output is under 32768 bytes, but the last attempt may still be larger.
      int size = 32768;
      int quality = 80;
      final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      while (size >= 32768 && quality > 5) {
        try {
          // The stream is reset so that size() measures only the current attempt.
          jpeg.flush();
          jpeg.reset();
        } catch (IOException e) {
          log.error("[thumbnail] error compressing jpeg");
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
        size = jpeg.size();
        quality -= 10;
      }
      return jpeg.toByteArray();
    }

    /*
     * Single frame transmission.
     */

    public boolean sendVideoBitmap(Bitmap bitmap) {
      checkNotMainThread();

      if (bitmap == null) {
        throw ExceptionFactory.newNullPointer("[bitmap] must not be null");
      }
      if (!checkReady()) {
        return false;
      }
      if (!call.getVideo().isSending()) {
        log.error("[Call] is not ready to send video");
        return false;
      }
      if (bitmap.isRecycled()) {
        log.error("[bitmap] must not be recycled");
        return false;
      }
      int width = bitmap.getWidth(), height = bitmap.getHeight();
      if (!Preconditions.requireVideoSize(log, width, height)) {
        return false;
      }

      // Uses fixed orientation, layer and index values. sendVideoBitmapAt lets the caller choose
      // them.
      return Jni.nSendVideoBitmap(bitmap, 0, 0, 3);
    }

    public boolean sendVideoBitmapAt(Bitmap bitmap, int orientation, int layer, int index) {
      checkNotMainThread();

      if (bitmap == null) {
        throw ExceptionFactory.newNullPointer("[bitmap] must not be null");
      }
      if (!checkReady()) {
        return false;
      }
      if (!call.getVideo().isSending()) {
        log.error("[Call] is not ready to send video");
        return false;
      }
      if (bitmap.isRecycled()) {
        log.error("[bitmap] must not be recycled");
        return false;
      }
      int width = bitmap.getWidth(), height = bitmap.getHeight();
      if (!Preconditions.requireVideoSize(log, width, height)) {
        return false;
      }

      return Jni.nSendVideoBitmap(bitmap, orientation, layer, index);
    }

    public boolean sendVideoByteBuffer(ByteBuffer buffer, int width, int height,
                                       int format, int orientation, int index) {
      checkNotMainThread();

      if (buffer == null) {
        throw ExceptionFactory.newNullPointer("[data] must not be null");
      }
      if (!checkReady()) {
        return false;
      }
      if (!call.getVideo().isSending()) {
        log.error("[Call] is not ready to send video");
        return false;
      }
      if (!Preconditions.requireVideoSize(log, width, height)) {
        return false;
      }
      // Both ends are inclusive, so 360 is accepted as well as 0.
      if (orientation < 0 || orientation > 360) {
        log.errorFormat("[orientation] must be in range [0 - 360] but is [%d]", orientation);
        return false;
      }

      return Jni.nSendVideoByteBuffer(buffer, width, height, format, orientation, index);
    }

    public boolean sendVideoByteArray(byte[] data, int width, int height,
                                      int format, int orientation, int index) {
      checkNotMainThread();

      if (data == null) {
        throw ExceptionFactory.newNullPointer("[data] must not be null");
      }
      if (!checkReady()) {
        return false;
      }
      if (!call.getVideo().isSending()) {
        log.error("[Call] is not ready to send video");
        return false;
      }
      if (!Preconditions.requireVideoSize(log, width, height)) {
        return false;
      }
      if (orientation < 0 || orientation > 360) {
        log.errorFormat("[orientation] must be in range [0 - 360] but is [%d]", orientation);
        return false;
      }

      return Jni.nSendVideoByteArray(data, width, height, format, orientation, index);
    }

    public boolean sendThumbnail(Bitmap bitmap, String uuid) {
      checkNotMainThread();

      if (bitmap == null) {
        throw ExceptionFactory.newNullPointer("[bitmap] must not be null");
      }
      if (!checkReady()) {
        return false;
      }
      if (!call.getVideo().isSending()) {
        log.error("[Call] is not ready to send video");
        return false;
      }

      // Unlike the other sends, this one does not check whether the bitmap is recycled or its
      // size.
      byte[] jpeg = compressJpeg(bitmap);
      return Jni.nDCThumbnailSend(jpeg, jpeg.length, -1, uuid);
    }
  }

  /**
   * <p>This class offers a way to assist you sending screenshare frames of a {@link Call}.</p>
   *
   * @see ScreenshareSink#sendBitmap(Bitmap)
   * @see Call
   */
  public static class ScreenshareSink extends Sink {

    public ScreenshareSink(Rtcc rtcc, Call call) {
      super (rtcc, call);
    }

    /**
     * <p>Sends screenshare pixels provided in a {@code ByteBuffer}.</p>
     * 
     * @return {@code false} if {@link Rtcc#status()} is not {@link Rtcc.Status#CONNECTED},
     * 				 the call is not {@link Call.CallStatus#ACTIVE}, the call is not ready to
     * 				 send screenshare or the size is rejected; otherwise the result of the
     * 				 native send.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean sendByteBuffer(ByteBuffer data, int width, int height,
                                  int orientation, int layer, int index) {
      checkNotMainThread();

      if (!checkReady()) {
        return false;
      }
      if (data == null) {
        throw ExceptionFactory.newNullPointer("[bitmap] must not be null");
      }
      // Screenshare is sent only while the call's screenshare module reports sending.
      if (!call.getScreenshare().isSending()) {
        log.error("[Call] is not ready to send screenshare");
        return false;
      }
      if (!Preconditions.requireShareSize(log, width, height)) {
        return false;
      }
      return Jni.nSendShareByteBuffer(data, width, height, orientation, layer, index);
    }

    /**
     * <p>Sends screenshare pixels provided in a {@code Bitmap}.</p>
     * 
     * @param bitmap The {@code android.graphics.Bitmap} to send.
     * @return {@code false} if any of the following pre-conditions fail, otherwise
     *         the result of the native send.
     *         <ul>
     *         <li>{@link Rtcc#status()} != {@link Rtcc.Status#CONNECTED}.</li>
     *         <li>The call is not {@link Call.CallStatus#ACTIVE}.</li>
     *         <li>The call is not ready to send screenshare.</li>
     *         <li>{@code bitmap} is recycled.</li>
     *         <li>The bitmap size is rejected.</li>
     *         </ul>
     */
    public boolean sendBitmap(Bitmap bitmap) {
      checkNotMainThread();

      if (!checkReady()) {
        return false;
      }
      if (bitmap == null) {
        throw ExceptionFactory.newNullPointer("[bitmap] must not be null");
      }
      if (!call.getScreenshare().isSending()) {
        log.error("[Call] is not ready to send screenshare");
        return false;
      }
      if (bitmap.isRecycled()) {
        log.error("[bitmap] must not be recycled");
        return false;
      }
      if (!Preconditions.requireShareSize(log, bitmap.getWidth(), bitmap.getHeight())) {
        return false;
      }

      return Jni.nSendShareBitmap(bitmap, 0, 0, 3);
    }
  }
}

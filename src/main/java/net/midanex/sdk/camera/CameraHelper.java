package net.midanex.sdk.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.midanex.sdk.Call;
import net.midanex.sdk.VideoModule;

/**
 * Helper class to control device camera.
 */
public final class CameraHelper {

  private static final Logger log = Logger.getLogger(Logger.Category.CAMERA);

  /**
   * Preference order: the first mode the camera lists as supported is applied, and AUTO then FIXED
   * are the fallbacks when no continuous mode is offered.
   */
  private static final String[] continuousFocusModes = new String[] {
      Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
      Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
      Camera.Parameters.FOCUS_MODE_AUTO,
      Camera.Parameters.FOCUS_MODE_FIXED
  };

  private static final String[] basicFocusModes = new String[] {
      Camera.Parameters.FOCUS_MODE_AUTO,
      Camera.Parameters.FOCUS_MODE_FIXED
  };

  /**
   * Does camera support given focus mode.
   *
   * @param camera to check support.
   * @param mode   to check.
   * @return true if camera supports this focus mode.
   */
  public static boolean supportsFocusMode(Camera camera, String mode) {
    return camera != null && supportsFocusMode(getParametersSafely(camera), mode);
  }

  private static boolean isVideoStabilizationSupported(Camera.Parameters parameters) {
    return Build.VERSION.SDK_INT >= 15 &&
        (parameters != null && parameters.isVideoStabilizationSupported());
  }

  /**
   * Does camera support video stabilization.
   *
   * @param camera to check support.
   * @return true if camera supports video stabilization.
   */
  public static boolean isVideoStabilizationSupported(Camera camera) {
    return camera != null && isVideoStabilizationSupported(getParametersSafely(camera));
  }

  @TargetApi(15)
  private static boolean isVideoStabilizationEnabled(Camera.Parameters parameters) {
    return parameters != null && isVideoStabilizationSupported(parameters) &&
        parameters.getVideoStabilization();
  }

  /**
   * Is camera video stabilization now enabled.
   *
   * @param camera to check parameters.
   * @return true if video stabilization enabled.
   */
  public static boolean isVideoStabilizationEnabled(Camera camera) {
    return camera != null && isVideoStabilizationEnabled(getParametersSafely(camera));
  }

  private static boolean isZoomSupported(Camera.Parameters parameters) {
    return parameters != null && parameters.isZoomSupported();
  }

  /**
   * Does camera support zoom functionality.
   *
   * @param camera to check support.
   * @return true if camera supports zoom.
   */
  public static boolean isZoomSupported(Camera camera) {
    return camera != null && isZoomSupported(getParametersSafely(camera));
  }

  /**
   * The getSupported* lists can be null, so lookups treat null the same as "nothing supported".
   */
  private static List<String> emptyIfNull(List<String> list) {
    return list == null ? Collections.<String>emptyList() : list;
  }

  private static void applyFocusMode(Camera.Parameters parameters, boolean enable) {
    applyFocusModeFromList(parameters, enable ? continuousFocusModes : basicFocusModes);
  }

  /**
   * Set camera to continuous automatic focusing or to basic auto focusing.
   *
   * @param camera to set parameter.
   * @param enable true to set continuous focusing.
   */
  public static void setContinuousFocus(Camera camera, boolean enable) {
    // Every setter follows the same steps: read the parameters, change one field, write them back.
    // A failed write is only printed, so the caller is never told it failed.
    if (camera == null) return;
    Camera.Parameters parameters = getParametersSafely(camera);
    applyFocusMode(parameters, enable);
    try {
      camera.setParameters(parameters);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void applyColorEffect(Camera.Parameters parameters, String colorEffect) {
    if (supportsColorEffect(parameters, colorEffect)) parameters.setColorEffect(colorEffect);
  }

  /**
   * Set camera color effect.
   *
   * @param camera      to set parameter.
   * @param colorEffect to set.
   * @see Camera.Parameters#COLOR_EFFECT_NONE
   * @see Camera.Parameters#COLOR_EFFECT_MONO
   * @see Camera.Parameters#COLOR_EFFECT_NEGATIVE
   * @see Camera.Parameters#COLOR_EFFECT_SOLARIZE
   * @see Camera.Parameters#COLOR_EFFECT_SEPIA
   * @see Camera.Parameters#COLOR_EFFECT_POSTERIZE
   * @see Camera.Parameters#COLOR_EFFECT_WHITEBOARD
   * @see Camera.Parameters#COLOR_EFFECT_AQUA
   */
  public static void setColorEffect(Camera camera, String colorEffect) {
    if (camera == null) return;
    Camera.Parameters parameters = getParametersSafely(camera);
    applyColorEffect(parameters, colorEffect);
    try {
      camera.setParameters(parameters);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void applyFlashMode(Camera.Parameters parameters, boolean on) {
    if (supportsTorch(parameters))
      parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH :
          Camera.Parameters.FLASH_MODE_OFF);
  }

  /**
   * Set torch on or off.
   *
   * @param camera to set parameter.
   * @param on     to set.
   * @see #isTorchOn(Camera)
   */
  public static void setFlashTorch(Camera camera, boolean on) {
    if (camera == null) return;
    Camera.Parameters parameters = getParametersSafely(camera);
    applyFlashMode(parameters, on);
    try {
      camera.setParameters(parameters);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * If no listed mode is supported, the current focus mode is left unchanged.
   */
  private static void applyFocusModeFromList(Camera.Parameters parameters, String[] list) {
    if (parameters == null) return;
    List<String> modes = emptyIfNull(parameters.getSupportedFocusModes());
    if (log.isDebugEnabled()) {
      log.debug("supported focus modes: " + Arrays.toString(modes.toArray()) + " " +
          parameters.getFocusMode());
      log.debug("setFocusMode() -> " + Arrays.toString(list));
    }
    for (String mode : list) {
      if (modes.contains(mode)) {
        parameters.setFocusMode(mode);
        log.debug("setFocusMode() <- " + mode);
        return;
      }
    }
    log.debug("setFocusMode() <- failed");
  }

  /**
   * Reads the preview size, so it must run after applyPreviewSize for the picture to match the
   * preview's aspect ratio.
   */
  private static void applyPictureSize(Camera.Parameters parameters) {
    if (parameters == null) return;
    Camera.Size previewSize = parameters.getPreviewSize();
    log.debugFormat("setPictureProfile([%d,%d])", previewSize.width, previewSize.height);
    Camera.Size bestPictureSize = findBestPictureSize(previewSize,
        parameters.getSupportedPictureSizes()
    );
    // With no same-aspect picture size, the size falls back to the width and height of
    // Call.CallParameters.defaultVideoProfile.
    if (bestPictureSize != null)
      parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);
    else parameters.setPictureSize(Call.CallParameters.defaultVideoProfile.width,
        Call.CallParameters.defaultVideoProfile.height);
    Camera.Size actualPictureSize = parameters.getPictureSize();
    log.debugFormat("setPictureProfile() -> %dx%d %f",
        actualPictureSize.width, actualPictureSize.height,
        (float) actualPictureSize.width / (float) actualPictureSize.height);
  }

  private static void applyPreviewFps(Camera.Parameters parameters, int previewFps) {
    log.debugFormat("setPreviewFps(%d)", previewFps);
    if (parameters == null) return;
    // If no supported range starts at the requested rate, the current range is left as it is.
    int[] bestPreviewFpsRange = findBestPreviewFps(previewFps,
        parameters.getSupportedPreviewFpsRange()
    );
    if (bestPreviewFpsRange != null)
      parameters.setPreviewFpsRange(bestPreviewFpsRange[0], bestPreviewFpsRange[1]);
    int[] actual = new int[2];
    parameters.getPreviewFpsRange(actual);
    log.debugFormat("setPreviewFps() -> %d:%d", actual[0], actual[1]);
  }

  /**
   * Set camera preview frames per second.
   *
   * @param camera to set parameter.
   * @param previewFps to set.
   */
  public static void setPreviewFps(Camera camera, int previewFps) {
    if (camera == null) return;
    Camera.Parameters parameters = getParametersSafely(camera);
    applyPreviewFps(parameters, previewFps);
    try {
      camera.setParameters(parameters);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void applyDisplayOrientation(Camera camera, VideoModule.CameraSource cameraSource, Display display) {
    if (camera == null) return;
    camera.setDisplayOrientation(computeDisplayOrientation(cameraSource, display));
  }

  /**
   * Falls back to the width and height of Call.CallParameters.defaultVideoProfile when no
   * supported size matches the profile.
   */
  private static void applyPreviewSize(Camera.Parameters parameters, VideoModule.VideoProfile profile) {
    log.debugFormat("setPreviewProfile(%s: [%d,%d])", profile.name(), profile.width, profile.height);
    if (parameters == null) return;
    Camera.Size bestPreviewSize = findBestPreviewSize(profile.width, profile.height,
        parameters.getSupportedPreviewSizes()
    );
    if (bestPreviewSize != null)
      parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
    else parameters.setPreviewSize(Call.CallParameters.defaultVideoProfile.width,
        Call.CallParameters.defaultVideoProfile.height);
    Camera.Size actualPreviewSize = parameters.getPreviewSize();
    log.debugFormat("setPreviewProfile() -> %dx%d",
        actualPreviewSize.width, actualPreviewSize.height);
  }

  @TargetApi(15)
  private static void applyVideoStabilization(Camera.Parameters parameters, boolean on) {
    // The stabilization methods exist only from API 15, so the version check must come before the
    // support check.
    if (Build.VERSION.SDK_INT >= 15 && parameters != null && parameters.isVideoStabilizationSupported()) {
      parameters.setVideoStabilization(on);
    }
  }

  /**
   * Set camera video stabilization.
   *
   * @param camera to set parameter.
   * @param on     to set.
   * @see #isVideoStabilizationSupported(Camera)
   * @see #isVideoStabilizationEnabled(Camera)
   */
  public static void setVideoStabilization(Camera camera, boolean on) {
    if (camera == null) return;
    Camera.Parameters parameters = getParametersSafely(camera);
    applyVideoStabilization(parameters, on);
    try {
      camera.setParameters(parameters);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Maps a ratio to the camera's zoom index, truncating the result. For example, max 60 with ratio
   * 0.33 gives 19. A ratio of 0.0 gives no zoom and 1.0 gives the maximum.
   */
  private static void applyZoom(Camera.Parameters parameters, float zoom) {
    if (isZoomSupported(parameters)) parameters.setZoom((int) (parameters.getMaxZoom() * zoom));
  }

  /**
   * Set zoom ratio.
   *
   * @param camera to set parameter.
   * @param ratio  to set.
   * @see #isZoomSupported(Camera)
   */
  public static void setZoom(Camera camera, float ratio) {
    if (camera == null) return;
    Camera.Parameters parameters = getParametersSafely(camera);
    applyZoom(parameters, ratio);
    try {
      camera.setParameters(parameters);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Allocate buffer for camera frame.
   *
   * @param w frame pixels width.
   * @param h frame pixels height.
   * @return allocated buffer for camera frame.
   */
  @SuppressLint("WrongConstant")
  public static ByteBuffer allocateFrameBuffer(int w, int h) {
    PixelFormat pixelFormat = new PixelFormat();
    PixelFormat.getPixelFormatInfo(ImageFormat.NV21, pixelFormat);
    return ByteBuffer.allocate(w * h * pixelFormat.bitsPerPixel);
  }

  /**
   * Dump all camera capabilities. For debug only.
   *
   * @param camera to dump parameters.
   * @return string with all camera parameters definitions for current session.
   */
  public static String dumpParameters(Camera camera) {
    Camera.Parameters parameters = getParametersSafely(camera);
    // flatten() gives one "key=value;key=value" string, and this puts each pair on its own line.
    // Returns null when the parameters cannot be read.
    return parameters == null ? null : parameters.flatten().replace(";", "\n");
  }

  /**
   * Stores the default camera in callParameters so later calls reuse the same source. Returns null
   * only when the device reports no default camera.
   */
  private static VideoModule.CameraSource getOrCreateProfile(Call.CallParameters callParameters) {
    VideoModule.CameraSource cameraSource = callParameters.getCameraSource();
    if (cameraSource == null) {
      cameraSource = VideoModule.CameraSource.getDefaultCamera();
      if (cameraSource == null) return null;
      callParameters.setCameraSource(cameraSource);
    }
    return cameraSource;
  }

  /**
   * Find the largest size with the same aspect ratio from the given list.
   *
   * @param expectedSize   size whose aspect ratio to match.
   * @param supportedSizes list of available sizes.
   * @return best size from list matching given, or null if none has the same aspect ratio.
   */
  private static Camera.Size findBestPictureSize(
      Camera.Size expectedSize, List<Camera.Size> supportedSizes) {
    float expectedAspect = (float) expectedSize.width / (float) expectedSize.height;
    // The debug strings are built only when debug logging is on, so the listing costs nothing
    // otherwise.
    if (log.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      for (Camera.Size s : supportedSizes) {
        sb.append(s.width).append('x').append(s.height).append('@')
            .append(String.format(Locale.US, "%.2f", (float) s.width / s.height)).append(' ');
      }
      log.debugFormat("findBestPictureSize(%d:%d@%f, [%s])",
          expectedSize.width, expectedSize.height, expectedAspect, sb.toString());
    }
    final Set<Camera.Size> candidates = new HashSet<>();
    for (int i = 0; i < supportedSizes.size(); i++) {
      Camera.Size size = supportedSizes.get(i);
      float aspect = (float) size.width / (float) size.height;
      // Aspect ratios are compared with exact float equality. 640x480 and 1280x960 both divide to
      // the same float and match, but a size that only comes close does not.
      if (expectedAspect == aspect) {
        candidates.add(size);
      }
    }
    if (log.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      for (Camera.Size s : candidates) sb.append(s.width).append('x').append(s.height).append(' ');
      log.debugFormat("findBestPictureSize() -> candidates: [%s]", sb.toString());
    }
    Camera.Size optimalSize = null;
    // Keeps the candidate with the largest area. Of two sizes with the same area, the one seen
    // first in the set's iteration order wins.
    for (Camera.Size s : candidates) {
      int size = s.width * s.height;
      if (optimalSize != null && size <= optimalSize.width * optimalSize.height) continue;
      optimalSize = s;
    }
    log.debug("findBestPictureSize() -> " +
        (optimalSize != null ? optimalSize.width + "x" + optimalSize.height : null));
    return optimalSize;
  }

  /**
   * Find the exact FPS range for the expected value, or the narrowest range starting at it.
   *
   * @param expectedFps    value to match
   * @param supportedRange list of available ranges.
   * @return best range from list matching given.
   */
  private static int[] findBestPreviewFps(int expectedFps, List<int[]> supportedRange) {
    // Android reports preview FPS ranges scaled by 1000, so a request for 15 fps is matched
    // against 15000.
    final int fps1000 = expectedFps * 1000;
    if (log.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      for (int[] s : supportedRange)
        sb.append(s[0]).append('-').append(s[1]).append(' ');
      log.debugFormat("findBestPreviewFps(%d, %s)", fps1000, sb.toString());
    }
    final Set<int[]> candidates = new HashSet<>();
    for (int i = 0; i < supportedRange.size(); i++) {
      final int[] range = supportedRange.get(i);
      // An exact fixed range such as [15000,15000] is returned at once. Otherwise only ranges
      // starting at the requested rate are candidates.
      if (range[0] == fps1000 && range[1] == fps1000) return range;
      if (range[0] == fps1000 && range[1] > fps1000) candidates.add(range);
    }
    if (log.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      for (int[] s : candidates)
        sb.append(s[0]).append('x').append(s[1]).append(' ');
      log.debugFormat("findBestPreviewFps() -> candidates: [%s]", sb.toString());
    }
    int[] optimalRange = null;
    int max = Integer.MAX_VALUE;
    // Picks the candidate with the smallest upper bound. For example, [15000,30000] wins over
    // [15000,60000].
    for (int[] range : candidates) {
      if (range[1] < max) {
        optimalRange = range;
        max = range[1];
      }
    }
    log.debug("findBestPreviewFps() -> " +
        (optimalRange != null ? optimalRange[0] + ":" + optimalRange[1] : null));
    return optimalRange;
  }

  /**
   * Find the exact size (in either orientation) from the given list, or else the size sharing
   * width or height whose area is nearest to the expected one.
   *
   * @param expectedWidth  desired width.
   * @param expectedHeight desired height.
   * @param supportedSizes list of available sizes.
   * @return best size from list matching given.
   */
  private static Camera.Size findBestPreviewSize(
      int expectedWidth, int expectedHeight, List<Camera.Size> supportedSizes) {
    if (log.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      for (Camera.Size s : supportedSizes) sb.append(s.width).append('x').append(s.height).append(' ');
      log.debugFormat("findBestPreviewSize(%d, %d, [%s])", expectedWidth, expectedHeight, sb.toString());
    }
    final Set<Camera.Size> candidates = new HashSet<>();
    for (int i = 0; i < supportedSizes.size(); i++) {
      Camera.Size size = supportedSizes.get(i);
      // A size matching in either orientation is returned at once. For example, a 640x480 request
      // accepts 480x640.
      if ((expectedWidth == size.width && expectedHeight == size.height) ||
          (expectedWidth == size.height && expectedHeight == size.width)) {
        return size;
      } else if (size.width == expectedWidth || size.height == expectedHeight) {
        candidates.add(size);
      }
    }
    if (log.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      for (Camera.Size s : candidates) sb.append(s.width).append('x').append(s.height).append(' ');
      log.debugFormat("findBestPreviewSize() -> candidates: [%s]", sb.toString());
    }
    // Picks the candidate whose area is closest to the requested area. For a 640x480 request
    // (307200), 720x480 (diff 38400) beats 640x360 (diff 76800). Ties go to the first one in the
    // set's iteration order.
    int size = expectedWidth * expectedHeight;
    int maxDiff = Integer.MAX_VALUE;
    Camera.Size bestSize = null;
    for (Camera.Size s : candidates) {
      int diff = Math.abs(size - (s.width * s.height));
      if (diff < maxDiff) {
        maxDiff = diff;
        bestSize = s;
      }
    }
    log.debug("findBestPreviewSize() -> " +
        (bestSize != null ? bestSize.width + "x" + bestSize.height : null));
    return bestSize;
  }

  /**
   * Worked values: a back camera with orientation 90 on a display at rotation 0 gives 90. A front
   * camera with orientation 270 at rotation 90 gives (270+90)%360 = 0, and after the mirror step
   * still 0.
   */
  private static int computeDisplayOrientation(VideoModule.CameraSource camera, Display display) {
    int rotation = rotationToDegrees(display.getRotation());
    int result;
    if (camera.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      result = (camera.orientation + rotation) % 360;
      result = (360 - result) % 360;  // compensate the mirror
    } else {  // back-facing
      // Adding 360 keeps the value non-negative before the modulo. For example, orientation 0 at
      // rotation 90 gives 270.
      result = (camera.orientation - rotation + 360) % 360;
    }
    return result;
  }

  private static String readColorEffect(Camera.Parameters parameters) {
    return parameters != null ? parameters.getColorEffect() : null;
  }

  /**
   * Get current camera color effect.
   *
   * @param camera to get parameters.
   * @return color effect name, or null if the camera or its parameters are not available.
   */
  public static String getColorEffect(Camera camera) {
    return camera == null ? null : readColorEffect(getParametersSafely(camera));
  }

  /**
   * Compute rotation of camera frames relative to the current display rotation.
   *
   * @param camera  camera source description.
   * @param display to get display rotation.
   * @return rotation in degrees, 0 if camera or display is missing.
   */
  public static int getPreviewRotation(VideoModule.CameraSource camera, Display display) {
    // Unlike computeDisplayOrientation, front cameras get no mirror compensation here. The value
    // is the raw sum of orientation and display rotation.
    if (camera == null || display == null) return 0;
    int rotation = rotationToDegrees(display.getRotation());
    if (camera.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      return (camera.orientation + rotation) % 360;
    } else {  // back-facing
      return (camera.orientation - rotation + 360) % 360;
    }
  }

  /**
   * Any exception from getParameters is printed and turned into null. Every apply and read helper
   * therefore accepts null parameters and does nothing.
   */
  private static Camera.Parameters getParametersSafely(Camera camera) {
    if (camera == null) return null;
    try {
      return camera.getParameters();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private static float getZoomRatio(Camera.Parameters parameters) {
    if (parameters == null) return 0.0f;
    int max = parameters.getMaxZoom();
    float cur = parameters.getZoom();
    // A camera reporting a max zoom of 0 returns 0.0 rather than dividing by zero.
    return max != 0 ? cur / (float) max : 0.0f;
  }

  /**
   * Read current zoom ratio.
   *
   * @param camera to read parameters.
   * @return current camera zoom ratio.
   */
  public static float getZoomRatio(Camera camera) {
    return camera == null ? 0.0f : getZoomRatio(getParametersSafely(camera));
  }

  /**
   * Open camera and configure.
   *
   * @param callParameters request to setup camera.
   * @param display        to get display parameters.
   * @return configured open camera.
   * @throws RuntimeException if there is no camera or it cannot be opened.
   */
  public static Camera openCamera(Call.CallParameters callParameters, Display display) throws RuntimeException {
    // Returns null rather than throwing when no camera source is available. Camera.open itself
    // throws a RuntimeException if the camera cannot be opened.
    VideoModule.CameraSource cameraSource = getOrCreateProfile(callParameters);
    if (cameraSource == null) return null;
    Camera camera = Camera.open(cameraSource.id);
    // Each step below changes only the local parameters object. Nothing reaches the camera until
    // the single setParameters call.
    applyDisplayOrientation(camera, cameraSource, display);
    Camera.Parameters parameters = getParametersSafely(camera);
    // Preview size must come before picture size, because applyPictureSize matches the preview's
    // aspect ratio.
    applyPreviewSize(parameters, callParameters.getVideoProfile());
    applyPreviewFps(parameters, callParameters.getFramerate());
    applyPictureSize(parameters);
    applyFocusMode(parameters, callParameters.isAutofocus());
    applyFlashMode(parameters, callParameters.isCameraFlash());
    applyVideoStabilization(parameters, callParameters.isStabilization());
    applyColorEffect(parameters, callParameters.getCameraEffect());
    applyZoom(parameters, callParameters.getCameraZoom());
    // If the device rejects the combined parameters, the camera is still returned, opened but left
    // with its previous settings.
    try {
      camera.setParameters(parameters);
    } catch (RuntimeException ignored) {
    }
    return camera;
  }

  private static boolean isContinuousVideoFocus(Camera.Parameters parameters) {
    return parameters != null && Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(parameters.getFocusMode());
  }

  /**
   * Does camera continuous video focusing turned on.
   *
   * @param camera to read parameters.
   * @return true if camera continuous video focusing turned on.
   */
  public static boolean isContinuousVideoFocus(Camera camera) {
    return camera != null && isContinuousVideoFocus(getParametersSafely(camera));
  }

  /**
   * These checks read the supported list. The isX counterparts read the mode currently set.
   */
  private static boolean supportsContinuousVideoFocus(Camera.Parameters parameters) {
    return parameters != null && emptyIfNull(parameters.getSupportedFocusModes()).contains(
        Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
  }

  /**
   * Does started camera support continuous video focusing.
   *
   * @param camera to read parameters.
   * @return true is continuous video focusing is supported.
   */
  public static boolean supportsContinuousVideoFocus(Camera camera) {
    return camera != null && supportsContinuousVideoFocus(getParametersSafely(camera));
  }

  private static boolean supportsColorEffect(Camera.Parameters parameters, String color) {
    return parameters != null && emptyIfNull(parameters.getSupportedColorEffects()).contains(color);
  }

  /**
   * Does started camera support given color effect.
   *
   * @param camera to read parameters.
   * @param color to check.
   * @return true is camera supports given color effect.
   * @see Camera.Parameters#COLOR_EFFECT_NONE
   * @see Camera.Parameters#COLOR_EFFECT_MONO
   * @see Camera.Parameters#COLOR_EFFECT_NEGATIVE
   * @see Camera.Parameters#COLOR_EFFECT_SOLARIZE
   * @see Camera.Parameters#COLOR_EFFECT_SEPIA
   * @see Camera.Parameters#COLOR_EFFECT_POSTERIZE
   * @see Camera.Parameters#COLOR_EFFECT_WHITEBOARD
   * @see Camera.Parameters#COLOR_EFFECT_AQUA
   */
  public static boolean supportsColorEffect(Camera camera, String color) {
    return camera != null && supportsColorEffect(getParametersSafely(camera), color);
  }

  private static boolean supportsTorch(Camera.Parameters parameters) {
    return parameters != null && emptyIfNull(parameters.getSupportedFlashModes()).contains(Camera.Parameters.FLASH_MODE_TORCH);
  }

  /**
   * Does camera support torch mode.
   *
   * @param camera to read parameters.
   * @return true if camera supports torch.
   */
  public static boolean supportsTorch(Camera camera) {
    return camera != null && supportsTorch(getParametersSafely(camera));
  }

  private static boolean isTorchOn(Camera.Parameters parameters) {
    return parameters != null && Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
  }

  /**
   * Is current camera torch now on.
   *
   * @param camera to read parameters.
   * @return true if torch turned on.
   */
  public static boolean isTorchOn(Camera camera) {
    return camera != null && isTorchOn(getParametersSafely(camera));
  }

  private static boolean supportsFocusMode(Camera.Parameters parameters, String mode) {
    return parameters != null && emptyIfNull(parameters.getSupportedFocusModes()).contains(mode);
  }

  private static int rotationToDegrees(int rotation) {
    switch (rotation) {
      // Unknown rotation values fall through to 0 degrees.
      default:
      case Surface.ROTATION_0:
        return 0;
      case Surface.ROTATION_90:
        return 90;
      case Surface.ROTATION_180:
        return 180;
      case Surface.ROTATION_270:
        return 270;
    }
  }
}

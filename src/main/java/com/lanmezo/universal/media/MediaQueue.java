package com.lanmezo.universal.media;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmezo.universal.util.UniversalFeature;

import java.util.List;

import net.midanex.sdk.Rtcc;

/**
 * Task queue to save or upload the media files.
 */
public class MediaQueue {

  private final Context context;

  /**
   * Constructs a media queue instance.
   *
   * @param context a context, its application context is kept.
   */
  public MediaQueue(Context context) {
    // Only the application context is kept.
    this.context = context.getApplicationContext();

    // The exporter is registered only if the feature is enabled when the queue is built, once for
    // each MediaQueue constructed.
    if (UniversalFeature.MEDIA_EXPORT.isEnabled(context)) {
      final MediaExporter mediaExporter = MediaExporter.getInstance(context);

      Rtcc.instance().bus().register(mediaExporter);
    }
  }

  /**
   * Delete all local picture files.
   */
  public void clearCache() {
    // Deletes the whole universal/pictures tree, pending uploads included, on a new thread that is
    // not awaited.
    Runnable command = new Runnable() {
      @Override
      public void run() {
        MediaFiles.deleteRecursively(MediaFiles.getPicturesDir(context));
      }
    };

    new Thread(command).start();
  }

  /**
   * Start the upload service if there are pictures to upload.
   */
  public void startUpload() {
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        // The directory listing runs off the caller's thread.
        if (MediaFiles.hasUploads(context)) {
          UploaderService.launch(context);
        }
      }
    });
  }

  /**
   * Returns the list of images to upload.
   */
  public List<MediaFilePair> getPendingItems() {
    // Lists on the caller's thread; the meta file of a returned pair may not exist.
    return MediaFiles.listImagePairs(MediaFiles.getUploadsDir(context));
  }

}

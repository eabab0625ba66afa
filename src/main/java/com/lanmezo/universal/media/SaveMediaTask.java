/*
 * writeBitmap and writeMetadata write the two files of a pair to the paths MediaFiles derives from
 * the metadata, image first, and doInBackground returns a pair only when both succeed. On the main
 * thread, onPostExecute then schedules the uploader alarm for cloud pictures and posts the event
 * that MediaExporter.onMediaSavedEvent subscribes to. A null result posts nothing.
 */
package com.lanmezo.universal.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.lanmezo.universal.Universal;

import java.io.File;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.AppInfo;
import net.midanex.sdk.camera.Logger;

import okio.BufferedSink;
import okio.Okio;

/**
 * Asynchronously save the bitmap into local storage. Then post MediaSavedEvent to Rtcc event bus.
 */
public class SaveMediaTask extends AsyncTask<Void, Void, MediaFilePair> {
  protected final Bitmap bitmap;

  @SuppressLint("StaticFieldLeak")
  private final Context context;
  protected final Metadata metadata;

  public SaveMediaTask(Context context, Bitmap bitmap, Metadata metadata) {
    this.context = context;
    this.bitmap = bitmap;
    this.metadata = metadata;
  }

  private File writeBitmap() {
    File file = MediaFiles.getImageFile(context, metadata);
    log.debugFormat("writeBitmap(%s)", file.getAbsolutePath());
    BufferedSink io = null;
    try {
      // Closing inside the try means a failure while flushing the compressed bytes is caught and
      // returned as a null file; closeQuietly in finally covers the paths where the exception came
      // earlier.
      io = Okio.buffer(Okio.sink(file));
      MediaFiles.compress(bitmap, metadata, io.outputStream());
      io.close();
    } catch (Exception error) {
      Universal.getLog().logThrowable(error);
      return null;
    } finally {
      AppInfo.closeQuietly(io);
    }
    return file;
  }

  private File writeMetadata() {
    File file = MediaFiles.getMetaFile(context, metadata);
    log.debugFormat("writeMetadata(%s)", file.getAbsolutePath());
    BufferedSink io = null;
    try {
      io = Okio.buffer(Okio.sink(file));
      // Writes the metadata's JSON as UTF-8 to the .meta path that pairs with the image path from
      // writeBitmap.
      io.writeUtf8(metadata.toJson());
      io.close();
    } catch (Exception error) {
      Universal.getLog().logThrowable(error);
      return null;
    } finally {
      AppInfo.closeQuietly(io);
    }
    return file;
  }

  @Override
  protected MediaFilePair doInBackground(Void... voidArgs) {
    File imageFile = writeBitmap();
    // The meta file is written only after the image succeeds, and a failure in either step gives
    // null.
    if (imageFile == null) return null;
    File metaFile = writeMetadata();
    if (metaFile == null) return null;
    return new MediaFilePair(imageFile, metaFile);
  }

  @Override
  protected void onPostExecute(MediaFilePair session) {
    super.onPostExecute(session);
    if (session != null) {
      // A cloud picture waits in the uploads directory until the alarm hands it to the uploader
      // (once no call is live); the call screen sends UHD pictures itself.
      if (metadata.getStorage() == Metadata.Storage.CLOUD && metadata.getOrigin() != Metadata.Origin.UHD) {
        UploaderService.scheduleAlarm(context);
      }
      Rtcc.instance().bus().post(new MediaSavedEvent(session, metadata));
    }
  }

  private static final Logger log = Logger.getLogger("SaveMediaTask");

}

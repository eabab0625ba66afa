/*
 * Each run prepares one pair for UploaderService. doInBackground reads the image bytes and parses
 * the meta file off the main thread. On the main thread, onPostExecute reports the outcome as
 * onTaskStarted with the payload or as onTaskFailed. The service is held through a WeakReference,
 * so no callback fires once it has been collected.
 */
package com.lanmezo.universal.media;

import android.os.AsyncTask;
import android.util.Base64;

import com.lanmezo.universal.internal.call.CallLayoutHelper;

import java.lang.ref.WeakReference;

/**
 * Read the image and meta files and return the encoded data.
 */
class UploadTask extends AsyncTask<Void, Void, UploadTask.UploadPayload> {

  /**
   * Bundles the parsed metadata, the Base64 text of the image and the source pair, so the service
   * can send the upload and later act on the files.
   */
  static class UploadPayload {
    final Metadata metadata;
    final String encodedData;
    final MediaFilePair item;

    UploadPayload(Metadata metadata, String encodedData, MediaFilePair item) {
      this.metadata = metadata;
      this.encodedData = encodedData;
      this.item = item;
    }
  }

  private final WeakReference<UploaderService> serviceRef;
  private final MediaFilePair item;

  UploadTask(UploaderService service, MediaFilePair item) {
    this.serviceRef = new WeakReference<UploaderService>(service);
    this.item = item;
  }

  @Override
  protected UploadPayload doInBackground(Void... voids) {
    final byte[] imagePayload = CallLayoutHelper.readBytes(item.getImage());
    Metadata metadata = Metadata.fromJson(CallLayoutHelper.readText(item.getMetadata()));

    // An unreadable image or an unparsable meta file deletes the pair. The null result reaches
    // onPostExecute as onTaskFailed.
    if (imagePayload == null || metadata == null) {
      // Broken, just delete
      item.delete();
      return null;
    }

    // Every 3 input bytes become 4 characters, and Base64.DEFAULT also inserts line breaks, so a
    // 300-byte image gives 400 encoded characters plus newlines.
    final String encodedData = Base64.encodeToString(imagePayload, 0, imagePayload.length, Base64.DEFAULT);
    return new UploadPayload(metadata, encodedData, item);
  }

  @Override
  protected void onCancelled(UploadPayload payload) {
    super.onCancelled(payload);
    UploaderService service = serviceRef.get();
    if (service != null) {
      service.onTaskCancelled(item, payload);
    }
  }

  @Override
  protected void onPostExecute(UploadPayload payload) {
    super.onPostExecute(payload);
    UploaderService service = serviceRef.get();
    if (service != null) {
      if (payload == null) {
        service.onTaskFailed(item);
      } else {
        service.onTaskStarted(item, payload);
      }
    }
  }

}

/*
 * Parses the meta file of each given pair on a background thread and returns the parsed list to
 * UploaderService on the main thread through enqueueMetadatas, or through its cancel and failure
 * callbacks. The service is held weakly, so the task does not keep a destroyed service alive, and
 * its callbacks are skipped once it has been collected.
 */
package com.lanmezo.universal.media;

import android.os.AsyncTask;

import com.lanmezo.universal.internal.call.CallLayoutHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Load the metadata of the given media file pairs.
 */
public class MetadataLoadTask extends AsyncTask<Void, Void, List<Metadata>> {

  private final WeakReference<UploaderService> serviceRef;
  private final List<MediaFilePair> items;

  MetadataLoadTask(UploaderService service, List<MediaFilePair> items) {
    this.serviceRef = new WeakReference<UploaderService>(service);
    this.items = items;
  }

  @Override
  protected List<Metadata> doInBackground(Void... voids) {
    final List<Metadata> metadataList = new ArrayList<Metadata>();
    for (MediaFilePair pair : items) {
      // A pair whose meta text does not parse is deleted from disk and left out, so the returned
      // list can be shorter than items and holds no nulls.
      Metadata metadata = Metadata.fromJson(CallLayoutHelper.readText(pair.getMetadata()));

      if (metadata == null) {
        // Corrupted, just delete
        pair.delete();
      } else {
        metadataList.add(metadata);
      }
    }
    return metadataList;
  }

  @Override
  protected void onCancelled(List<Metadata> metadataList) {
    super.onCancelled(metadataList);
    UploaderService service = serviceRef.get();
    if (service != null) {
      service.onMetadataLoadCancelled(metadataList);
    }
  }

  @Override
  protected void onPostExecute(List<Metadata> metadataList) {
    super.onPostExecute(metadataList);
    UploaderService service = serviceRef.get();
    if (service != null) {
      if (metadataList == null) {
        service.onMetadataLoadFailed();
      } else {
        service.enqueueMetadatas(metadataList);
      }
    }
  }

}

/*
 * Rewrites the meta file of each Metadata in its storage folder on a background thread. It uses
 * the same paths as SaveMediaTask, so the rewritten files stay paired with their images.
 * doInBackground returns only the entries whose write succeeded, in input order; a failed entry is
 * logged and skipped without stopping the rest.
 */
package com.lanmezo.universal.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.lanmezo.universal.Universal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.midanex.sdk.camera.AppInfo;
import net.midanex.sdk.camera.Logger;

import okio.BufferedSink;
import okio.Okio;

/**
 * Asynchronously write the metadata list into local storage.
 */
public class SaveMetadataListTask extends AsyncTask<Void, Void, List<Metadata>>{
  private final List<Metadata> metadatas;

  @SuppressLint("StaticFieldLeak")
  private final Context context;

  public SaveMetadataListTask(Context context, List<Metadata> metadataList) {
    this.context = context;
    this.metadatas = metadataList;
  }

  private boolean writeMetadata(Metadata metadata) {
    File file = MediaFiles.getMetaFile(context, metadata);
    // Any existing meta file is removed first, then the whole JSON is written again.
    if (file.exists()) {
      file.delete();
    }
    log.debugFormat("writeMetadata(%s)", file.getAbsolutePath());
    BufferedSink io = null;
    try {
      io = Okio.buffer(Okio.sink(file));
      io.writeUtf8(metadata.toJson());
      io.close();
    } catch (Exception error) {
      Universal.getLog().logThrowable(error);
      return false;
    } finally {
      AppInfo.closeQuietly(io);
    }
    return true;
  }

  @Override
  protected List<Metadata> doInBackground(Void... voids) {
    List<Metadata> metas = new ArrayList<Metadata>();
    for (Metadata metadata : metadatas) {
      boolean result = writeMetadata(metadata);
      if (result) metas.add(metadata);
    }
    return metas;
  }

  @Override
  protected void onPostExecute(List<Metadata> metadataList) {
    super.onPostExecute(metadataList);
  }

  private static final Logger log = Logger.getLogger("SaveMetadataListTask");

}

/*
 * Copies pictures saved to local storage into the device's public Pictures directory when the
 * media export feature is on. onMediaSavedEvent receives each MediaSavedEvent from the Rtcc bus
 * and keeps it only if its storage and the feature allow it. withPermissions then checks that the
 * storage permissions are declared and granted, asking through PermissionsActivity if needed, and
 * PermissionedAction moves the copy onto an AsyncTask thread. exportFiles picks the destination
 * and copies the files, and the result is posted as a MediaExportedEvent and can be passed to the
 * media scanner. A single process-wide instance holds the application context.
 */
package com.lanmezo.universal.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lanmezo.universal.Attrs2;
import com.lanmezo.universal.ResourceIds;
import com.lanmezo.universal.permission.PermissionsActivity;
import com.lanmezo.universal.util.UniversalFeature;

import java.io.File;
import java.io.IOException;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.AppInfo;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.eventbus.Subscribe;

public final class MediaExporter {

  /**
   * READ_EXTERNAL_STORAGE is only added from Jelly Bean on; older releases get the write
   * permission alone. hasPermissions, the manifest check and the PermissionsActivity request all
   * use this same array.
   */
  private static final String[] requiredPermissions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      ? new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}
      : new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

  private final Context context;
  /**
   * Returned as is by exportDirectory whenever it is non-null, which skips the resource and
   * app-name lookup.
   */
  private File cachedDirectory;

  /**
   * The static instance keeps only the application context taken in the constructor, not an
   * Activity.
   */
  @SuppressLint("StaticFieldLeak")
  private static volatile MediaExporter instance;

  private MediaExporter(Context appContext) {
    this.context = appContext.getApplicationContext();
  }

  /**
   * Double-checked locking on the volatile field creates one instance. The context argument only
   * matters on the first call; later calls return the existing instance whatever context they
   * pass.
   */
  public static MediaExporter getInstance(Context context) {
    if (instance == null) {
      synchronized (MediaExporter.class) {
        if (instance == null) {
          instance = new MediaExporter(context.getApplicationContext());
        }
      }
    }
    return instance;
  }

  /**
   * Reads the app's own manifest with GET_PERMISSIONS and reports whether the permission appears
   * in requestedPermissions. If the package is not found or the permission is not listed, it logs
   * an error and returns false.
   */
  private boolean isPermissionRequested(String permission) {
    PackageManager packageManager = context.getPackageManager();
    try {
      PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
      String[] requestedPermissions = info.requestedPermissions;
      if (requestedPermissions != null) {
        for (String requested : requestedPermissions) {
          if (permission.equals(requested)) {
            return true;
          }
        }
      }
    } catch (PackageManager.NameNotFoundException exception) {
      log.logThrowable(exception);
    }

    log.error("Missing requested permission in AndroidManifest.xml: " + permission);

    return false;
  }

  /**
   * Run the action once the storage permissions are granted, requesting them if needed.
   */
  private void withPermissions(final PermissionedAction action) {
    // A permission missing from the manifest can never be granted at runtime, so the action is
    // dropped after the error log instead of prompting the user.
    for (String permission : requiredPermissions) {
      if (!isPermissionRequested(permission)) {
        return;
      }
    }
    if (hasPermissions(context, requiredPermissions)) {
      action.runInBackground();
    } else {
      // new Handler() binds to the calling thread's Looper, so this branch needs a thread that has
      // one; the result callback is delivered through it.
      Handler handler = new Handler();
      PermissionsActivity.ResultCallback callback = new PermissionsActivity.ResultCallback(handler) {
        @Override
        protected void onGranted() {
          action.runInBackground();
        }

        @Override
        protected void onDenied(boolean neverAskAgain) {
          // Denial, including the never-ask-again case, only shows a toast, and the export is not
          // retried.
          Toast.makeText(context, ResourceIds.universal_media_export_permission_required, Toast.LENGTH_SHORT).show();
        }
      };
      PermissionsActivity.start(context, callback, requiredPermissions);
    }
  }

  /** Copy the image file, and the meta file if requested, to the public pictures directory. */
  private MediaFilePair exportFiles(MediaFilePair pair, Metadata metadata, boolean onlyImageFile) throws IOException {
    // With a metadata path, the name becomes a file under Pictures. For example, pathName
    // "trip/photo1" with a JPG extension gives Pictures/trip/photo1.jpg, plus
    // Pictures/trip/photo1.meta when the flag is set. Any extension other than PNG or JPG leaves
    // the name bare.
    if (metadata != null && !TextUtils.isEmpty(metadata.pathName)) {
      File file = publicPictureFile(metadata.pathName);

      File parent = file.getParentFile(); // *world readable
      // Creates any missing folders of the path before the copies write into them.
      parent.mkdirs();

      String extension = null;
      switch (metadata.getExtension()) {
        case PNG:
          extension = ".png";
          break;

        case JPG:
          extension = ".jpg";
          break;

        default:
          extension = "";

      }

      String imageFileName = file.getName() + extension;
      log.debugFormat("Exporting image [%s] -> [%s][%s]", pair.getImage().getAbsolutePath(), parent.getAbsolutePath(),
          imageFileName);
      File exportedImage = pair.copyImageTo(parent, imageFileName);

      File exportedMeta;
      // When the flag is true, the meta file is copied next to the image. Otherwise the source
      // meta file is deleted, and its File, which no longer exists on disk, is returned in the
      // pair.
      if (onlyImageFile) {
        String metaFileName = file.getName() + ".meta";
        log.debugFormat("Exporting metadata [%s] -> [%s][%s]", pair.getMetadata().getAbsolutePath(), parent.getAbsolutePath(),
            metaFileName);
        exportedMeta = pair.copyMetadataTo(parent, metaFileName);
      } else {
        exportedMeta = pair.getMetadata();
        exportedMeta.delete();
      }
      return new MediaFilePair(exportedImage, exportedMeta);
    } else {
      // Without a path, the image and meta keep their original names inside exportDirectory().
      File dir = exportDirectory();
      dir.mkdirs();
      log.debugFormat("Exporting image [%s] -> [dir] [%s]", pair.getImage().getAbsolutePath(), dir.getAbsolutePath());
      File exportedImage = pair.copyImageTo(dir, pair.getImage().getName());

      File exportedMeta;
      if (onlyImageFile) {
        log.debugFormat("Exporting metadata [%s] -> [dir] [%s]", pair.getMetadata().getAbsolutePath(), dir.getAbsolutePath());
        exportedMeta = pair.copyMetadataTo(dir, pair.getMetadata().getName());
      } else {
        exportedMeta = pair.getMetadata();
        exportedMeta.delete();
      }
      return new MediaFilePair(exportedImage, exportedMeta);
    }
  }


  /** Get the export directory. */
  private File exportDirectory() {
    if (cachedDirectory != null) {
      return cachedDirectory;
    } else {
      // A non-empty export directory resource wins. Otherwise the app name is used, with each run
      // of characters outside letters, digits, underscore, dot and space replaced by one
      // underscore, so "My App: Pro!" becomes "My App_ Pro_".
      String exportDirectory = context.getString(ResourceIds.universal_feature_media_export_directory);
      if (!TextUtils.isEmpty(exportDirectory)) {
        return publicPictureFile(exportDirectory);
      } else {
        final String appName = AppInfo.getAppName(context);
        return publicPictureFile(appName.replaceAll("[^\\w. ]+", "_"));
      }
    }
  }

  private static boolean hasPermissions(Context context, String... permissions) {
    for (String permission : permissions) {
      // 0 is PackageManager.PERMISSION_GRANTED; any other result for any listed permission fails
      // the whole check.
      if (ContextCompat.checkSelfPermission(context, permission) != 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Resolves the path against the shared external Pictures directory, so nested paths such as
   * "a/b" are allowed.
   */
  private static File publicPictureFile(String path) {
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) /* *world readable */,
        path);
  }


  /** Scan the exported files to notify a data change to a media scanner. */
  private void scanFiles(String... filenames) {
    final MediaScannerConnection.OnScanCompletedListener completedListener = new MediaScannerConnection.OnScanCompletedListener() {
      @Override
      public void onScanCompleted(String path, Uri uri) {
        log.debug("onScanCompleted() called with: path = [" + path + "], uri = [" + uri + "]");
      }
    };
    // The null MIME-type array lets the scanner infer each file's type; the listener only logs
    // completion.
    MediaScannerConnection.scanFile(context, filenames, null, completedListener);
  }

  @Subscribe
  public final void onMediaSavedEvent(final MediaSavedEvent event) {
    final Metadata metadata = event.getMetadata();
    // If either condition fails, no permission prompt is shown and nothing is copied.
    if (metadata.getStorage() == Metadata.Storage.LOCAL /* MEDIA_EXPORT is applied only to LOCAL(SDCard) storage */
        && UniversalFeature.MEDIA_EXPORT /* feature must be enabled */.isEnabled(context)) {
      withPermissions(new PermissionedAction() {
        @Override
        void doWork() {
          // Both resource flags are read inside doWork, on the background thread, at the time of
          // each export.
          boolean exportMeta = context.getResources().getBoolean(Attrs2.universal_feature_media_export_meta);
          boolean mediaScan = context.getResources().getBoolean(Attrs2.universal_feature_media_export_scan);
          MediaFilePair session = event.getSession();
          MediaExportedEvent exported = null;
          try {
            // The MediaExportedEvent is posted before the scan starts, and only the exported image
            // path is scanned, never the meta file.
            MediaFilePair exportPair = exportFiles(session, metadata, exportMeta);
            exported = new MediaExportedEvent(exportPair, metadata);
            Rtcc.instance().bus().post(exported);
            if (mediaScan) {
              String imageFile = exportPair.getImage().getAbsolutePath();
              scanFiles(imageFile);
            }
          } catch (IOException e) {
            // An IOException from the copy is only logged: no MediaExportedEvent is posted and no
            // scan runs.
            log.logThrowable(e);
          }
        }
      });
    }
  }


  private static final Logger log = Logger.getLogger("MediaExporter");

  /**
   * Wraps the export work so it runs the same way whether the permissions were already granted or
   * are granted later through the callback.
   */
  private static abstract class PermissionedAction {

    private void runInBackground() {
      // AsyncTask.execute runs the Runnable on AsyncTask's serial executor, so exports queue
      // behind other work submitted there and the caller's thread does not wait.
      AsyncTask.execute(new Runnable() {
        @Override
        public void run() {
          doWork();
        }
      });
    }

    abstract void doWork();
  }


}

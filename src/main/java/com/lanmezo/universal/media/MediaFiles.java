/*
 * Lays out the app-private picture folders under the internal files directory and maps each
 * Metadata to the image and meta files it is saved as. getStorageDir chooses among the uploads,
 * exports and locals folders, and getImageFile and getMetaFile build matching names there.
 * listImagePairs rebuilds the same pairs from a folder by swapping each image's extension for
 * ".meta". Each directory getter creates its folder when called, and the remaining helpers
 * compress bitmaps, test for pending uploads and delete files.
 */
package com.lanmezo.universal.media;

import android.content.Context;
import android.graphics.Bitmap;

import com.lanmezo.universal.util.UniversalFeature;

import java.io.File;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class MediaFiles {

  /**
   * Lower-casing with Locale.US makes "IMG.JPG" and "a.Png" match whatever the device locale. Only
   * .png and .jpg count, so .meta and .jpeg files are skipped.
   */
  private static final FilenameFilter imageFilter = new FilenameFilter() {
    @Override
    public boolean accept(File dir, String filename) {
      filename = filename.toLowerCase(Locale.US);
      return filename.endsWith(".png") || filename.endsWith(".jpg");
    }
  };

  /**
   * Compress the bitmap image to the output stream.
   */
  static void compress(Bitmap image, Metadata metadata, OutputStream outputStream) {
    Bitmap.CompressFormat format;
    // JPG maps to JPEG and every other extension falls back to PNG; the quality of 100 has no
    // effect for PNG, which is lossless.
    switch (metadata.getExtension()) {
      case JPG:
        format = Bitmap.CompressFormat.JPEG;
        break;

      default:
        format = Bitmap.CompressFormat.PNG;
    }
    image.compress(format, 100, outputStream);
  }

  /**
   * Delete a directory recursively.
   */
  static boolean deleteRecursively(File directory) {
    // Deletes children depth-first and stops at the first failure, returning false and leaving the
    // remaining entries in place. A null listFiles result counts as empty, and a plain file is
    // simply deleted.
    if (directory.isDirectory()) {
      File[] children = directory.listFiles();
      for (File child : children != null ? children : new File[0]) {
        if (!deleteRecursively(child)) {
          return false;
        }
      }
    }

    return directory.delete();
  }

  /**
   * Delete the files of the uploads directory whose names start with the given prefix.
   */
  static List<String> deleteFilesWithPrefix(Context context, final String prefix) {
    // Only top-level entries of the uploads directory are matched, case-sensitively. The returned
    // names are those whose delete succeeded, so an empty list can mean either no match or that
    // every delete failed.
    FilenameFilter filter = new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        return filename.startsWith(prefix);
      }
    };
    File directory = getUploadsDir(context);
    File[] files = directory.listFiles(filter);
    List<String> deleted = new ArrayList<String>();
    if (files != null) {
      for (File file : files) {
        if (file.delete()) {
          deleted.add(file.getName());
        }
      }
    }
    return deleted;
  }

  private static File ensureDirectory(Context context, String name) {
    // mkdirs runs on every call, so each getter below hands back a folder that exists whenever
    // creation succeeds.
    File dir = new File(context.getFilesDir(), name);
    dir.mkdirs();
    return dir;
  }

  /**
   * Returns the directory to store the images when the media export feature is enabled.
   */
  static File getExportsDir(Context context) {
    return ensureDirectory(context, "universal/pictures/exports/");
  }

  /**
   * Returns the directory for failed pictures.
   */
  static File getFailuresDir(Context context) {
    return ensureDirectory(context, "universal/pictures/failures/");
  }

  /**
   * Returns the directory to store the local images.
   */
  static File getLocalsDir(Context context) {
    return ensureDirectory(context, "universal/pictures/locals/");
  }

  /**
   * Get the meta filename for the image file.
   */
  private static String metaFileName(File image) {
    // Only the last extension is swapped: "photo.jpg" gives "photo.meta" and "a.b.png" gives
    // "a.b.meta". A leading dot is not taken as an extension, so ".x" gives ".x.meta".
    String filename = image.getName();
    int dot = filename.lastIndexOf('.');
    if (dot > 0) {
      filename = filename.substring(0, dot) + ".meta";
    } else {
      filename += ".meta";
    }
    return filename;
  }

  /**
   * Returns the directory path to cache the images.
   */
  static File getPicturesDir(Context context) {
    return ensureDirectory(context, "universal/pictures/");
  }

  private static File getStorageDir(Context context, Metadata metadata) {
    // CLOUD pictures, and UHD-origin pictures of any storage, go to uploads. Other pictures go to
    // exports when the media export feature is on, and to locals otherwise.
    switch (metadata.getStorage()) {
      case CLOUD:
        return getUploadsDir(context);

      default:
        if (metadata.getOrigin() == Metadata.Origin.UHD) {
          return getUploadsDir(context);
        }
        return UniversalFeature.MEDIA_EXPORT.isEnabled(context) ? getExportsDir(context) : getLocalsDir(context);
    }
  }

  /**
   * Returns the directory path to store the images to upload later.
   */
  static File getUploadsDir(Context context) {
    return ensureDirectory(context, "universal/pictures/uploads/");
  }

  private static boolean hasImages(File directory) {
    File[] files = directory.listFiles(imageFilter);
    return files != null && files.length > 0;
  }

  /**
   * Check whether there are any pictures to upload.
   */
  static boolean hasUploads(Context context) {
    return hasImages(getUploadsDir(context));
  }

  /**
   * List all the {@link MediaFilePair} in the given directory.
   */
  static List<MediaFilePair> listImagePairs(File directory) {
    // Pairs are built from image names alone, so a pair's meta File may not exist. The order
    // follows listFiles and is not sorted.
    File[] files = directory.listFiles(imageFilter);
    if (files == null || files.length == 0) {
      return Collections.emptyList();
    }

    final List<MediaFilePair> pairs = new ArrayList<MediaFilePair>(files.length);
    for (File image : files) {
      File meta = new File(directory, metaFileName(image));
      pairs.add(new MediaFilePair(image, meta));
    }

    return pairs;
  }

  static File getImageFile(Context context, Metadata metadata) {
    File dir = getStorageDir(context, metadata);
    // Falls back to the timestamp when filename is null. For example, timestamp 42 with a PNG
    // extension gives "42.png", and getMetaFile gives "42.meta" in the same folder, which is the
    // name metaFileName derives for listImagePairs.
    String filename = metadata.filename != null ? metadata.filename : String.valueOf(metadata.timestamp);
    switch (metadata.getExtension()) {
      case JPG:
        filename += ".jpg";
        break;
      default:
        filename += ".png";
    }
    return new File(dir, filename);
  }

  static File getMetaFile(Context context, Metadata metadata) {
    String filename = metadata.filename != null ? metadata.filename : String.valueOf(metadata.timestamp);
    return new File(getStorageDir(context, metadata), filename + ".meta");
  }

}

/*
 * Holds an image file and its metadata file as one unit and copies, moves or deletes them together
 * or separately. Copies stream bytes through Okio. The move methods either copy and then delete,
 * or rename in place. Equality and hashing depend only on the two file paths.
 */
package com.lanmezo.universal.media;

import com.lanmezo.universal.util.AppUtils;

import java.io.File;
import java.io.IOException;

import net.midanex.sdk.camera.AppInfo;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public final class MediaFilePair {
    private final File image;
    private final File metadata;
    /**
     * The image size is read once, at construction. File.length() gives 0 for a missing file, and
     * the value does not follow later changes to the file.
     */
    private final long lengthInBytes;

    public MediaFilePair(File image, File metadata) {
        this.image = image;
        this.metadata = metadata;
        this.lengthInBytes = image.length();
    }

    private static void copyFile(final File src, final File dest) throws IOException {
        BufferedSource bufferedSource = null;
        BufferedSink bufferedSink = null;
        try {
            bufferedSource = Okio.buffer(Okio.source(src));
            bufferedSink = Okio.buffer(Okio.sink(dest));
            bufferedSink.writeAll(bufferedSource);
            // Closing the sink here flushes the buffered bytes, so a write failure surfaces as an
            // IOException. The quiet closes in finally cover the paths where an earlier step
            // threw.
            bufferedSink.close();
        } finally {
            AppInfo.closeQuietly(bufferedSink);
            AppInfo.closeQuietly(bufferedSource);
        }
    }

    public File copyImageTo(final File destinationDir, final String name)
        throws IOException {
        // The mkdirs result is ignored; if the directory still does not exist, opening the
        // destination sink throws an IOException.
        destinationDir.mkdirs();
        File image = getImage();
        File dest = new File(destinationDir, name);
        copyFile(image, dest);
        return dest;
    }

    public File copyMetadataTo(final File destinationDir, final String name)
        throws IOException {
        destinationDir.mkdirs();
        File metadata = getMetadata();
        File dest = new File(destinationDir, name);
        copyFile(metadata, dest);
        return dest;
    }

    public boolean delete() {
        // Short-circuits: when the image cannot be deleted, the metadata file is left in place and
        // false is returned.
        return deleteImage() && deleteMetadata();
    }

    public boolean deleteImage() {
        return image.delete();
    }

    public boolean deleteMetadata() {
        return metadata.delete();
    }

    /**
     * Equality compares both paths but not the cached length, which keeps it consistent with
     * hashCode.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) return false;

        com.lanmezo.universal.media.MediaFilePair pair = (com.lanmezo.universal.media.MediaFilePair) o;

        if (!image.equals(pair.image)) return false;
        return metadata.equals(pair.metadata);

    }

    public File getImage() {
        return image;
    }

    public long getLengthInBytes() {
        return lengthInBytes;
    }

    public File getMetadata() {
        return metadata;
    }

    public int hashCode() {
        int result = image.hashCode();
        result = 31 * result + metadata.hashCode();
        return result;
    }

    public File moveImageTo(final File dir) throws IOException {
        return moveImageTo(dir, getImage().getName());
    }

    public File moveImageTo(final File dir, final String filename) throws IOException {
        // Copy first, then delete: if the copy throws, the original stays. The delete result is
        // ignored, so the copy is returned either way.
        final File dest = copyImageTo(dir, filename);
        getImage().delete();
        return dest;
    }

    public File moveMetadataTo(final File dir) throws IOException {
        return moveMetadataTo(dir, getMetadata().getName());
    }

    public File moveMetadataTo(final File dir, final String filename) throws IOException {
        final File dest = copyMetadataTo(dir, filename);
        getMetadata().delete();
        return dest;
    }

    public boolean moveTo(final File dir) {
        // Both renames are attempted even when the first fails, so a partial move shows up only as
        // a false result. The files keep their names in the new directory.
        final boolean imageMoved = image.renameTo(new File(dir, image.getName()));
        final boolean metadataMoved = metadata.renameTo(new File(dir, metadata.getName()));
        return imageMoved && metadataMoved;
    }

    public String toString() {
        return "Media{" +
            "image=" + image +
            ", metadata=" + metadata +
            ", lengthInBytes=" + AppUtils.formatFileSize(lengthInBytes) +
            '}';
    }
}

/*
 * Names each report kind and maps it to files under filesDir/universal/reports/: a live file named
 * just by the suffix, such as logcat.gz, and archives named by creation time in milliseconds plus
 * the extension, such as 1234.logcat.gz. Because listReports matches on the extension with its
 * leading dot, the live file name never matches, so listing, pruning and deleting archives leave
 * it alone.
 */
package com.lanmezo.extras.debug;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

enum ReportType {
    MEDIA("media.gz"),
    LOGCAT("logcat.gz");

    private static final File[] NO_FILES = new File[]{};
    private final String suffix;
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day; newReportFile deletes archives whose last change
     * is older.
     */
    private static final long maxAge = 24 * 3600 * 1000;

    private ReportType(String suffix) {
        this.suffix = suffix;
    }

    private String extension() {
        return "." + suffix;
    }

    public File getFile(Context context) {
        final File dir = new File(context.getFilesDir(), "universal/reports/");
        dir.mkdirs();
        return new File(dir, suffix);
    }

    public void deleteReports(Context context, boolean spareCurrentFile) {
        if (!spareCurrentFile) {
            getFile(context).delete();
        }
        for (File file : listReports(context)) {
            file.delete();
        }
    }

    public File newReportFile(Context context) {
        final long timestamp = System.currentTimeMillis();
        for (File file : listReports(context)) {
            if (timestamp - file.lastModified() > maxAge) {
                file.delete();
            }
        }
        final File dir = new File(context.getFilesDir(), "universal/reports/");
        dir.mkdirs();
        return new File(dir, timestamp + extension());
    }

    public File[] listReports(Context context) {
        final String extension = extension();
        final File[] files = new File(context.getFilesDir(), "universal/reports/").listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(extension);
            }
        });
        if (files == null) {
            return NO_FILES;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // Names compare as text in reverse, so the newest comes first while all timestamps
                // have the same number of digits.
                return o2.getName().compareTo(o1.getName());
            }
        });
        return files;
    }

    public void clearAll(Context context) {
        deleteReports(context, false);
    }

}

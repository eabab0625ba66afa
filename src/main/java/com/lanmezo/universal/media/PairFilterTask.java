/*
 * Calls MediaFiles.deleteFilesWithPrefix for each given name on a background thread. It keeps, in
 * input order, the names whose returned list has exactly two entries. The kept names reach the
 * callback from onPostExecute, which runs on the main thread.
 */
package com.lanmezo.universal.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import java.util.LinkedList;
import java.util.List;

public class PairFilterTask extends AsyncTask<Void, Void, List<String>> {

    public interface ResultCallback {
        void onResult(final List<String> names);
    }

    @SuppressLint("StaticFieldLeak")
    private Context context;
    private List<String> names;
    private ResultCallback callback;

    public PairFilterTask(Context context, List<String> names, ResultCallback callback) {
        this.context = context;
        this.names = names;
        this.callback = callback;
    }

    @Override
    protected List<String> doInBackground(final Void... voids) {
        final List<String> list = new LinkedList<>();
        for (String name: names) {
            final List<String> files = MediaFiles.deleteFilesWithPrefix(context, name);
            // Any other size drops the name. E.g. for names a and b with results of sizes 2 and 1,
            // the callback receives only a.
            if (files.size() == 2) {
                list.add(name);
            }
        }
        return list;
    }

    @Override
    protected void onPostExecute(List<String> strings) {
        super.onPostExecute(strings);
        callback.onResult(strings);
    }
}

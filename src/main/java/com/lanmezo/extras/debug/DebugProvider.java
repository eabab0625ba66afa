package com.lanmezo.extras.debug;

import androidx.core.content.FileProvider;

/**
 * The FileProvider that shares the report attachments (authority
 * "&lt;package&gt;.universaldebugprovider", paths in universal_extras_debug_file_provider_paths).
 * Android creates it at the app's start, after UniversalInitProvider, and it sets the debug
 * settings going there.
 */
public class DebugProvider extends FileProvider {

    @Override
    public boolean onCreate() {
        Debug.instance(getContext());
        return super.onCreate();
    }
}

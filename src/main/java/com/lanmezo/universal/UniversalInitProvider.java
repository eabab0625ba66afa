package com.lanmezo.universal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lanmezo.universal.util.UniversalFeature;

/**
 * Initializes Universal when the application starts, before any activity: Android creates this
 * provider at launch. Its enabled flag and init order are the resources
 * {@code universal_init_provider_enabled} and {@code universal_init_provider_order}. It serves no
 * data.
 */
public class UniversalInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        Universal.init(getContext());
        // Throws on a feature combination that can't work, so a bad build fails at start.
        UniversalFeature.validate(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId of firebase-iid, which is not served.
 * The token is made on this device: random, kept in the private preferences
 * "firebase_instance_id" until deleteInstanceId() removes it. A newly made token is handed, as a
 * real new token is, to the app's FirebaseMessagingService (the service that declares the
 * com.google.firebase.MESSAGING_EVENT action) through an intent with the
 * com.google.firebase.messaging.NEW_TOKEN action. Like the library, it works on the default
 * FirebaseApp, which must be initialised first.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private final FirebaseApp app;
    private final Context context;
    private final SharedPreferences preferences;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
        this.context = app.getApplicationContext();
        this.preferences = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
    }

    /**
     * One instance per default FirebaseApp, as the library's component.
     *
     * @throws IllegalStateException when the default FirebaseApp is not initialised.
     */
    public static synchronized FirebaseInstanceId getInstance() {
        final FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseInstanceId(app);
        }
        return instance;
    }

    /**
     * Returns a completed task with the kept token, making one first when there is none.
     */
    public Task<InstanceIdResult> getInstanceId() {
        final String token;
        boolean created = false;
        synchronized (this) {
            String kept = preferences.getString(KEY_TOKEN, null);
            if (kept == null) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                kept = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                preferences.edit().putString(KEY_TOKEN, kept).apply();
                created = true;
            }
            token = kept;
        }
        if (created) {
            deliverNewToken(token);
        }
        return Tasks.forResult((InstanceIdResult) new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }

    /**
     * Forgets the token; the next getInstanceId() makes a new one. Blocking, so off the main
     * thread as with the library.
     */
    public void deleteInstanceId() throws IOException {
        if (!preferences.edit().remove(KEY_TOKEN).commit()) {
            throw new IOException("Could not delete the instance id");
        }
    }

    private void deliverNewToken(String token) {
        final String packageName = context.getPackageName();
        final Intent query = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(packageName);
        final ResolveInfo service = context.getPackageManager().resolveService(query, 0);
        if (service == null || service.serviceInfo == null) {
            return;
        }
        final Intent intent = new Intent("com.google.firebase.messaging.NEW_TOKEN")
                .setClassName(packageName, service.serviceInfo.name)
                .putExtra("token", token);
        context.startService(intent);
    }
}

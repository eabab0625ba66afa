/*
 * Foreground service that uploads a list of content Uris, one file at a time, into a server-side
 * upload session. A start intent carries the usecase, reference, object id and Uri strings.
 * createUploadSession posts them and reads the session id and upload URL from the JSON reply.
 * uploadNextFile then walks the list, sending each file as a multipart form to that URL, while
 * uploadCallback advances on success or resends the same file after 1 to 10 seconds. Pause, resume
 * and cancel arrive as further intents, often from notification buttons through
 * OfflineNotificationActionReceiver. handler and currentCall are what stopUpload and a new start
 * tear down.
 */
package com.lanmezo.universal.media.offline;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lanmezo.universal.Drawables;
import com.lanmezo.universal.ResourceIds;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.api.ApiProvider;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.internal.ui.NotificationChannelType;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import net.midanex.sdk.Rtcc;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineMediaService extends Service {
    /**
     * Extra keys for the start intent; the three flags below instead mark a control intent, read
     * in the order pause, resume, cancel.
     */
    private static String KEY_USECASE = "string_usecase";
    private static String KEY_REFERENCE = "string_reference";
    private static String KEY_OBJECT_ID = "string_object_id";
    private static String KEY_URI_LIST = "string_uri_list";
    private static String EXTRA_PAUSED = "service_is_paused";
    private static String EXTRA_RESUMED = "service_is_resumed";
    private static String EXTRA_CANCELLED = "service_is_cancelled";
    private String usecase;
    private String reference;
    private String objectId;
    /**
     * Parameters of the most recent start intent, replaced on each new start.
     */
    private List<Uri> uris;
    /**
     * LocalBinder has no members, so a bound client gets no access to the upload state.
     */
    private IBinder binder = new LocalBinder();
    private Handler handler;
    /**
     * Read only in uploadChunk, so pausing does not stop a call already in flight; that call still
     * finishes, its callback moves on, and the next uploadChunk sees the flag.
     */
    private boolean paused = false;

    /**
     * Both set from the session reply; uploadId is later sent as the Bearer value of every file
     * upload.
     */
    private String uploadId;
    private String uploadUrl;
    private Iterator<Uri> uriIterator;
    /**
     * 1-based position of the file being sent; 0 right after the session opens, before the first
     * file.
     */
    private int currentIndex;

    /**
     * The latest session or file call, kept so a cancel or a new start can abort it.
     */
    private Call<ResponseBody> currentCall;
    /**
     * Parts of the current file, kept so a retry or resume resends the same file without reading
     * the Uri again.
     */
    MultipartBody.Part namePart;
    MultipartBody.Part filePart;

    /**
     * Uses startForegroundService on API 26 and up, like the other static starters.
     */
    public static void startCancel(Context context) {
        Intent intent = new Intent(context, OfflineMediaService.class);
        intent.putExtra(EXTRA_CANCELLED, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private void createUploadSession() {
        final Agent agent = Universal.getAgentManager()
                .getAgent();

        // With no agent nothing is sent and no retry is scheduled.
        if (agent == null) {
            return;
        }

        // The session is sized by the Uri count; its auth value uses a "Token " prefix, unlike the
        // "Bearer " file upload calls.
        currentCall = createApi(agent.getEnv())
                .createSession(
                        "Token " + Universal.getAgentManager().getAgent().getToken(),
                        new SessionRequest(uris.size(), usecase, reference, objectId)
                );
        currentCall.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            try {
                                // ResponseBody.string() reads and closes the body, so it is read
                                // once here; the reply must hold data.id and
                                // data.attributes.uploadUrl.
                                JSONObject object = new JSONObject(response.body().string());
                                uploadId = object.getJSONObject("data").getString("id");
                                uploadUrl = object.getJSONObject("data").getJSONObject("attributes").getString("uploadUrl");
                                // A fresh iterator and index 0, so the first uploadNextFile sends
                                // the first Uri as file 1.
                                uriIterator = uris.iterator();
                                currentIndex = 0;
                                uploadNextFile();
                            } catch (JSONException e) {
                                // A malformed reply or read error is only logged; no file upload
                                // or retry follows.
                                Universal.getLog().logThrowable(e);
                            } catch (IOException e) {
                                Universal.getLog().logThrowable(e);
                            }
                        } else {
                            // Any unsuccessful status or empty body retries the whole session
                            // request after 1 to 10000 ms.
                            int interval = 1 + new Random().nextInt(10000);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    createUploadSession();
                                }
                            }, interval);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                        // A call cancelled by stopUpload or a new start is not retried.
                        if (call.isCanceled()) {
                            return;
                        }
                        int interval = 1 + new Random().nextInt(10000);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                createUploadSession();
                            }
                        }, interval);
                    }
                });
    }

    private void showNotification(Context context, Notification notification) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // The same id as startForeground, so each notify replaces the foreground notification
            // instead of adding one.
            notificationManager.notify(NotificationChannelType.OFFLINE_MEDIA_UPLOADER.getChannelIdRes(), notification);
        }
    }

    /**
     * Turns the action strings set on the notification PendingIntents into service intents; any
     * other action is ignored.
     */
    public static class OfflineNotificationActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "OFFLINE_UPLOAD_RESUME":
                        OfflineMediaService.startResume(context);
                        break;
                    case "OFFLINE_UPLOAD_PAUSE":
                        OfflineMediaService.startPause(context);
                        break;
                    case "OFFLINE_UPLOAD_CANCEL":
                        OfflineMediaService.startCancel(context);
                }
            }
        }
    }

    public class LocalBinder extends Binder {

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private static OfflineMediaApi createApi(Environment environment) {
        return ApiProvider.create(OfflineMediaApi.class, environment);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Shared by every file call: success moves to the next Uri, while any other status or a
     * transport failure resends the current parts after 1 to 10000 ms through uploadChunk, which
     * checks the pause flag first.
     */
    private Callback<ResponseBody> uploadCallback = new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            if (response.isSuccessful()) {
                uploadNextFile();
            } else {
                int interval = 1 + new Random().nextInt(10000);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uploadChunk();
                    }
                }, interval);
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable throwable) {
            // Cancelled calls end here without a retry, as in createUploadSession.
            if (call.isCanceled()) {
                return;
            }
            int interval = 1 + new Random().nextInt(10000);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    uploadChunk();
                }
            }, interval);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A sticky restart after the process was killed brings no intent, and the upload it ran
        // is gone with the process.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Only one branch runs per intent: pause wins over resume, resume over cancel, and an
        // intent with none of the flags starts a new upload.
        boolean shouldPause = intent.getBooleanExtra(EXTRA_PAUSED, false);
        boolean shouldResume = intent.getBooleanExtra(EXTRA_RESUMED, false);
        boolean shouldCancel = intent.getBooleanExtra(EXTRA_CANCELLED, false);

        if (shouldPause) {
            pause();
        } else if (shouldResume) {
            resume();
        } else if (shouldCancel) {
            stopUpload();
        } else {
            // The channel is registered before the notification is built for it; on API 26 and up
            // the service must call startForeground soon after startForegroundService, which the
            // starters use.
            NotificationChannelType.OFFLINE_MEDIA_UPLOADER.register(OfflineMediaService.this);
            Notification notification = buildProgressNotification(this);
            showNotification(this, notification);
            startForeground(NotificationChannelType.OFFLINE_MEDIA_UPLOADER.getChannelIdRes(), notification);
            // onStartCommand runs on the main thread, so all retries scheduled on this handler run
            // there too. A previous upload's retries and call in flight end here.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (currentCall != null) {
                currentCall.cancel();
            }
            handler = new Handler();

            usecase = intent.getStringExtra(KEY_USECASE);
            reference = intent.getStringExtra(KEY_REFERENCE);
            objectId = intent.getStringExtra(KEY_OBJECT_ID);
            uris = toUriList(intent.getStringArrayListExtra(KEY_URI_LIST));

            createUploadSession();
        }

        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    /**
     * Parses each string with Uri.parse into a new list in the same order; an empty list gives an
     * empty result.
     */
    private static List<Uri> toUriList(List<String> uriList) {
        final LinkedList<Uri> uris = new LinkedList<>();

        for (String uri : uriList) {
            uris.add(Uri.parse(uri));
        }

        return uris;
    }

    /**
     * Starts uploading the files, in list order, into a new session for the usecase, reference
     * and object id.
     */
    public static void start(Context context, String usecase, String reference, String objectId, ArrayList<String> uris) {
        Intent intent = new Intent(context, OfflineMediaService.class);
        intent.putExtra(KEY_USECASE, usecase);
        intent.putExtra(KEY_REFERENCE, reference);
        intent.putExtra(KEY_OBJECT_ID, objectId);
        intent.putStringArrayListExtra(KEY_URI_LIST, uris);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void startPause(Context context) {
        Intent intent = new Intent(context, OfflineMediaService.class);
        intent.putExtra(EXTRA_PAUSED, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Only sets the flag and shows the pausing notification; the paused notification with a resume
     * button appears once uploadChunk next runs.
     */
    private void pause() {
        paused = true;
        showNotification(this, buildPausingNotification(this));
    }

    /**
     * Example with three Uris: after the session opens, successive calls raise currentIndex to 1,
     * 2 and 3, posting a progress event and notification each time; after the third success
     * hasNext is false and stopUpload posts (false, 3, 3).
     */
    private void uploadNextFile() {
        if (!uriIterator.hasNext()) {
            stopUpload();
        } else {
            currentIndex++;

            showNotification(this, buildProgressNotification(this));
            Rtcc.instance()
                    .bus()
                    .post(new MediaOptions(true, uris.size(), currentIndex));

            // FileUtils resolves the Uri to a File and gives its MIME type for the request body.
            File file = FileUtils.getFile(this, uriIterator.next());

            RequestBody requestFile =
                    RequestBody.create(MediaType.parse(FileUtils.getMimeType(file)), file);

            // The name part carries the 1-based index as text, e.g. "2" for the second file, while
            // the file part keeps the file's own name.
            namePart = MultipartBody.Part.createFormData("name", Integer.toString(currentIndex));
            filePart = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

            uploadChunk();
        }
    }

    public static void startResume(Context context) {
        Intent intent = new Intent(context, OfflineMediaService.class);
        intent.putExtra(EXTRA_RESUMED, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private void resume() {
        paused = false;
        // uploadChunk resends the current parts from the start, and the progress notification then
        // replaces the paused one.
        uploadChunk();
        showNotification(this, buildProgressNotification(this));
    }

    /**
     * Sends the current parts, or while paused only shows the paused notification and leaves them
     * waiting for resume; a missing agent ends the whole upload.
     */
    private void uploadChunk() {
        if (!paused) {
            Agent agent = Universal.getAgentManager().getAgent();

            if (agent == null) {
                stopUpload();
                return;
            }

            // The file goes to the session's upload URL with the session id as its Bearer value.
            currentCall = createApi(agent.getEnv())
                    .uploadMedia(
                            uploadUrl,
                            "Bearer " + uploadId,
                            namePart, filePart
                    );

            currentCall.enqueue(uploadCallback);
        } else {
            showNotification(this, buildResumeNotification(this));
        }
    }

    private Notification buildProgressNotification(Context context) {

        Intent pauseIntent = new Intent(this, OfflineNotificationActionReceiver.class);
        pauseIntent.setAction("OFFLINE_UPLOAD_PAUSE");
        // Both PendingIntents use request code 0; their different actions keep them apart, since
        // intent equality compares the action.
        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(this, 0, pauseIntent, 0);

        Intent stopIntent = new Intent(this, OfflineNotificationActionReceiver.class);
        stopIntent.setAction("OFFLINE_UPLOAD_CANCEL");
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, 0);

        String progress;

        // With a list, the title reads the uploading text plus index over total, e.g. " 2/5"
        // appended; without one, only the text.
        progress = uris != null
                ? context.getText(ResourceIds.universal_offline_media_uploader_notification_uploading_title) + " "
                + currentIndex + "/" + uris.size()
                : "" + context.getText(ResourceIds.universal_offline_media_uploader_notification_uploading_title);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannelType.OFFLINE_MEDIA_UPLOADER.resolveChannelId(context));

        builder.setPriority(-1);
        builder.setCategory(Notification.CATEGORY_PROGRESS);
        builder.setContentTitle(progress);
        builder.setSmallIcon(android.R.drawable.stat_sys_upload);
        // Ongoing so the user cannot swipe it away while files are being sent.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.addAction(Drawables.universal_baseline_pause_24, getString(ResourceIds.universal_offline_media_pause_action), pausePendingIntent);
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(ResourceIds.universal_offline_media_cancel_action), stopPendingIntent);

        return builder.build();
    }

    private Notification buildResumeNotification(Context context) {
        Intent resumeIntent = new Intent(this, OfflineNotificationActionReceiver.class);
        resumeIntent.setAction("OFFLINE_UPLOAD_RESUME");
        PendingIntent resumePendingIntent = PendingIntent.getBroadcast(this, 0, resumeIntent, 0);

        Intent stopIntent = new Intent(this, OfflineNotificationActionReceiver.class);
        stopIntent.setAction("OFFLINE_UPLOAD_CANCEL");
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannelType.OFFLINE_MEDIA_UPLOADER.resolveChannelId(context));
        builder.setPriority(-1);
        builder.setCategory(Notification.CATEGORY_PROGRESS);
        builder.setContentTitle(context.getText(ResourceIds.universal_offline_media_uploader_notification_paused_title));
        builder.setSmallIcon(android.R.drawable.ic_media_pause);
        // Not ongoing, so the paused notification can be dismissed.
        builder.setOngoing(false);
        builder.setOnlyAlertOnce(true);
        builder.addAction(Drawables.universal_baseline_pause_24, getString(ResourceIds.universal_offline_media_resume_action), resumePendingIntent);
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(ResourceIds.universal_offline_media_cancel_action), stopPendingIntent);

        return builder.build();
    }

    /**
     * Shown between a pause request and the next uploadChunk; it has no buttons.
     */
    private Notification buildPausingNotification(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannelType.OFFLINE_MEDIA_UPLOADER.resolveChannelId(context));
        builder.setPriority(-1);
        builder.setCategory(Notification.CATEGORY_PROGRESS);
        builder.setContentTitle(context.getText(ResourceIds.universal_offline_media_uploader_notification_pausing_title));
        builder.setSmallIcon(android.R.drawable.ic_media_pause);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);

        return builder.build();
    }

    /**
     * Tells listeners the upload is over with the total and the last index reached. Then it drops
     * all pending retries and the call in flight so none goes on after the service stops.
     */
    private void stopUpload() {
        Rtcc.instance()
                .bus()
                .post(new MediaOptions(false, uris.size(), currentIndex));

        handler.removeCallbacksAndMessages(null);
        if (currentCall != null) {
            currentCall.cancel();
        }

        // stopForeground(true) also removes the notification before stopSelf ends the service.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

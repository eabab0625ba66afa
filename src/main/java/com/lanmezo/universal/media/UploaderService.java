/*
 * Runs as a foreground service that uploads pending media pairs in two phases. First,
 * enqueueMetadatas groups the metadata by local group. It then asks UploadClient for a cloud
 * group, one group at a time, writes the returned id into each metadata of that group and saves
 * them before moving on. When no groups remain, prepareQueue fills the upload list from the media
 * manager. uploadNext then sends pairs one by one through UploadTask and UploadHelper, whose
 * outcomes come back through the onTask methods. The field current marks the pair in flight, and
 * stopped halts retries and further steps once stopUploading has run.
 */
package com.lanmezo.universal.media;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.TypedValue;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.ui.NotificationChannelType;
import com.lanmezo.universal.internal.ui.UniversalNotification;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.util.AndroidUtils;
import com.lanmezo.universal.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.eventbus.Subscribe;

public class UploaderService extends Service {
    /**
     * Every pair queued in this run, in upload order; a pair's index and the list size form the
     * n/total subtext of the uploading notification.
     */
    private final List<MediaFilePair> uploads = new ArrayList<>();
    /**
     * Pairs reported as succeeded; their count and total size feed the success summary once the
     * queue ends.
     */
    private final List<MediaFilePair> succeeded = new ArrayList<>();
    /**
     * Pairs reported as rescheduled; their count and total size feed the failure summary.
     */
    private final List<MediaFilePair> failed = new ArrayList<>();
    /**
     * Metadata handed to enqueueMetadatas; onGroupCreated scans it to stamp the cloud group id on
     * each member of a local group.
     */
    List<Metadata> metadatas;

    private UploadTask uploadTask;
    /**
     * The pair in flight. While it is non-null, uploadNext returns early, and most onTask
     * callbacks ignore reports about any other pair.
     */
    private MediaFilePair current;
    private Iterator<MediaFilePair> pendingIterator;
    private boolean started;
    /**
     * Set by stopUploading and never cleared, so retries and queued steps that check it do nothing
     * afterwards.
     */
    private boolean stopped;
    Iterator groupIterator;
    /**
     * Maps a local group id to its entry, for groups that still need a cloud group. Entries are
     * removed as their requests are sent, and HashMap order means the groups go out in no defined
     * order.
     */
    HashMap<String, UploadEntry> groups= new HashMap<>();

    /**
     * Holds the first metadata seen for a local group and how many of its metadatas lacked a cloud
     * group; both go into the UploadRequest.
     */
    class UploadEntry {
        Metadata metadata;
        int count = 0;

        UploadEntry(Metadata metadata) {
            this.metadata = metadata;
        }

        public void increment() {
            count++;
        }
    }


    private enum NotificationSpec {
        UPLOADING(R.id.universal_media_uploader_uploading_notification_id) {
            // An enum constant is shared by every service instance, so this builder is reused while
            // the same service runs and each upload overwrites its icon, text and subtext.
            private NotificationCompat.Builder cachedBuilder;
            private UploaderService cachedService;

            @Override
            public NotificationCompat.Builder build(UploaderService service) {
                // The identity check rebuilds the builder for a new service instance, so it is not
                // tied to the previous instance.
                if (cachedBuilder != null && cachedService == service) {
                    return cachedBuilder;
                }
                final NotificationCompat.Builder builder = NotificationSpec.createBuilder(service);
                builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setContentTitle(service.getText(R.string.universal_media_uploader_notification_uploading_title));
                builder.setProgress(0, 0, true);
                builder.setSmallIcon(android.R.drawable.stat_sys_upload);
                builder.setOngoing(true);
                builder.setAutoCancel(false);
                builder.setOnlyAlertOnce(true);
                cachedService = service;
                return cachedBuilder = builder;
            }

            @Override
            public void cancel(UploaderService service) {
                // This is the foreground notification, so it is removed through
                // stopForeground(true) rather than through the manager.
                service.stopForeground(true);
            }
        },
        FAILED_UPLOADS(R.id.universal_media_uploader_fail_notification_id) {
            @Override
            public NotificationCompat.Builder build(UploaderService service) {
                final NotificationCompat.Builder builder = NotificationSpec.createBuilder(service);
                builder.setCategory(NotificationCompat.CATEGORY_ERROR);
                builder.setSmallIcon(R.drawable.universal_ic_warning_white_24dp);
                builder.setContentTitle(service.getText(R.string.universal_media_uploader_notification_failed_title));
                builder.setContentText(service.getText(R.string.universal_media_uploader_notification_failed_text));
                // Tapping restarts this service. The notification id doubles as the request code,
                // so each spec gets its own PendingIntent.
                builder.setContentIntent(UploaderService.pendingServiceIntent(service, getId()));
                return builder;
            }

            @Override
            public void show(UploaderService service, Notification notification) {
                // A random tag makes each summary a separate notification instead of replacing the
                // previous one.
                super.showWithTag(service, UUID.randomUUID().toString(), notification);
            }
        },
        SUCCEEDED_UPLOADS(R.id.universal_media_uploader_success_notification_id) {
            @Override
            public NotificationCompat.Builder build(UploaderService service) {
                final NotificationCompat.Builder builder = NotificationSpec.createBuilder(service);
                builder.setCategory(NotificationCompat.CATEGORY_STATUS);
                builder.setSmallIcon(R.drawable.universal_ic_cloud_done_white_24dp);
                builder.setContentTitle(service.getText(R.string.universal_media_uploader_notification_succeeded_title));
                return builder;
            }

            @Override
            public void show(UploaderService service, Notification notification) {
                super.showWithTag(service, UUID.randomUUID().toString(), notification);
            }
        },
        NO_CONNECTIVITY(R.id.universal_media_uploader_no_connectivity_notification_id) {
            @Override
            public NotificationCompat.Builder build(UploaderService service) {
                final NotificationCompat.Builder builder = NotificationSpec.createBuilder(service);
                builder.setCategory(NotificationCompat.CATEGORY_ERROR);
                builder.setSmallIcon(R.drawable.universal_ic_cloud_off_white_24dp);
                builder.setContentTitle(service.getText(R.string.universal_media_uploader_notification_network_title));
                builder.setContentText(service.getText(R.string.universal_media_uploader_notification_network_text));
                builder.setContentIntent(UploaderService.pendingServiceIntent(service, getId()));
                return builder;
            }
        },
        CORRUPTED_UPLOAD(R.id.universal_media_uploader_corrupted_notification_id) {
            @Override
            public NotificationCompat.Builder build(UploaderService service) {
                final NotificationCompat.Builder builder = NotificationSpec.createBuilder(service);
                builder.setCategory(NotificationCompat.CATEGORY_ERROR);
                builder.setContentTitle(service.getText(R.string.universal_media_uploader_notification_corrupted_title));
                builder.setSmallIcon(R.drawable.universal_ic_warning_white_24dp);
                return builder;
            }
        };

        private final int notificationId;

        NotificationSpec(int notificationId) {
            this.notificationId = notificationId;
        }

        /**
         * Sets the defaults shared by every spec: the uploader channel, the app colour and large
         * icon, auto-cancel and local-only. UPLOADING overrides several of them.
         */
        private static NotificationCompat.Builder createBuilder(UploaderService service) {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(service,
                NotificationChannelType.MEDIA_UPLOADER.resolveChannelId(service));
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setColor(ContextCompat.getColor(service, R.color.universal_colorNotification));
            builder.setLargeIcon(UniversalNotification.getLargeIcon(service));
            builder.setAutoCancel(true);
            builder.setLocalOnly(true);
            return builder;
        }

        abstract public NotificationCompat.Builder build(UploaderService service);

        public void cancel(UploaderService service) {
            getManager(service).cancel(getId());
        }

        int getId() {
            return notificationId;
        }

        public void show(UploaderService service, Notification notification) {
            getManager(service).notify(getId(), notification);
        }

        private static NotificationManager getManager(Context context) {
            return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        /**
         * The system keys a notification by tag and id together, so the same id with different
         * tags can show side by side.
         */
        public void showWithTag(UploaderService service, String tag, Notification notification) {
            getManager(service).notify(tag, getId(), notification);
        }
    }

    public UploaderService() {
    }

    /**
     * Saves the given metadata through SaveMetadataListTask, then hands the result to the listener
     * from onPostExecute on the main thread.
     */
    private static class SaveTask extends SaveMetadataListTask {
        private OnSavedListener listener;

        public SaveTask(Context context, List<Metadata> metadatas, OnSavedListener l) {
            super(context, metadatas);
            this.listener = l;
        }

        interface OnSavedListener {
            void onSaved(List<Metadata> m);
        }

        @Override
        protected void onPostExecute(List<Metadata> metadatas) {
            super.onPostExecute(metadatas);
            listener.onSaved(metadatas);
        }
    }

    private void start() {
        started = true;
        uploadNext();
    }

    /**
     * Sends one group request at a time. The next group starts only after the previous group's
     * metadata has been saved, and when none remain the media queue is built.
     */
    private void uploadNextGroup() {

        if (groupIterator.hasNext()) {
            UploadEntry r = (UploadEntry) ((Map.Entry) groupIterator.next()).getValue();
            UploadRequest request = new UploadRequest(r.metadata,r.count);
            // On failure, the same request is retried after a random delay for as long as the
            // service is not stopped, with no retry limit.
            UploadClient.upload(r.metadata,request,new UploadClient.UploadCallback(r.metadata,request) {
                @Override
                public void onFailure() {
                    if (!stopped) {
                        scheduleRetry(this);
                    }
                }

                @Override
                void onGroupCreated(String localGroup, String cloudId) {
                    // Each metadata of the local group gets the cloud id, and the saved list holds
                    // just those entries.
                    List<Metadata> list = new ArrayList<>();
                    for (Metadata m:metadatas) {
                        if (m.getLocalGroup().equals(localGroup)) {
                            m.setCloudGroup(cloudId);
                            list.add(m);
                        }
                    }
                    new SaveTask(getApplicationContext(), list, new SaveTask.OnSavedListener() {
                        @Override
                        public void onSaved(List<Metadata> m) {
                            if (!stopped) {
                                uploadNextGroup();
                            }
                        }
                    }).execute();
                }
            });
            // Removing the entry drops the group from groups once its request is out; a retry
            // keeps its own copy of the metadata and request.
            groupIterator.remove();
        } else {
            prepareQueue();
        }
    }

    private void startUploadTask() {
        uploadTask = new UploadTask(this, current);
        uploadTask.execute();
    }

    /**
     * Sums the cached lengths; e.g. pairs of 1000 and 2500 bytes give 3500.
     */
    private static long totalSize(final List<MediaFilePair> media) {
        long totalSize = 0;
        for (MediaFilePair m:media) {
            totalSize += m.getLengthInBytes();
        }
        return totalSize;
    }

    /**
     * onDestroy passes false because the service is already stopping. The upload task is cancelled
     * with interruption allowed.
     */
    private void stopUploading(boolean goodbye) {
        NotificationSpec.UPLOADING.cancel(this);
        started = false;
        stopped = true;
        current = null;

        if (uploadTask != null) {
            uploadTask.cancel(true);
            uploadTask = null;
        }
        if (goodbye) {
            stopSelf();
        }
    }

    private void showCorruptedNotification(final MediaFilePair pair) {
        final NotificationCompat.Builder builder = NotificationSpec.CORRUPTED_UPLOAD.build(this);
        builder.setContentText(pair.getImage().getName());
        final Notification notification = builder.build();
        // Tagging by image name gives each corrupted file its own notification, and a repeat for
        // the same name replaces it.
        NotificationSpec.CORRUPTED_UPLOAD.showWithTag(this, pair.getImage().getName(), notification);
    }

    private void showFailedNotification() {
        if (failed.isEmpty()) {
            return;
        }
        final NotificationCompat.Builder builder = NotificationSpec.FAILED_UPLOADS.build(this);
        // The subtext reads as the count and then the formatted total size of the failed pairs.
        builder.setSubText(failed.size() + " • " + AppUtils.formatFileSize(totalSize(failed)));

        NotificationSpec.FAILED_UPLOADS.show(this, builder.build());
    }

    private void showUploadingNotification(final MediaFilePair media) {
        final File image = media.getImage();
        // Converts 64 dp to pixels for the thumbnail, e.g. 128 px at a density of 2.0.
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64,
            getResources().getDisplayMetrics()));
        final NotificationCompat.Builder builder = NotificationSpec.UPLOADING.build(this);
        builder.setLargeIcon(AndroidUtils.decodeSampledBitmap(image, px, px));
        builder.setContentText(image.getName() + " • " + AppUtils.formatFileSize(image.length()));
        // Positions count from 1, so the second of five pairs shows 2/5. onTaskFailed removes
        // pairs from uploads, which shifts both numbers.
        builder.setSubText((uploads.indexOf(media) + 1) + "/" + uploads.size());

        NotificationSpec.UPLOADING.show(this, builder.build());
    }

    private void showSucceededNotification() {
        if (succeeded.isEmpty()) {
            return;
        }
        NotificationCompat.Builder builder = NotificationSpec.SUCCEEDED_UPLOADS.build(this);
        builder.setSubText(succeeded.size() + " • " + AppUtils.formatFileSize(totalSize(succeeded)));

        NotificationSpec.SUCCEEDED_UPLOADS.show(this, builder.build());
    }

    private static PendingIntent pendingServiceIntent(Context context, int id) {
        // Uses the application context with FLAG_UPDATE_CURRENT, so equal intents with equal
        // request codes share one PendingIntent.
        return PendingIntent.getService(context.getApplicationContext(), id,
            new Intent(context.getApplicationContext(), UploaderService.class),
            PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void scheduleAlarm(final Context context) {
        final AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with the same intent yields one PendingIntent, so scheduling again
        // replaces the pending alarm instead of adding another.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
            new Intent(context, UploadReceiver.class), 0);
        // Fires once, 60 000 ms from now on the elapsed-time clock, and wakes the device if it is
        // asleep.
        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + 60 * 1000,
            pendingIntent);
    }

    /**
     * Stops a running uploader; its onDestroy cancels the upload in progress.
     */
    public static void stop(Context context) {
        context.stopService(new Intent(context, UploaderService.class));
    }

    public static void launch(Context context) {
        final Intent intent = new Intent(context, UploaderService.class);
        // From API 26, a background start must go through startForegroundService, which requires
        // the startForeground call that onCreate makes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Appends the media manager's pending pairs and restarts iteration from the head of uploads.
     * start is posted to the main handler, so it runs after the current call returns and is
     * skipped if the service has stopped by then.
     */
    private void prepareQueue() {
        List<MediaFilePair> pendingUploads = Universal.getMediaManager().getPendingItems();
        uploads.addAll(pendingUploads);

        pendingIterator = uploads.iterator();

        Universal.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!stopped) {
                    start();
                }
            }
        });
    }

    /**
     * Being synchronized, with current as the busy flag, keeps one upload in flight; callers clear
     * current before calling it.
     */
    private synchronized void uploadNext() {
        if (!started || current != null) {
            return;//Already working | Task created but not started yet
        }
        // An exhausted queue posts both summaries, each skipped when its list is empty, and then
        // stops the service.
        if (!pendingIterator.hasNext()) {
            //All uploads have been processed
            showSucceededNotification();
            showFailedNotification();
            stopUploading(true);
            return;
        }
        current = pendingIterator.next();
        showUploadingNotification(current);
        startUploadTask();
    }



    @Override
    public IBinder onBind(Intent intent) {
        // This service is started, never bound, so binding is refused.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onCallStatusEvent(StatusEvent event) {
        switch (event.getStatus()) {
            case CREATING:
                // Creating a call stops uploading and ends the service.
                stopUploading(true);
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering lets the @Subscribe methods receive status events until onDestroy
        // unregisters.
        Universal.register(this);
        NotificationChannelType.MEDIA_UPLOADER.register(this);
        Notification notification = NotificationSpec.UPLOADING.build(this).build();
        // startForeground runs at once, before any work, to meet the requirement that launch's
        // startForegroundService sets.
        startForeground(NotificationSpec.UPLOADING.getId(), notification);
        // Clears summaries left over from an earlier run.
        NotificationSpec.NO_CONNECTIVITY.cancel(this);
        NotificationSpec.FAILED_UPLOADS.cancel(this);
        NotificationSpec.SUCCEEDED_UPLOADS.cancel(this);
        List<MediaFilePair> pendingUploads = Universal.getMediaManager().getPendingItems();
        // Metadata loads off the main thread; the failure and cancel callbacks below stop the
        // service.
        new MetadataLoadTask(this, pendingUploads).execute();
    }

    @Override
    public void onDestroy() {
        Universal.unregister(this);
        // Passing false avoids calling stopSelf while the service is already being destroyed.
        stopUploading(false);
        super.onDestroy();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onScenarioStatusEvent(Scenario.StatusEvent event) {
        switch (event.getStatus()) {
            case ACTIVE:
                // An active scenario stops uploading and ends the service.
                stopUploading(true);
                break;
        }
    }

    void onMetadatasLoaded(final List<Metadata> metadatas) {

    }

    /**
     * Without the metadata nothing can be grouped or uploaded, so the service stops.
     */
    void onMetadataLoadFailed() {
        stopUploading(true);
    }

    /**
     * Cancellation stops the service the same way a failure does.
     */
    void onMetadataLoadCancelled(final List<Metadata> metadatas) {
        stopUploading(true);
    }

    void enqueueMetadatas(final List<Metadata> metadatas) {
        this.metadatas=metadatas;
        // One fresh id per call, so all metadatas without a local group join the same new group.
        final String groupId = UUID.randomUUID().toString();
        for (Metadata m : metadatas) {
            if (m.localGroup == null) {
                m.localGroup = groupId;
            }

            // Only metadatas still lacking a cloud group are counted. E.g. two metadatas without a
            // local group, plus one in g1 that already has a cloud id, yield one entry for the new
            // id with count 2, and g1 is skipped.
            if (m.getCloudGroup() == null) {
                if (groups.get(m.getLocalGroup()) == null) {
                    groups.put(m.getLocalGroup(), new UploadEntry(m));
                }
                groups.get(m.getLocalGroup()).increment();
            }

        }
        groupIterator = groups.entrySet().iterator();
        uploadNextGroup();
    }

    void onReady() {

    }

    void onTaskCancelled(final MediaFilePair pair, final UploadTask.UploadPayload payload) {
        if (current != pair) {
            return;
        }
        // current stays set, so uploadNext keeps returning early and the queue halts here.
        uploadTask = null;
        //Do not start next upload

        Rtcc.instance().bus().post(new UploadStatusEvent(pair, payload != null ?
            payload.metadata : null, UploadStatusEvent.Status.CANCELLED));
    }

    void onTaskFailed(final MediaFilePair pair) {
        if (current != pair) {
            return;
        }
        showCorruptedNotification(pair);
        // Removing through the iterator drops the pair from uploads without breaking iteration.
        // uploadTask and current are cleared before uploadNext runs.
        pendingIterator.remove();
        uploadTask = null;
        current = null;
        final Context context = getApplicationContext();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The files move to the failures directory off the main thread, and the FAILURE
                // event is posted after the move.
                pair.moveTo(MediaFiles.getFailuresDir(context));
                Rtcc.instance().bus().post(new UploadStatusEvent(pair, null, UploadStatusEvent.Status.FAILURE));
            }
        });
        uploadNext();
    }

    void onTaskStarted(final MediaFilePair pair, final UploadTask.UploadPayload payload) {
        if (current != pair) {
            return;
        }
        // The preparation task is done; current stays set until UploadHelper reports a result.
        uploadTask = null;

        Rtcc.instance().bus().post(new UploadStatusEvent(pair, payload.metadata,
            UploadStatusEvent.Status.UPLOADING));

        UploadRequest2 request = new UploadRequest2(payload.metadata, payload.encodedData);
        // onTaskSucceeded and onTaskRescheduled only act while current is still this pair.
        UploadHelper.upload2(request, payload.metadata, new UploadHelper.UploadTask(this, current, payload.metadata, request));
    }

    /**
     * Unlike the other callbacks, this one has no current check. The files move off the main
     * thread, then the next pair starts.
     */
    void onTaskFailure(final MediaFilePair pair, final Metadata metadata) {
        final Context context = getApplicationContext();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                pair.moveTo(MediaFiles.getFailuresDir(context));
                Rtcc.instance().bus().post(new UploadStatusEvent(pair, metadata,
                    UploadStatusEvent.Status.FAILURE));
            }
        });
        // Clearing current before uploadNext lets the next pair start while the move is still
        // running.
        current = null;
        uploadNext();
    }

    void onTaskRescheduled(final MediaFilePair pair, final Metadata metadata) {
        if (current != pair) {
            return;
        }
        // Rescheduled pairs count toward the failure summary, not the success one.
        failed.add(current);
        current = null;
        Rtcc.instance().bus().post(new UploadStatusEvent(pair, metadata,
            UploadStatusEvent.Status.RESCHEDULED));
        uploadNext();
    }

    void onTaskSucceeded(final MediaFilePair pair, final Metadata metadata) {
        if (current != pair) {
            return;
        }
        // The pair is recorded for the success summary before the next pair starts.
        succeeded.add(current);
        current = null;
        Rtcc.instance().bus().post(new UploadStatusEvent(pair, metadata,
            UploadStatusEvent.Status.SUCCESS));
        uploadNext();
    }
}

/*
 * Foreground service that runs one QoS audit session as a chain of steps: hardware, camera,
 * network, call and summary report. advance() starts the first unfinished step, and each step ends
 * through completeStep or skipStep followed by advance() again, until the report is done and the
 * service stops itself. Steps end from worker tasks posting back to mainHandler, from Rtcc bus
 * events and from 60-second timeouts. session.previous names the running step and is cleared when
 * that step ends, so isCurrentStep makes late callbacks do nothing.
 */
package com.lanmezo.extras.qos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.quality.QualityOfService;
import com.lanmezo.universal.util.AndroidUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.eventbus.Subscribe;

public class AuditService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy. isIdle uses it to tell whether a service is
     * running.
     */
    private static AuditService instance;

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Rtcc rtcc = Rtcc.instance();
    /**
     * Only startSession assigns this, and only while it is null, so each service instance runs a
     * single session.
     */
    QosSteps session;
    /**
     * Survives the service's destruction until clearSession drops it, so getSession still returns
     * the last session.
     */
    private static QosSteps currentSession;

    /**
     * Called from onCreate. On API 26 and above, start(Context) uses startForegroundService, which
     * requires the service to call startForeground soon after it starts. The channel is created
     * first because those versions need it before the notification can be shown. The stop action
     * broadcasts to AuditServiceReceiver, which stops this service.
     */
    private void showForegroundNotification() {
        if(Build.VERSION.SDK_INT >= 26) {
            CharSequence name = getText(QosStrings.universal_extras_qos_notification_channel_name);
            String channelName = getString(QosStrings.universal_extras_qos_notification_channel_id);
            NotificationChannel channel = new NotificationChannel(channelName, name, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        final NotificationCompat.Action stopAction = new NotificationCompat.Action(
                DrawableResources.universal_extras_qos_ic_close_black_24dp,
                getText(QosStrings.universal_extras_qos_notification_action_stop),
                AuditServiceReceiver.createStopIntent(this));
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(QosStrings.universal_extras_qos_notification_channel_id));
        builder.setPriority(1)
                .setCategory("status")
                .setColor(ContextCompat.getColor(this, R.color.universal_colorNotification))
                .setUsesChronometer(true)
                .setOngoing(true)
                .setAutoCancel(false)
                .addAction(stopAction)
                .setLocalOnly(true)
                .setOnlyAlertOnce(true)
                .setLargeIcon(Build.VERSION.SDK_INT >= 24 ? null : AndroidUtils.getAppIconBitmap(this))
                .setSmallIcon(DrawableResources.universal_extras_qos_ic_network_check_white_24dp)
                .setContentTitle(getText(QosStrings.universal_extras_qos_notification_title))
                .setProgress(0, 0, true);
        final Notification notification = builder.build();
        startForeground(R.id.universal_extras_qos_notification_id, notification);
    }

    /**
     * Every step start follows this order: beginStep marks the step current before its work is
     * scheduled, so the completion callback can pass isCurrentStep. The probe runs on AsyncTask's
     * shared background executor.
     */
    private void startHardwareCheck() {
        final HardwareStep hardwareStep = session.hardwareStep;
        beginStep(hardwareStep);
        AsyncTask.execute(new HardwareCheckTask(this, hardwareStep));
    }

    private void startCameraCheck() {
        final CameraStep cameraStep = session.cameraStep;
        beginStep(cameraStep);
        AsyncTask.execute(new CameraCheckTask(this, cameraStep));
    }

    private void startNetworkCheck() {
        final NetworkCheck networkStep = session.networkStep;
        beginStep(networkStep);
        // Any status other than IDLE skips this step and aborts the whole session, so no test
        // connection is opened over an existing one.
        Rtcc.Status mainStatus = rtcc.status();
        if(mainStatus != Rtcc.Status.IDLE) {
            skipStep(networkStep);
            abortSession();
            return;
        }
        Environment env = Universal.getSettings().defaultEnvironment().get();
        if(env == null)
            env = Environment.PROD;
        // Without an answer in 60 s, or for an environment with no test user, the step ends as a
        // connection error would.
        mainHandler.postDelayed(new WeakServiceRunnable(this, networkStep), TimeUnit.SECONDS.toMillis(60));
        User.ExternalUser.ExternalBuilder userBuilder = null;
        switch (env) {
            case PROD:
                userBuilder = User.newExternalBuilder("PRODAPPIDPLACEHOLDER", "network@network-test");
                userBuilder.setUserKey("prod");
                break;
            case PPR:
                userBuilder = User.newExternalBuilder("PPRAPPIDPLACEHOLDER", "network-ppr@network-test");
                userBuilder.setUserKey("ppr");
                break;
            case QUALIF:
                userBuilder = User.newExternalBuilder("QUALIFAPPIDPLACEHOLDER", "network-qualif@network-test");
                userBuilder.setUserKey("qualif");
                break;
            default:
                return;
        }
        // The outcome arrives on the bus: onRtccStatus on CONNECTED, or onRtccError on failure.
        rtcc.connect(userBuilder);
    }

    private void startCallCheck() {
        final CallQualityStep callStep = session.callStep;
        beginStep(callStep);
        // The mirror call is placed 400 ms after the step begins, and only if the step is still
        // current, because the session may have been aborted in the meantime.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isCurrentStep(callStep)) {
                    rtcc.call().mirror(callOptions);
                    // If the call step is still current 60 s later, WeakServiceRunnable skips it
                    // and advances.
                    mainHandler.postDelayed(new WeakServiceRunnable(AuditService.this, callStep), TimeUnit.SECONDS.toMillis(60));
                }
            }
        }, 400L);
    }

    /**
     * Video-only mirror call at the VGA profile, built once and shared by every session.
     */
    private static final Call.CallParameters callOptions;
    static {
        Call.CallParameters parameters = new Call.CallParameters();
        parameters.setAudio(false);
        parameters.setVideo(true);
        parameters.setVideoProfile(VideoModule.VideoProfile.VGA);
        callOptions = parameters;
    }

    private void startReportCheck() {
        final CompositeCheck reportStep = session.summaryStep;
        beginStep(reportStep);
        AsyncTask.execute(new ReportTask(this, reportStep));
    }

    public static void start(Context context) {
        final Intent intent = new Intent(context, AuditService.class);
        if(Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Runs on the main thread, first from onCallStatusEvent when the call becomes ACTIVE and then
     * by re-posting itself. It stops silently once the step is no longer current or the call is
     * not ACTIVE. While Rtcc is not CONNECTED, a sample of 0, 0 is recorded instead of the call's
     * own indicator.
     */
    private void monitorCall(final CallQualityStep callStep) {
        if(!isCurrentStep(callStep))
            return;
        Call call = rtcc.call().getCall();
        if(call == null || call.getStatus() != Call.CallStatus.ACTIVE)
            return;
        Call.QualityIndicator indicator;
        Rtcc.Status status = rtcc.status();
        if(status == Rtcc.Status.CONNECTED)
            indicator = call.getQualityIndicator();
        else
            indicator = Call.QualityIndicator.create(0, 0);

        if(indicator != null) {
            callStep.addIndicator(indicator);
            rtcc.bus().post(new AuditEvent.Step.Call(session, callStep, indicator.local, indicator.remote));
        }

        // every 500ms for max 2 minutes
        if(!callStep.isFull() && call.getDuration() <= TimeUnit.MINUTES.toMillis(2)) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        monitorCall(callStep);
                    }
                }, 500L);
        } else {
                // The step is completed and advanced before hangup. When the call's ENDED status
                // arrives, session.previous no longer names the call step, so onCallStatusEvent
                // ignores it instead of skipping the step that was just completed.
                completeStep(callStep);
                advance();
                call.hangup();
        }

    }

    public static boolean isIdle() {
        return instance == null && Rtcc.instance().status() == Rtcc.Status.IDLE;
    }

    /**
     * A step is current only while the session is ACTIVE, the step is ACTIVE and session.previous
     * points to it. beginStep sets previous, and completeStep and skipStep clear it.
     */
    final boolean isCurrentStep(QosStep step) {
        return session.isInState(QosSteps.State.ACTIVE)
                && session.previous == step
                && step.isInState(QosSteps.State.ACTIVE);
    }

    public static QosSteps getSession() {
        return currentSession;
    }

    /**
     * Timeout for the network and call steps. It holds the service weakly, so a pending 60-second
     * post does not keep a destroyed service alive, and it does nothing if the step has already
     * ended. The field named session holds the step.
     */
    private static class WeakServiceRunnable implements Runnable {

        WeakServiceRunnable(AuditService service, QosStep callStep) {
            serviceRef = new WeakReference<>(service);
            this.session = callStep;
        }

        private final WeakReference<AuditService> serviceRef;
        private final QosStep session;

        @Override
        public void run() {
            AuditService service = serviceRef.get();
            if(service != null && service.isCurrentStep(session)) {
                // The network step ends as a connection error would; any other step is skipped.
                if (session instanceof NetworkCheck) {
                    service.onRtccError(Rtcc.Error.NETWORK_ERROR);
                } else {
                    service.skipStep(session);
                    service.advance();
                }
            }
        }
    }

    /**
     * Maps a step result to a report status. A null result, or any result other than SUCCESS,
     * FAILURE or WARNING, gives null.
     */
    static QualityOfService.Status from(QosSteps.Result level) {
        if(null == level)
            return null;
        switch (level) {
            case SUCCESS:
                return QualityOfService.Status.SUCCESS;
            case FAILURE:
                return QualityOfService.Status.FAILURE;
            case WARNING:
                return QualityOfService.Status.WARNING;
            default:
                return null;
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, AuditService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    /**
     * Receives every call status change but acts only while the call step is current. ENDED before
     * sampling finishes skips the step and advances. ACTIVE turns on quality monitoring for the
     * media session and starts the 500 ms sampling loop.
     */
    @Subscribe
    public void onCallStatusEvent(StatusEvent event) {
        final CallQualityStep callStep = session.callStep;
        if(!isCurrentStep(callStep))
            return;
        switch (event.getStatus()) {
            case ENDED:
                skipStep(callStep);
                advance();
                break;
            case ACTIVE:
                event.getCall().getMediaSession().setQualityMonitoring(true);
                monitorCall(callStep);
                break;
            default:
                break;
        }
    }

    /**
     * Registers on the Rtcc bus before onStartCommand runs startSession, so the status, error and
     * call events that end steps reach this service from the first step on.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        rtcc.bus().register(this);
        showForegroundNotification();
    }

    /**
     * An unfinished session is reported as aborted. Any open call is hung up, and Rtcc is
     * disconnected once that call has ended.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        rtcc.bus().unregister(this);
        if (session != null && !session.isInState(QosSteps.State.DONE))
            abortSession();
        disconnectCall();
        instance = null;
    }

    /**
     * Has an effect only while the network step is current. DISCONNECTED skips the step and aborts
     * the session. Any other error, including the timeout's NETWORK_ERROR, collects stats with the
     * connected flag false, completes the step, skips the call step and advances.
     */
    @Subscribe
    public void onRtccError(Rtcc.Error error) {
        final NetworkCheck networkStep = session.networkStep;
        if (isCurrentStep(networkStep)) {
            NetworkCheck.collectStats(getApplicationContext(), rtcc, false, networkStep);
            if (error == Rtcc.Error.DISCONNECTED) {
                skipStep(networkStep);
                abortSession();
            } else {
                completeStep(networkStep);
                skipStep(session.callStep);
                advance();
            }
        }
    }

    /**
     * A successful connection collects stats as connected, completes the network step and advances
     * to the call step.
     */
    @Subscribe
    public void onRtccStatus(Rtcc.Status status) {
        if (status == Rtcc.Status.CONNECTED) {
            final NetworkCheck networkStep = session.networkStep;
            if (isCurrentStep(networkStep)) {
                NetworkCheck.collectStats(getApplicationContext(), rtcc, true, networkStep);
                completeStep(networkStep);
                advance();
            }
        }

    }

    /**
     * Repeat start commands are ignored while a session exists. START_NOT_STICKY means the system
     * does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startSession();
        return START_NOT_STICKY;
    }

    private void beginStep(QosStep auditStep) {
        session.previous = auditStep;
        auditStep.start();
        rtcc.bus().post(new AuditEvent.Step(session, auditStep));
    }

    final void skipStep(QosStep auditStep) {
        session.previous = null;
        auditStep.abort();
        rtcc.bus().post(new AuditEvent.Step(session, auditStep));
    }

    final void completeStep(QosStep auditStep) {
        session.previous = null;
        auditStep.finish();
        rtcc.bus().post(new AuditEvent.Step(session, auditStep));
    }

    /**
     * The session is published through getSession before the Started event is posted and the first
     * step begins.
     */
    private void startSession() {
        if(session != null)
            return;
        session = new QosSteps();
        currentSession = session;
        rtcc.bus().post(new AuditEvent.Started(session));
        advance();
    }

    /**
     * Acts on the first step not yet finished: a PENDING step is started, and an ACTIVE step is
     * left to end on its own. Network and call also count as finished when ABORTED, while
     * hardware, camera and summary count only when DONE. For example, after a network error the
     * network step is DONE and the call step aborted, so the next call starts the report. Once the
     * report is DONE, the session finishes, Finished is posted and the service stops.
     */
    final void advance() {
        if(session == null)
            return;
        if(session.isInState(QosSteps.State.ABORTED)) {
            return;
        }
        if(session.isInState(QosSteps.State.PENDING))
            session.start();
        // executing step
        if(!session.hardwareStep.isInState(QosSteps.State.DONE)) {
            if (session.hardwareStep.isInState(QosSteps.State.PENDING))
                startHardwareCheck();
        } else if (!session.cameraStep.isInState(QosSteps.State.DONE)) {
            if (session.cameraStep.isInState(QosSteps.State.PENDING))
                startCameraCheck();
        } else if (!session.networkStep.isInState(QosSteps.State.DONE) && !session.networkStep.isInState(QosSteps.State.ABORTED)) {
            if (session.networkStep.isInState(QosSteps.State.PENDING))
                startNetworkCheck();
        } else if (!session.callStep.isInState(QosSteps.State.DONE) && !session.callStep.isInState(QosSteps.State.ABORTED)) {
            if (session.callStep.isInState(QosSteps.State.PENDING))
                startCallCheck();
        } else if(!session.summaryStep.isInState(QosSteps.State.DONE)) {
            if (session.summaryStep.isInState(QosSteps.State.PENDING))
                startReportCheck();
        } else {
            session.finish();
            rtcc.bus().post(new AuditEvent.Finished(session));
            stopSelf();
        }

    }

    /**
     * A call that has not ENDED is hung up, and a one-off subscriber disconnects Rtcc when ENDED
     * arrives and then unregisters itself. With no open call, Rtcc is disconnected directly unless
     * it is already IDLE.
     */
    private void disconnectCall() {
        Rtcc.Status status = rtcc.status();
        Call call = rtcc.call().getCall();
        if(call != null && call.getStatus() != Call.CallStatus.ENDED) {
            Object subscriber = new Object() {
                @net.midanex.sdk.eventbus.Subscribe
                public void onCallStatusEvent(StatusEvent event) {
                    Rtcc rtcc = Rtcc.instance();
                    if(event.getStatus() == Call.CallStatus.ENDED) {
                        rtcc.disconnect();
                        rtcc.bus().unregister(this);
                    }
                }
            };
            rtcc.bus().register(subscriber);
            call.hangup();
        } else if (status != Rtcc.Status.IDLE) {
            rtcc.disconnect();
        }
    }

    public static void clearSession() {
        currentSession = null;
    }

    /**
     * Aborted is posted only once per session, and the running step, if any, is skipped so
     * listeners see it end. stopSelf runs even when the session was already aborted.
     */
    final void abortSession() {
        if(session != null && !session.isInState(QosSteps.State.ABORTED)) {
            session.abort();
            QosStep auditStep = session.previous;
            if(auditStep != null)
                skipStep(auditStep);
            rtcc.bus().post(new AuditEvent.Aborted(session));
        }
        stopSelf();
    }
}

/*
 * Shows a waiting screen while a call scenario starts, with queue position or estimated wait from
 * either the SDK's ACD request or an HTTP ACD step, plus consent dialogs and a display-name
 * prompt. The activity joins the Universal event bus in onStart and leaves it in onStop. Its
 * @Subscribe handlers update the views, or close the screen when the scenario or call ends or a
 * call report arrives. A one-minute timer started in onCreate interrupts the scenario if no call
 * exists by then, and finish, onDestroy and an ACTIVE call status cancel it. Leaving by any route
 * other than finishActivity, while the scenario is active and no call is active, interrupts the
 * scenario unless the keyguard is locked.
 */
package com.lanmezo.universal.ui;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.lanmezo.universal.R;
import com.lanmezo.universal.ResourceIds;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.consent.Consent2;
import com.lanmezo.universal.consent.ConsentRequestEvent;
import com.lanmezo.universal.displayname.DisplayName;
import com.lanmezo.universal.displayname.DisplayNameRequestEvent;
import com.lanmezo.universal.event.CallReportEvent;
import com.lanmezo.universal.guest.HttpAcdRequest;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.scenario.steps.AcdRequestCallStep;
import com.lanmezo.universal.util.AndroidUtils;
import com.lanmezo.universal.util.AppUtils;
import com.lanmezo.universal.util.UniversalFeature;

import net.midanex.sdk.AcdManager;
import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.AppInfo;
import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.eventbus.Subscribe;

public class UniversalLoadingActivity extends AppCompatActivity {
    private TextView titleView;
    private TextView messageView;
    private View progressView;
    private UniversalDisplayName displayNameView;
    private LinearLayout contentView;
    /**
     * Set only by finishActivity, so onStop can tell a finish this class asked for from any other
     * finish, and interrupts the scenario only for the latter.
     */
    private boolean finishRequested;
    /**
     * The consent dialog currently shown, or null; dismissDialog resets it.
     */
    private AlertDialog alertDialog;
    private KeyguardManager keyguardManager;
    /**
     * Created once in onCreate and cancelled by finish, onDestroy or an ACTIVE call status.
     */
    CountDownTimer timeoutTimer = null;

    /**
     * Runs on every start so a consent left pending while the screen was stopped is shown again,
     * except on tablets; otherwise, or with no current call context, any open dialog is closed.
     */
    private void showPendingConsent() {
        final CallContext currentContext = CallContext.current();
        if (currentContext == null) {
            dismissDialog();
            return;
        }

        final Consent2 consent = currentContext.usecase.getGuest().consent;
        boolean isTablet = AppInfo.isTablet();

        if (consent != null) {
            if (consent.isPending() && !isTablet) {
                showConsentDialog(consent);
                return;
            }
        }

        dismissDialog();
    }


    /**
     * Nulling the field makes repeated calls harmless.
     */
    private void dismissDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * The flag is set before finish because onStop runs afterwards and reads it to skip
     * interrupting the scenario.
     */
    private void finishActivity() {
        finishRequested = true;
        dismissDialog();
        finish();
    }


    /**
     * Starts as true, so having no current scenario counts as ended. ENDED keeps true, IDLE and
     * ACTIVE count as ended only once the SDK call is ACTIVE, and any other status gives false.
     * For example, an ACTIVE scenario whose call is still ringing returns false and the screen
     * stays. A true result also finishes the activity.
     */
    private boolean finishIfScenarioEnded() {
        boolean ended = true;

        Scenario scenario = Universal.getScenarioManager().getCurrentScenario();

        if (scenario != null) {
            final Scenario.Status status = scenario.getStatus();
            switch (status) {
                case ENDED:
                    break;
                case IDLE:
                case ACTIVE:
                    // an active call takes over from the loading screen
                    Call call = Rtcc.instance().call().getCall();
                    ended = call != null && call.getStatus() == Call.CallStatus.ACTIVE;
                    break;
                default:
                    ended = false;
                    break;
            }
        }

        if (ended) {
            finishActivity();
        }

        return ended;
    }

    /**
     * The class comes from manifest meta-data under this key, so the launched class is
     * configurable; null when none is declared. SINGLE_TOP reuses an instance already on top, and
     * NEW_TASK permits starting from a non-activity context.
     */
    public static Intent createIntent(Context context) {
        Class<?> intentClass = AppUtils.getMetaDataActivity(context, "com.lanmezo.universal.LoadingActivity");
        if (intentClass != null) {
            Intent intent = new Intent(context, intentClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
        return null;
    }

    /**
     * Needs keyguardManager, which onCreate assigns; uses isKeyguardLocked on Jelly Bean and later
     * and the older restricted-input check before it.
     */
    @SuppressLint("InlinedApi")
    private boolean isKeyguardLocked() {
        return AppInfo.isAtLeastJellyBean() ? keyguardManager.isKeyguardLocked() : keyguardManager.inKeyguardRestrictedInputMode();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Universal.getLog().debug("UniversalLoadingActivity.onCreate() Scenario status is " +  Universal.getScenarioManager().getStatus());

        setFinishOnTouchOutside(false);

        // When opened again from the recent-apps list, the screen closes at once without building
        // its layout.
        if (AppUtils.isLaunchedFromHistory(this)) {
            finishActivity();
            return;
        }

        // Checked before setContentView, so in this case the view fields stay null; the *Safe
        // helpers tolerate that.
        if (finishIfScenarioEnded()) {
            return;
        }

        setContentView(R.layout.universal_activity_loading);

        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        titleView = (TextView) findViewById(R.id.universal_loading_title);
        messageView = (TextView) findViewById(R.id.universal_loading_message);
        progressView = findViewById(R.id.universal_loading_progress);
        displayNameView = (UniversalDisplayName) findViewById(R.id.display);
        // The name form stays hidden until a DisplayNameRequestEvent arrives.
        displayNameView.setVisibility(View.GONE);

        contentView = (LinearLayout) findViewById(R.id.load);

        updateAcdStatus();
        // 60000 ms total, with ticks every 10000 ms that are ignored, so only onFinish matters,
        // one minute after creation.
        if (timeoutTimer == null) {
            // start 1 minute timer
            timeoutTimer = new CountDownTimer(60000, 10000) {

                public void onTick(long millisUntilFinished) {
                    // not used now
                }

                public void onFinish() {
                    // Only a missing call counts as a timeout; any existing call, even one not yet
                    // active, leaves the screen alone.
                    if (Rtcc.instance().call().getCall() == null) {
                        Toast.makeText(UniversalLoadingActivity.this, "Call request time out. Please try again later.", Toast.LENGTH_LONG).show();
                        Universal.getScenarioManager().interrupt();
                        finishActivity();
                        // The value from params.getVersion() is used as a URL. One with no query
                        // gets ?reason=missed appended, while one already carrying ?id=7 gets
                        // &reason=missed.
                        if(CallContext.current() != null && CallContext.current().params.getVersion() != null) {
                            String webhookUrl = CallContext.current().params.getVersion();
                            if(Uri.parse(webhookUrl).getQueryParameterNames().isEmpty()) {
                                webhookUrl += "?reason=missed";
                            } else {
                                webhookUrl += "&reason=missed";
                            }
                            // With no app able to open the URL, the failure is only printed.
                            try {
                                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(webhookUrl));
                                startActivity(browser);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Any exception, such as a missing resource, becomes null, so the view is cleared instead of
     * the screen crashing.
     */
    private CharSequence getTextOrNull(int resid) {
        try {
            return getText(resid);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same as getTextOrNull, but it also absorbs formatting failures from formatArgs.
     */
    private String getStringOrNull(int resid, Object... formatArgs) {
        try {
            return getString(resid, formatArgs);
        } catch (Exception ex) {
            return null;
        }
    }

    private void setTextById(TextView view, int resId) {
        setTextSafe(view, getTextOrNull(resId));
    }

    private static void setTextSafe(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
        }
    }

    private static void setVisibilitySafe(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Closes any existing dialog first so alertDialog holds at most one. Not cancelable, so the
     * user must press a button; accept and refuse are delegated to the consent object.
     */
    private void showConsentDialog(final Consent2 consent) {
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(AndroidUtils.getUniversalIcon(this));
        builder.setTitle(consent.getTitle());
        builder.setMessage(consent.getMessage());
        builder.setPositiveButton(consent.getPositiveButton(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                consent.accept();
            }
        });
        builder.setNegativeButton(consent.getNegativeButton(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                consent.refuse();
            }
        });
        // the neutral button's click handling is replaced below so the dialog stays open
        builder.setNeutralButton(consent.getTermsLabel(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.show();

        // getButton only returns a button after show(). Replacing its View listener bypasses the
        // dialog's auto-dismiss, so tapping the terms label opens the URL and the dialog stays up.
        Button termsButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (termsButton != null) {
            termsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    final String termsUrl = consent.getTermsUrl();

                    final Uri termsUri = termsUrl != null ? Uri.parse(termsUrl) : null;

                    if (termsUri != null) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, termsUri);
                        // Launches only if some activity resolves the URI; otherwise the tap does
                        // nothing.
                        if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                            startActivityForResult(intent, 0);
                        }
                    }
                }
            });
        }
    }

    /**
     * Does nothing when the LOADING_ACTIVITY feature is off, no class is configured or nothing
     * resolves the intent. The fade animation is used only on API 16+ and when the configured
     * class is exactly this class.
     */
    public static void start(Context context) {
        if (!UniversalFeature.LOADING_ACTIVITY.isEnabled(context)) {
            return;
        }

        Intent intent = createIntent(context);
        if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
            if (Build.VERSION.SDK_INT >= 16 && intent.getComponent().getClassName().equals(UniversalLoadingActivity.class.getName())) {
                context.startActivity(intent, ActivityOptionsCompat.makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out).toBundle());
            } else {
                context.startActivity(intent);
            }
        }
    }

    /**
     * Prefers the SDK's ACD request. Failing that, it uses an HTTP request from a current
     * AcdRequestCallStep, and otherwise clears title and message.
     */
    private void updateAcdStatus() {
        AcdManager.AcdRequest acdRequest = Rtcc.instance().acd().getRequest();
        if (acdRequest != null) {
            showAcdState(acdRequest);
        } else {
            Scenario scenario = Universal.getScenarioManager().getCurrentScenario();
            Step step = scenario != null ? scenario.getCurrentStep() : null;

            if (step instanceof AcdRequestCallStep) {
                final HttpAcdRequest httpAcdRequest = ((AcdRequestCallStep) step).getAcdRequest();
                if (httpAcdRequest != null) {
                    showExternalAcd(httpAcdRequest);
                    return;
                }
            }
            hideAcdStatus();
        }
    }

    /**
     * formatElapsedTime takes seconds, so an estimate of 125 shows as 02:05. Closed or unavailable
     * statuses hide the spinner and show an empty message, while unlisted statuses keep the
     * spinner without text. The title is shown in every case.
     */
    private void showExternalAcd(HttpAcdRequest httpAcdRequest) {
        setTextById(titleView, ResourceIds.universal_acd_title);
        switch (httpAcdRequest.getStatus()) {
            case ATTENDEE_REQUEST:
            case WAITING_TIME:
                String estimatedTime = DateUtils.formatElapsedTime(httpAcdRequest.getEstimatedTime());
                setTextSafe(messageView, getStringOrNull(ResourceIds.universal_acd_message_estimated_wait_time, estimatedTime));
                setVisibilitySafe(progressView, View.VISIBLE);
                break;
            case AGENT_UNAVAILABLE:
            case SERVICE_CLOSED:
            case SERVICE_UNAVAILABLE:
                setVisibilitySafe(progressView, View.GONE);
                setTextSafe(messageView, null);
                break;
            default:
                setTextSafe(messageView, null);
                setVisibilitySafe(progressView, View.VISIBLE);
                break;
        }
        setVisibilitySafe(titleView, View.VISIBLE);
        setVisibilitySafe(messageView, View.VISIBLE);
    }

    /**
     * For a queued request the index and length are formatted into the queue text, e.g. 2 and 5; a
     * ready request shows the ready text instead.
     */
    private void showAcdState(final AcdManager.AcdRequest acdRequest) {
        setVisibilitySafe(progressView, View.VISIBLE);

        // A cancelled request hides title and message but leaves the spinner showing.
        final boolean requested = !acdRequest.isCancelled();

        setTextById(titleView, ResourceIds.universal_acd_title);
        setVisibilitySafe(titleView, requested ? View.VISIBLE : View.GONE);

        CharSequence message = null;
        if (requested) {
            if (acdRequest.isReady()) {
                message = getTextOrNull(ResourceIds.universal_acd_message_ready);
            } else {
                message = getStringOrNull(ResourceIds.universal_acd_message_queue, acdRequest.getIndex(), acdRequest.getLength());
            }
        }
        setTextSafe(messageView, message);
        setVisibilitySafe(messageView, requested ? View.VISIBLE : View.GONE);
    }

    /**
     * Title and message are cleared and hidden, but the spinner stays as the plain waiting
     * indicator.
     */
    private void hideAcdStatus() {
        setVisibilitySafe(progressView, View.VISIBLE);

        setTextSafe(titleView, null);
        setVisibilitySafe(titleView, View.GONE);

        setTextSafe(messageView, null);
        setVisibilitySafe(messageView, View.GONE);
    }

    /**
     * Several events can call finishActivity, so the isFinishing guard keeps super.finish from
     * running twice. Cancelling the timer and the fade override still run on every call.
     */
    @Override
    public void finish() {
        if (!isFinishing()) {
            super.finish();
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Swaps the loading content for the name form set up with the room id. A non-empty name is
     * stored through setSessionId, while an empty one leaves the old value; submit runs either way
     * and the loading content returns. Needs the views from onCreate and a current CallContext.
     */
    public void showDisplayNameRequest(final DisplayName displayName) {
        contentView.setVisibility(View.GONE);
        displayNameView.setVisibility(View.VISIBLE);
        displayNameView.setup(CallContext.current().params.getRoomId(), new UniversalDisplayName.DisplayNameListener() {
            @Override
            public void onNameEntered(String name) {
                if (!TextUtils.isEmpty(name)) {
                    CallContext.current().params.setSessionId(name);
                }
                displayNameView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
                displayName.submit();
            }
        });
    }

    /**
     * Queue updates and the ready signal both redraw through showAcdState.
     */
    @Subscribe
    public void onAcdQueueEvent(AcdQueueEvent event) {
        showAcdState(event.getRequest());

    }

    @Subscribe
    public void onAcdReadyEvent(AcdReadyEvent event) {
        showAcdState(event.getRequest());
    }

    /**
     * Any call report closes the screen.
     */
    @Subscribe
    public void onCallReportEvent(CallReportEvent event) {
        finishActivity();
    }

    /**
     * ACTIVE only stops the timeout; the screen itself closes via the scenario status check. ENDED
     * closes it, and other statuses are ignored.
     */
    @Subscribe
    public void onCallStatusEvent(StatusEvent event) {
        switch (event.getStatus()) {
            case ACTIVE:
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }
                break;
            case ENDED:
                finishActivity();
                break;
        }
    }

    @Subscribe
    public void onConsentRequestEvent(ConsentRequestEvent event) {
        showConsentDialog(event.getConsent());
    }

    @Subscribe
    public void onDisplayNameRequestEvent(DisplayNameRequestEvent event) {
        showDisplayNameRequest(event.getDisplayName());
    }

    /**
     * Subscribed by the HttpAcdRequest type itself, so each posted HTTP request redraws the
     * external ACD state.
     */
    @Subscribe
    public void onExternalAcdRequest(HttpAcdRequest httpAcdRequest) {
        showExternalAcd(httpAcdRequest);
    }

    /**
     * Each scenario status change re-runs the shared exit check.
     */
    @Subscribe
    public void onScenarioStatusEvent(Scenario.StatusEvent event) {
        finishIfScenarioEnded();
    }

    /**
     * Registers before the check so events arrive while visible, then refreshes ACD state and
     * consent, since events posted while stopped were missed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Universal.register(this);
        if (!finishIfScenarioEnded()) {
            updateAcdStatus();
            showPendingConsent();
        }
    }

    /**
     * Unregisters first so no handler touches the views after stopping.
     */
    @Override
    protected void onStop() {
        Universal.unregister(this);
        super.onStop();

        // Runs only for a finish not requested through finishActivity and not caused by a
        // configuration change. An ACTIVE scenario without an active call is then interrupted,
        // unless the keyguard is locked, in which case it waits for the user.
        if (!(finishRequested || isChangingConfigurations())) {
            if (isFinishing()) {
                dismissDialog();
                Scenario scenario = Universal.getScenarioManager().getCurrentScenario();
                Call call = Rtcc.instance().call().getCall();
                boolean isActiveCall = call != null && call.getStatus() == Call.CallStatus.ACTIVE;
                if (scenario != null && scenario.getStatus() == Scenario.Status.ACTIVE && !isActiveCall) {
                    if (isKeyguardLocked()) {
                        Universal.getLog().debug("Keyguard is active, wait for user action");
                    } else {
                        scenario.interrupt();
                    }
                }
            }
        }
    }

    /**
     * Dismissing the dialog first avoids leaking its window. Cancelling the timer keeps onFinish
     * from running against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        dismissDialog();
        super.onDestroy();
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }
}

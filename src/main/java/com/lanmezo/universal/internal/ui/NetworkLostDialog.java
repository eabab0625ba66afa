package com.lanmezo.universal.internal.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmezo.universal.R;
import com.lanmezo.universal.ResourceIds;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.m.CallContext;

import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * Dialog to help and instruct the user when a {@link Rtcc.Status#NETWORK_LOST network loss}
 * occurrence is detected.
 *
 * @see #show(FragmentManager)
 */
@Keep
public class NetworkLostDialog extends BaseDialogFragment {
    private static final String TAG = NetworkLostDialog.class.getSimpleName();
    /**
     * Static, so the countdown survives the fragment being recreated. -1 means not started.
     */
    protected static long startTime = -1L;
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            hangup();
        }
    };
    protected final Handler handler = new Handler();
    protected final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateText(getDialog());
            // Reposts every second until pauseTimeout or cancelTimeout removes it.
            handler.postDelayed(progressRunnable, 1_000L);
        }
    };

    public static NetworkLostDialog newInstance() {
        return new NetworkLostDialog();
    }

    /**
     * Is the dialog supposed to be automatically dismissed soon?
     *
     * @return {@code true} if the dialog is no more relevant.
     */
    private boolean shouldBeDismissed() {
        final Rtcc cloud = Rtcc.instance();
        final Call call = cloud.call().getCall();
        return call == null
                || call.getStatus() != Call.CallStatus.ACTIVE
                || cloud.status() != Rtcc.Status.NETWORK_LOST;
    }

    /**
     * Show the above dialog from the given {@link FragmentManager}.
     *
     * @param manager the manager the dialog is added to, unless it is already there.
     */
    public static void show(FragmentManager manager) {
        // The tag prevents stacking a second dialog.
        final Fragment fragment = manager.findFragmentByTag(TAG);
        if (fragment == null) {
            final FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(newInstance(), TAG);
            // Called from a bus event, possibly after the host saved its state.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * @return the time-out duration in milliseconds suggested to the user to give up reconnecting.
     */
    private long timeout() {
        final CallContext context = CallContext.current();
        // With no call context the timeout is 0, so resumeTimeout hangs up at once.
        return context != null
                ? TimeUnit.SECONDS.toMillis(context.getParams().getTimeout())
                : 0L;
    }

    /**
     * Update the main message with the appropriate countdown.
     *
     * @param dialog that contains the main message to update.
     */
    private void updateText(Dialog dialog) {
        if (dialog == null) return;
        // Integer division truncates. Example: 30 s timeout and 12.4 s elapsed gives 17. Shown
        // values never go below 0.
        final int seconds_remaining = (int) ((timeout() - (SystemClock.elapsedRealtime() - startTime)) / 1_000L);
        final TextView textView = dialog.findViewById(R.id.universal_network_lost_message);
        final String text = getString(ResourceIds.universal_call_reconnecting, Math.max(0, seconds_remaining));
        textView.setText(text);
    }

    /**
     * Cancel the time-out.
     *
     * @see #hangup()
     */
    public void cancelTimeout() {
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(progressRunnable);
        // Reset so the next network loss starts a fresh countdown.
        startTime = -1L;
    }

    /**
     * Either directly called by the time-out or when the end-user presses the hangup button.
     *
     * @see #cancelTimeout()
     */
    public void hangup() {
        Universal.getLog().info("NetworkLostDialog.hangup()");
        cancelTimeout();
        // Can run from a handler or bus callback after state was saved.
        dismissAllowingStateLoss();
        Universal.getScenarioManager().interrupt();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so only reconnecting or hanging up removes it.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(R.layout.universal_dialog_network_lost);
        builder.setNegativeButton(ResourceIds.universal_call_reconnecting_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hangup();
            }
        });
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        // Shown here so the layout is inflated before updateText looks up the message view.
        dialog.show();
        updateText(dialog);
        return dialog;
    }

    @Subscribe
    public void onRtccStatus(Rtcc.Status status) {
        // Any status other than these leaves the dialog and countdown running.
        switch (status) {
            case IDLE:
            case DISCONNECTING:
            case CONNECTING:
            case CONNECTED:
                cancelTimeout();
                dismissAllowingStateLoss();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Rtcc.instance().bus().register(this);
        // A stale dialog is dismissed before resuming. Otherwise an expired countdown hangs
        // up.
        if (shouldBeDismissed()) {
            cancelTimeout();
            dismissAllowingStateLoss();
        } else {
            resumeTimeout();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // startTime is kept, so time spent stopped still counts toward the timeout.
        pauseTimeout();
        Rtcc.instance().bus().unregister(this);
    }

    /**
     * Pause the time-out.
     *
     * @see #resumeTimeout()
     */
    public void pauseTimeout() {
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(progressRunnable);
    }

    /**
     * Resume the time-out.
     *
     * @see #pauseTimeout()
     * @see #hangup()
     */
    public void resumeTimeout() {
        // Example: timeout 30000 ms and 8000 ms since start gives a 22000 ms delay before hanging
        // up.
        if (startTime == -1L) startTime = SystemClock.elapsedRealtime();
        final long duration = SystemClock.elapsedRealtime() - startTime;
        if (duration >= timeout()) {
            hangup();
        } else {
            handler.postDelayed(timeoutRunnable, timeout() - duration);
            handler.post(progressRunnable);
        }
    }
}

package com.lanmezo.universal.agent;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.scenario.steps.RtccConnectStep;

/**
 * Full-screen guest-ready screen opened by the GUEST_READY notification, also over the lock
 * screen. Accept and deny go to the AgentManager; the screen closes when sendFinish is broadcast
 * for its invite, which cancelling the notification does.
 */
public class UniversalAgentCallPendingActivity extends AppCompatActivity {

    private static final String EXTRA_GUEST_READY = "extra_guest_ready";
    private static final String ACTION_FINISH = "com.lanmezo.universal.agent.action.FINISH_CALL_PENDING";

    private GuestReady guestReady;

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final GuestReady finished = intent.getParcelableExtra(EXTRA_GUEST_READY);
            if (guestReady.matches(finished)) {
                finish();
            }
        }
    };

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT: the newest invite replaces the extras of a pending
     * intent that is already posted.
     */
    public static PendingIntent createPendingIntent(Context context, GuestReady guestReady) {
        final Intent intent = new Intent(context, UniversalAgentCallPendingActivity.class);
        intent.putExtra(EXTRA_GUEST_READY, guestReady);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Closes the screen showing this invite, if any. The broadcast stays inside the app.
     */
    public static void sendFinish(Context context, GuestReady guestReady) {
        final Intent intent = new Intent(ACTION_FINISH);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_GUEST_READY, guestReady);
        context.sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        guestReady = getIntent().getParcelableExtra(EXTRA_GUEST_READY);
        if (guestReady == null) {
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.universal_activity_agent_call_pending);

        findViewById(R.id.universal_agent_call_pending_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Universal.getAgentManager().acceptGuest(guestReady);
            }
        });
        findViewById(R.id.universal_agent_call_pending_deny).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As the notification's deny action: the scenario then only sends the decline.
                RtccConnectStep.declined = true;
                Universal.getAgentManager().denyGuest(guestReady);
            }
        });

        registerReceiver(finishReceiver, new IntentFilter(ACTION_FINISH));
    }

    @Override
    protected void onDestroy() {
        if (guestReady != null) {
            unregisterReceiver(finishReceiver);
        }
        super.onDestroy();
    }
}

/*
 * Registers the device as an agent. On run it asks Firebase for the instance id, builds an
 * authorization token from the temporary token and the FCM token, and hands it to the agent
 * manager. On bind the step registers itself and snapshots the default environment; it overrides
 * that environment with the params' environment while registering and restores the snapshot on
 * finish. Every callback is ignored once the step is not ACTIVE; otherwise it shows a toast and
 * then succeeds or fails with steps.
 */
package com.lanmezo.universal.scenario.steps;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.AgentCallback;
import com.lanmezo.universal.agent.AuthorizationToken;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.m.CallParams;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.util.CachedValue;

import net.midanex.sdk.camera.Logger;

public class AgentRegistrationStep extends Step implements OnSuccessListener<InstanceIdResult>, AgentCallback, OnFailureListener {

    private final Context context;
    private final String token;
    private final CallParams config;
    /**
     * Settings-backed value: writes through it change the default environment seen elsewhere,
     * hence the restore in onFinish.
     */
    private CachedValue<Environment> environment;
    private Environment previousEnvironment;
    private static final Logger LOG = Logger.getLogger("AgentRegistrationStep");

    private AgentRegistrationStep(String token, CallParams callParams) {
        this.context = Universal.getAppContext();
        this.config = callParams;
        this.token = token;
        this.environment = Universal.getSettings().defaultEnvironment();
    }

    public static AgentRegistrationStep create(final String token, final CallParams config) {
        return new AgentRegistrationStep(token, config);
    }

    @Override
    protected void onRun() {
        // The listeners are added without an executor, so the Tasks library calls them on the main
        // thread, where the toasts are shown.
        final Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();
        task.addOnSuccessListener(this);
        task.addOnFailureListener(this);
    }

    @Override
    public void onSuccess(final InstanceIdResult instanceIdResult) {
        // The Firebase result can arrive after the step was interrupted or finished; late results
        // are dropped.
        if (!isState(StepState.ACTIVE)) {
            return;
        }
        LOG.debugFormat("Override default environment to [%s]", config.getEnvironment());
        // Override applied before registering; onFinish puts the bound value back.
        environment.set(config.getEnvironment());
        final AuthorizationToken.Builder builder = new AuthorizationToken.Builder(context);
        builder.setTemporaryToken(token);
        builder.setFcmToken(instanceIdResult.getToken());

        // This local shadows the config field; the field's environment was already read above.
        final AuthorizationToken config = builder.build();
        Universal.getAgentManager().registerAgent(config, this);
    }

    @Override
    public void onResult(AgentCallbackResult result) {
        if (!isState(StepState.ACTIVE)) {
            return;
        }
        Toast.makeText(context, R.string.universal_agent_registration_success, Toast.LENGTH_LONG).show();
        succeed();
    }

    @Override
    public void onFailure(AgentCallbackCall call) {
        if (!isState(StepState.ACTIVE)) {
            return;
        }
        Toast.makeText(context, R.string.universal_agent_registration_error, Toast.LENGTH_LONG).show();
        // Agent manager rejection and the Firebase failure below end the same way and differ only
        // in the message shown.
        failWithSteps();
    }

    @Override
    public void onFailure(Exception e) {
        if (!isState(StepState.ACTIVE)) {
            return;
        }
        Toast.makeText(context, R.string.universal_agent_fcm_token_error, Toast.LENGTH_LONG).show();
        failWithSteps();
    }

    @Override
    protected void interruptStep() {
        super.interruptStep();
    }

    @Override
    protected void onFinish() {
        Universal.unregister(this);
        // Restores the value captured in onBind. If onSuccess never ran, it writes back the same
        // value.
        environment.set(previousEnvironment);
    }

    @Override
    protected void onBind(Scenario scenario) {
        Universal.register(this);
        // Snapshot kept so onFinish can restore whatever the environment was before the override.
        previousEnvironment = environment.get();
    }

}

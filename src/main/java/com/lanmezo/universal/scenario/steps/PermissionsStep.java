/*
 * Decides whether runtime permissions must be requested before connecting, and requests them if
 * so. chooseStep skips straight to RtccConnectStep when the required permissions are already held.
 * It throws on devices older than Android M, and otherwise returns this step. Running the step
 * opens PermissionsActivity with a callback. A grant succeeds with RtccConnectStep as the next
 * step; a denial shows a toast, may open the app's settings screen, unbinds and fails. The step
 * registers with Universal when bound and unregisters when finished.
 */
package com.lanmezo.universal.scenario.steps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.lanmezo.universal.ResourceIds;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.permission.PermissionUtils;
import com.lanmezo.universal.permission.PermissionsActivity;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import java.util.Arrays;

import net.midanex.sdk.Rtcc;

public class PermissionsStep extends Step implements Step.DataProvider {

    private final CallContext callContext;

    private PermissionsStep(CallContext callContext) {
        this.callContext = callContext;
    }

    /**
     * Before Android M, permissions are granted at install and cannot be requested at runtime, so
     * a missing one is reported as an AssertionError, which is an Error and is not caught by a
     * catch of Exception.
     */
    static Step chooseStep(CallContext callContext) {
        if (PermissionUtils.hasRequiredPermissions(Rtcc.instance().context())) {
            return new RtccConnectStep(callContext);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new AssertionError(
                    "Permissions required to start Universal SDK: " +
                            Arrays.toString(PermissionUtils.requiredPermissions)
            );
        }
        return new PermissionsStep(callContext);
    }

    @Override
    protected void onFinish() {
        // Balances the register() in onBind, so this step stops receiving events once it is
        // finished.
        Universal.unregister(this);
    }

    @Override
    protected void onRun() {
        // The service is bound before the permission screen opens; the denied path unbinds it
        // before failing.
        bindService();
        final PermissionsActivity.ResultCallback callback = new PermissionsActivity.ResultCallback() {
            @Override
            protected void onDenied(boolean neverAskAgain) {
                // The result can arrive after the step has stopped being active, and this guard
                // keeps fail from running on such a step.
                if (!isState(StepState.ACTIVE)) {
                    return;
                }
                Universal.getLog().warn("Required permissions denied!");

                final Context context = Universal.getAppContext();
                final CharSequence text = context.getText(ResourceIds.universal_permissions_required_to_start);

                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();

                // When the system will no longer show the permission dialog, the app's details
                // settings page is the only place left for the user to grant it.
                if (neverAskAgain) {
                    // Permissions were set to 'never ask again' by the user.
                    final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // NEW_TASK is needed because the activity is started from the application
                    // context rather than from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                    context.startActivity(intent);
                }

                unbindService();

                fail(text.toString());
            }

            @Override
            protected void onGranted() {
                // The same active-state guard as in onDenied, so succeed runs only once the step
                // is still active.
                if (!isState(StepState.ACTIVE)) {
                    return;
                }
                succeed(new RtccConnectStep(callContext));
            }
        };
        // Requests the same permission list that chooseStep checked.
        PermissionsActivity.start(Rtcc.instance().context(), callback, PermissionUtils.requiredPermissions);
    }

    @Override
    public CallContext getDelegate() {
        return callContext;
    }

    @Override
    protected void onBind(Scenario scenario) {
        Universal.register(this);
    }
}

/*
 * Answers the prompts a guest link raises on the way to a call: the consent dialog, the
 * display-name form on the loading screen, and the permissions screen. open() views a link, keeps
 * the first started activity as the loading screen, and waits for a step of the given class.
 * askCamera() denies the camera so the permissions step must ask. It then rewires the request's
 * ResultReceiver so the step hears the screen's result. answer() plays the host's system dialog
 * with request code 1. Each test ends by waiting for the call step or for the scenario to clear.
 */
package com.lanmezo.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.internal.os.IResultReceiver;
import com.lanmezo.universal.AppCase;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.permission.PermissionsActivity;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.steps.CallStep;
import com.lanmezo.universal.scenario.steps.ConsentStep;
import com.lanmezo.universal.scenario.steps.DisplayNameStep;
import com.lanmezo.universal.scenario.steps.PermissionsStep;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.midanex.sdk.Rtcc;

/**
 * What a guest link asks on the way to the call: the consent, the display name, the permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest extends AppCase {

    /**
     * Link with a callee and a uid for reference ref-direct, whose case report settings the name
     * tests set first.
     */
    private static final String DIRECT = "https://call.vendor.example/call/ref-direct?calleeid=agent01&uid=guest01";

    private Activity loading;

    /**
     * The first started activity after the link is taken to be the loading screen used by the name
     * tests.
     */
    private void open(String link, Class<?> step) {
        viewLink(link);
        loading = nextActivity();
        until(step.getSimpleName(), () -> step.isInstance(Universal.getScenarioManager().getCurrentStep()));
    }

    private void awaitEnd() {
        until("the end", () -> Universal.getScenarioManager().getCurrentScenario() == null);
    }

    /**
     * Waits for an AlertDialog, then checks its message and its three button labels before
     * returning it.
     */
    private AlertDialog consentDialog() {
        until("the consent dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The call may be recorded.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Accept", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Decline", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Terms", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        return dialog;
    }

    @Test
    public void acceptedConsentLeadsToTheCall() {
        open("https://call.vendor.example/call/ref-code?pin=123456", ConsentStep.class);
        consentDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("the call step", () -> Universal.getScenarioManager().getCurrentStep() instanceof CallStep);
    }

    @Test
    public void refusedConsentEndsTheScenario() {
        open("https://call.vendor.example/call/ref-code?pin=123456", ConsentStep.class);
        consentDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitEnd();
    }

    @Test
    public void mandatoryNameIsAskedUntilTypedAndConnectsUnderIt() {
        // With the mandatory mode the skip button is hidden, as checked below.
        backend.data().setCaseReportSettings("ref-direct", Collections.singletonMap("display_name_mode", "mandatory"));
        open(DIRECT, DisplayNameStep.class);
        View form = loading.findViewById(R.id.display);
        until("the name form", () -> form.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, loading.findViewById(R.id.universal_displayname_button_skip).getVisibility());
        View ok = loading.findViewById(R.id.universal_displayname_button_ok);
        // With an empty name the form stays visible after the click.
        ok.performClick();
        // Runs any posted work so that a delayed hide would show before the visibility check.
        idle();
        assertEquals(View.VISIBLE, form.getVisibility());
        ((EditText) loading.findViewById(R.id.universal_displayame_edit)).setText("Ann Lee");
        ok.performClick();
        // Once a name is typed, the form hides on the click itself.
        assertEquals(View.GONE, form.getVisibility());
        until("the connection", () -> Rtcc.instance().user() != null);
        assertEquals("Ann Lee", Rtcc.instance().user().getDisplayName());
    }

    @Test
    public void optionalNameCanBeSkipped() {
        backend.data().setCaseReportSettings("ref-direct", Collections.singletonMap("display_name_mode", "optional"));
        open(DIRECT, DisplayNameStep.class);
        View skip = loading.findViewById(R.id.universal_displayname_button_skip);
        until("the name form", () -> skip.isShown());
        skip.performClick();
        until("the call step", () -> Universal.getScenarioManager().getCurrentStep() instanceof CallStep);
    }

    private PermissionsActivity askCamera() {
        // Denied up front, so the permissions step has to start a request.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        open(DIRECT, PermissionsStep.class);
        final Intent[] ask = new Intent[1];
        // Polls the started activities until the request intent appears.
        until("the request", () -> (ask[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Robolectric's ResultReceiver.send skips the binder hop to the sender's receiver: the host makes it.
        ResultReceiver sent = ask[0].getParcelableExtra("result_receiver");
        Parcel parcel = Parcel.obtain();
        // Writing the receiver to a parcel and reading back its strong binder recovers the
        // original receiver's binder interface.
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        IResultReceiver binder = IResultReceiver.Stub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        // The replacement forwards each result code and bundle through that binder, so the step's
        // own receiver gets them.
        ask[0].putExtra("result_receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                try {
                    binder.send(code, data);
                } catch (RemoteException e) {
                    // A failed forward fails the test instead of dropping the result.
                    throw new AssertionError(e);
                }
            }
        });
        // The screen is started with the rewired intent; it must have requested at least one
        // permission.
        PermissionsActivity screen = (PermissionsActivity) start(ask[0]);
        assertTrue(shadowOf(screen).getLastRequestedPermission().requestedPermissions.length > 0);
        return screen;
    }

    /** The host answers the system dialog. */
    private static void answer(PermissionsActivity screen, boolean camera) {
        // Internet and audio are always granted here, and only the camera result follows the
        // argument.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.INTERNET, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED,
                camera ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void grantedPermissionsLeadToTheCall() {
        PermissionsActivity screen = askCamera();
        // Granted in the app as well, so a later permission check agrees with the answer.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        answer(screen, true);
        // The screen finishes itself once the answer is in.
        assertTrue(screen.isFinishing());
        until("the call step", () -> Universal.getScenarioManager().getCurrentStep() instanceof CallStep);
    }

    @Test
    public void deniedPermissionsEndTheScenarioAndOpenTheSettings() {
        // A camera denial ends the scenario, shows the required-permissions toast and opens the
        // app's details settings.
        answer(askCamera(), false);
        awaitEnd();
        assertEquals(app.getString(R.string.universal_permissions_required_to_start), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}

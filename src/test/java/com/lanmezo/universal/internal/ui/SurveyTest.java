/*
 * Robolectric tests of the survey the guest sees after a call. The first guest scenario item is
 * seeded with a survey mode, a link template and labels. A remote hang-up then makes the app start
 * SurveyActivity, which the test builds. In manual mode a dialog asks first and then a browser
 * view is started. In auto mode the link opens at once in a custom tab of the installed browser.
 * In both modes the link's placeholders are filled from the call.
 */
package com.lanmezo.universal.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanmezo.universal.m.CallContext;

import java.util.Map;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import net.midanex.sdk.StubEngine;

/** The guest's survey after the call, its link filled from the call. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest extends CallCase {

    /**
     * Both known and unknown placeholders are included. ${unknown} and an unset reference both
     * come out empty.
     */
    private static final String URL = "https://survey.example/q?case=${case_id}&usecase=${usecase_name}"
            + "&os=${os_type}&ref=${reference}&left=${unknown}";

    /**
     * Edits the first guest scenario item and stores it back. It must run before openCall so that
     * the call reads the survey settings.
     */
    private void guestSurvey(String mode) {
        Map<String, Object> guest = backend.data().scenarioItems("guests").get(0);
        guest.put("survey_mode", mode);
        guest.put("survey_url", URL);
        guest.put("survey_popup_label", "How was your call?");
        guest.put("survey_button_label", "Answer");
        backend.data().putScenarioItem("guests", guest);
    }

    /** Waits for the app to start an activity whose intent passes the check; returns the intent. */
    private Intent started(Predicate<Intent> check) {
        // An array holder lets the polling lambda hand the matching intent back out.
        final Intent[] found = new Intent[1];
        until("an activity", () -> {
            // Non-matching intents are consumed and lost, so a later call of started cannot see
            // them.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (check.test(next)) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private void surveyScreen() {
        // The intent must name SurveyActivity; the component check guards against intents without
        // one.
        Robolectric.buildActivity(SurveyActivity.class, started(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(SurveyActivity.class.getName()))).setup();
    }

    /**
     * ${case_id} becomes the room name, "Direct call" is encoded to Direct%20call, ${os_type}
     * becomes android, and both the reference and the unknown placeholder come out empty.
     */
    private String expectedUrl() {
        return "https://survey.example/q?case=" + CallContext.current().getRoomName()
                + "&usecase=Direct%20call&os=android&ref=&left=";
    }

    @Test
    public void manualSurveyAsksThenOpensTheBrowser() {
        guestSurvey("manual");
        openCall();
        // The URL is taken while the call is open, because it reads CallContext.current().
        String url = expectedUrl();
        StubEngine.remoteHangup();
        surveyScreen();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("How was your call?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The positive button accepts the survey and starts the ACTION_VIEW intent.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent view = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals(url, view.getDataString());
    }

    @Test
    public void automaticSurveyOpensInACustomTab() {
        // A browser for http plus a service that answers the custom tabs action are what steer the
        // link into a tab. The tab intent then names that browser's package.
        installBrowser("http");
        ComponentName tabs = new ComponentName("com.example.browser", "com.example.browser.Tabs");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(tabs);
        shadowOf(app.getPackageManager()).addIntentFilterForService(tabs,
                new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        guestSurvey("auto");
        openCall();
        String url = expectedUrl();
        StubEngine.remoteHangup();
        surveyScreen();
        Intent tab = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals(url, tab.getDataString());
        assertEquals("com.example.browser", tab.getPackage());
    }
}

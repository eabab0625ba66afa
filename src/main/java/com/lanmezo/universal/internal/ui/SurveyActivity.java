/*
 * Offers a post-call survey to the user and opens it in a browser. start() picks the survey config
 * that matches the participant's role and builds a Survey. If that survey is valid, start() fills
 * it from the call context and launches this activity with it as an extra. onCreate() reads the
 * extra and redirects at once when the survey is marked immediate. Otherwise onStart() shows a
 * non-cancelable dialog: its positive button opens the survey and its negative button just
 * finishes. The dialog is dismissed in onStop() and shown again on the next start.
 */
package com.lanmezo.universal.internal.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.R;
import com.lanmezo.universal.ResourceIds;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.internal.model.Survey;
import com.lanmezo.universal.m.CallContext;
import net.midanex.sdk.camera.AppInfo;

public class SurveyActivity extends AppCompatActivity {

  private Survey survey;
  private AlertDialog dialog;

  private void dismissDialog() {
    // The reference is cleared only when the dialog was showing; otherwise the built dialog is
    // kept and reused by showDialog().
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
      dialog = null;
    }
  }

  private void showDialog() {

    // A finishing activity, for example after a redirect, must not pop a dialog.
    if (isFinishing()) {
      return;
    }

    // Built lazily once; the title and button label come from the survey itself, the cancel label
    // from resources.
    if (dialog == null) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);

      builder.setMessage(this.survey.title)
              .setPositiveButton(this.survey.button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  redirectToSurvey();
                }
              })
              .setNegativeButton(ResourceIds.universal_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  finish();
                }
              })
              .setCancelable(false);

      dialog = builder.create();

    }

    if (!dialog.isShowing()) {
      dialog.show();
    }
  }

  private void redirectToSurvey() {
    final Uri uri = survey.uri(this);

    Universal.getLog().info(String.format("Survey redirection: %s", uri));

    // A Custom Tabs provider package is looked up only when the platform check allows it. With
    // none found, the URI goes to any app that handles ACTION_VIEW.
    final String customTabs = AppInfo.supportsCustomTabs() ? CustomTabsClient.getPackageName(this, null) : null;
    if (customTabs == null) {

      final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      // Added so the view activity starts in a task of its own, apart from this activity's task.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        startActivity(intent);
      } catch (ActivityNotFoundException e) {
        // With no app to open the URI, the error is only logged and the activity still finishes
        // below.
        Universal.getLog().logThrowable(e);
      }

    } else {

      final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
      builder.setShowTitle(true);
      builder.enableUrlBarHiding();
      builder.setToolbarColor(ContextCompat.getColor(this, R.color.universal_colorPrimary));
      builder.setStartAnimations(this, android.R.anim.fade_in, android.R.anim.fade_out);

      final CustomTabsIntent customTabsIntent = builder.build();
      // Pinning the intent to the found package makes the tab open in that provider rather than
      // through an app chooser.
      customTabsIntent.intent.setPackage(customTabs);
      try {
        customTabsIntent.launchUrl(this, uri);
      } catch (ActivityNotFoundException e) {
        Universal.getLog().logThrowable(e);
      }

    }

    // Reached on every path, including a failed launch, so this activity never stays behind the
    // browser.
    finish();
  }

  private static Intent createIntent(Context context, Survey survey) {
    final Intent intent = new Intent(context, SurveyActivity.class);
    // The caller may pass a non-activity context, which needs NEW_TASK to start an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The key must match the one read back in onCreate().
    intent.putExtra("extra.survey", survey);
    return intent;
  }

  public static void start(Context context, CallContext callContext) {
    final Usecase usecase = callContext.usecase;
    final Usecase.ParticipantConfig guestConfig = usecase.getGuest();
    final Usecase.ParticipantConfig agentConfig = usecase.getAgent();
    final CallContext.Role role = callContext.params.getRole();

    Usecase.Survey usecaseSurvey = null;
    // ATTENDEE and GUEST use the guest config; every other role, including a null role, falls to
    // the agent config. A missing config leaves usecaseSurvey null.
    if (role == CallContext.Role.ATTENDEE || role == CallContext.Role.GUEST) {
      if (guestConfig != null) {
        usecaseSurvey = guestConfig.getSurvey();
      }
    } else {
      if (agentConfig != null) {
        usecaseSurvey = agentConfig.getSurvey();
      }
    }

    final Survey survey = Survey.with(usecaseSurvey);
    // When Survey.with() gives null or an invalid survey, no activity is started.
    if (survey != null && survey.isValid()) {
      survey.update(context, callContext);
      context.startActivity(createIntent(context, survey));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(null);

    survey = getIntent().getParcelableExtra("extra.survey");
    // Started without a survey extra, the activity closes at once.
    if (survey == null) {
      finish();
      return;
    }

    // An immediate survey opens without the dialog; redirectToSurvey() finishes the activity, so
    // showDialog() then returns early.
    if (survey.immediate) {
      redirectToSurvey();
    }

  }

  @Override
  protected void onStart() {
    super.onStart();
    showDialog();
  }

  @Override
  protected void onStop() {
    dismissDialog();
    super.onStop();
  }
}

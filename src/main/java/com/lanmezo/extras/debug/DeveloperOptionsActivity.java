/*
 * Builds an in-app developer settings screen from preference fragments that all share one
 * container in a single activity. DebugFragment is the root. Preferences that name a fragment
 * class open sub-screens, which are pushed on the back stack with their title as breadcrumb, and
 * the activity turns that stack into the action bar title and Up arrow. Each screen reads live
 * values from the Universal managers, from BuildConfig fields found by BuildConfigResolver and
 * from platform APIs. DebugFragment writes its toggles back through CachedValue settings.
 * AgentFragment, DebugFragment, RtccFragment and UniversalFragment register on the Rtcc event bus
 * from onStart to onStop, so their @Subscribe handlers refresh them only while they are visible.
 */
package com.lanmezo.extras.debug;

import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.google.android.material.snackbar.Snackbar;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.AgentCallbacks;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.Consent;
import com.lanmezo.universal.agent.RegistrationEvent;
import com.lanmezo.universal.agent.UnregistrationEvent;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.agent.Usecases;
import com.lanmezo.universal.agent.VoidListener;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioManager;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.util.BuildConfigResolver;
import com.lanmezo.universal.util.CachedValue;
import com.lanmezo.universal.util.UniversalFeature;
import com.lanmezo.universal.util.UniversalSettings;

import retrofit2.Retrofit;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.eventbus.Subscribe;
import net.midanex.sdk.camera.AppInfo;

/**
 * Hosts every debug screen in the R.id.fragment container and implements the preference-fragment
 * callback, so sub-screens are opened here rather than by each fragment.
 */
public class DeveloperOptionsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Wraps createIntent with request code 0 and no flags, so repeated calls with the same context
     * describe the same pending intent.
     */
    static PendingIntent createPendingIntent(Context context) {
        return PendingIntent.getActivity(context, 0, createIntent(context), 0);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers without an activity context start the screen.
     * FLAG_ACTIVITY_SINGLE_TOP reuses an instance already on top instead of stacking a second one.
     */
    static Intent createIntent(Context context) {
        Intent intent = new Intent(context, DeveloperOptionsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Shows a value as a summary, or hides the row when there is nothing to show. Null and empty
     * CharSequence values hide the preference. Any other object is turned into text with
     * String.valueOf, so an Integer 42 becomes "42". The helper only ever hides and never sets a
     * row visible again.
     */
    private static void setPreferenceSummary(Preference preference, Object summary) {
        if (summary == null || (summary instanceof CharSequence && TextUtils.isEmpty((CharSequence) summary))) {
            preference.setVisible(false);
        } else {
            preference.setSummary(String.valueOf(summary));
        }
    }

    /**
     * Sets each given summary to null but leaves visibility alone. Callers hide the enclosing
     * category themselves.
     */
    private static void clearPreferenceSummaries(Preference... preferences) {
        for (Preference preference : preferences) {
            preference.setSummary(null);
        }
    }

    /**
     * Up first pops one sub-screen. Only when the back stack is already empty does it fall through
     * to the default Up navigation.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }
        return super.onSupportNavigateUp();
    }

    /**
     * Attaches the root DebugFragment without adding it to the back stack, so the back stack count
     * is 0 on the root screen and the listener below can use that count to tell the root from a
     * sub-screen.
     */
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.universal_extras_debug_activity_settings);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment, new DebugFragment());
        transaction.commit();
        // Runs after every push or pop. With count 0 the title is fixed and Up is hidden. With
        // count n > 0 the title is the breadcrumb of entry n - 1, which onPreferenceStartFragment
        // sets from the tapped preference's title.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int count = fragmentManager.getBackStackEntryCount();
                getSupportActionBar().setDisplayHomeAsUpEnabled(count > 0);
                setTitle(count == 0 ? "Developer options" : fragmentManager.getBackStackEntryAt(count - 1).getBreadCrumbTitle());
            }
        });
    }

    /**
     * The info menu item opens the system app-details page for this package, built as the
     * "package:" URI that ACTION_APPLICATION_DETAILS_SETTINGS expects.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.universal_extras_debug_info) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When the agent sub-screen is showing but no agent is registered any more (for example after
     * returning from elsewhere), the screen is left, because its content would be empty.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof AgentFragment) {
            if (!Universal.getAgentManager().isRegistered()) {
                onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the activity-level menu that holds the app info item. Fragments add their own
        // items on top.
        getMenuInflater().inflate(MenuResources.universal_extras_debug_menu_debug, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Opens the fragment class named by the preference's fragment attribute in the shared
     * container. The preference's extras become the fragment's arguments and the caller becomes
     * its target. Returning true tells the preference library the navigation is handled, so it
     * does not open the fragment itself.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference preference) {
        Bundle args = preference.getExtras();
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), preference.getFragment());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment, fragment);
        // The breadcrumb title is what the back stack listener in onCreate reads to set the action
        // bar title for this entry.
        transaction.setBreadCrumbTitle(preference.getTitle());
        // Adding to the back stack is what lets Up and Back return to the calling screen and what
        // makes the count greater than 0.
        transaction.addToBackStack(null);
        transaction.commit();
        return true;
    }

    /**
     * Shows the registered agent's identity, consent text, usecases and current code in four
     * categories. Each category is hidden when its data is null.
     */
    @Keep
    public static class AgentFragment extends PreferenceFragmentCompat {

        /**
         * Handles to preferences from the agent XML. They stay null until bind() runs, and every
         * update method dereferences them.
         */
        private Preference codeCaseReportId;
        private PreferenceCategory codeCategory;
        private Preference codeIsDeleted;
        private Preference codeIsResent;
        private Preference codeMedia;
        private Preference codeMpi;
        private Preference codeRecipient;
        private Preference codeReference;
        private Preference codeUrl;
        private Preference codeUsecaseId;
        private Preference codeValue;
        private PreferenceCategory consentCategory;
        private Preference consentCopyright;
        private Preference consentDescription;
        private Preference consentLanguage;
        private Preference consentLinkLabel;
        private Preference consentLinkUrl;
        private Preference consentNegativeButton;
        private Preference consentPositiveButton;
        private Preference consentRequired;
        private Preference consentTitle;
        private Preference consentVersion;
        private PreferenceCategory identityCategory;
        private Preference identityEmail;
        private Preference identityEnvironment;
        private Preference identityFcmToken;
        private Preference identityHap;
        private Preference identityLanguage;
        private Preference identityLastConnectionDate;
        private Preference identityLogin;
        private Preference identityName;
        private Preference identityPhone;
        private Preference identityRegistrationDate;
        private Preference identityToken;
        private PreferenceCategory usecasesCategory;

        /**
         * Looks up each preference by its XML key. It must run after setPreferencesFromResource
         * and before any update call, and a key missing from the XML would leave a field null and
         * fail later.
         */
        private void bind() {
            identityCategory = (PreferenceCategory) findPreference("agent_identity_category");
            identityName = findPreference("agent_identity_name");
            identityLogin = findPreference("agent_identity_login");
            identityEmail = findPreference("agent_identity_email");
            identityPhone = findPreference("agent_identity_phone");
            identityLanguage = findPreference("agent_identity_language");
            identityRegistrationDate = findPreference("agent_identity_registrationDate");
            identityLastConnectionDate = findPreference("agent_identity_lastConnectionDate");
            identityEnvironment = findPreference("agent_identity_environment");
            identityHap = findPreference("agent_identity_hap");
            identityFcmToken = findPreference("agent_identity_fcmToken");
            identityToken = findPreference("agent_identity_token");

            consentCategory = (PreferenceCategory) findPreference("agent_consent_category");
            consentRequired = findPreference("agent_consent_required");
            consentVersion = findPreference("agent_consent_version");
            consentLanguage = findPreference("agent_consent_language");
            consentCopyright = findPreference("agent_consent_copyright");
            consentTitle = findPreference("agent_consent_title");
            consentDescription = findPreference("agent_consent_description");
            consentLinkLabel = findPreference("agent_consent_linkLabel");
            consentLinkUrl = findPreference("agent_consent_linkUrl");
            consentPositiveButton = findPreference("agent_consent_positiveButton");
            consentNegativeButton = findPreference("agent_consent_negativeButton");

            // The consent link row opens its own summary as a URL when tapped.
            consentLinkUrl.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return openSummaryAsViewIntent(preference);
                }
            });

            usecasesCategory = (PreferenceCategory) findPreference("agent_usecases_category");

            codeCategory = (PreferenceCategory) findPreference("agent_code_category");
            codeValue = findPreference("agent_code_value");
            codeMedia = findPreference("agent_code_media");
            codeRecipient = findPreference("agent_code_recipient");
            codeReference = findPreference("agent_code_reference");
            codeUrl = findPreference("agent_code_url");
            codeUsecaseId = findPreference("agent_code_usecaseId");
            codeCaseReportId = findPreference("agent_code_caseReportId");
            codeMpi = findPreference("agent_code_mpi");
            codeIsResent = findPreference("agent_code_isResent");
            codeIsDeleted = findPreference("agent_code_isDeleted");

            // The code URL row opens its summary the same way as the consent link.
            codeUrl.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return openSummaryAsViewIntent(preference);
                }
            });
        }

        /**
         * Treats the preference summary as a URI and starts an ACTION_VIEW activity for it.
         * Returning false, when there is no summary or no activity resolves the intent, leaves the
         * click to the preference's default handling.
         */
        private boolean openSummaryAsViewIntent(Preference preference) {
            final CharSequence summary = preference.getSummary();
            if (summary == null) {
                return false;
            }

            final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(summary.toString()));
            // The resolveActivity check keeps startActivity from being called when nothing can
            // handle the URI.
            if (viewIntent.resolveActivity(requireContext().getPackageManager()) == null) {
                return false;
            }

            startActivity(viewIntent);
            return true;
        }

        /**
         * Refreshes all four sections from the agent manager's current state. The event handlers
         * below refresh only the one section an event affects.
         */
        private void update() {
            updateIdentity();
            updateConsent();
            updateUsecases();
            updateCode();
        }

        /**
         * With no code the category is hidden and its rows are cleared. Otherwise every row is
         * filled from the Code.
         */
        private void updateCode() {
            final Code code = Universal.getAgentManager().getCode();
            codeCategory.setVisible(code != null);
            if (code != null) {
                codeValue.setSummary(code.getValue());
                // Media, isResent and isDeleted go through String.valueOf, so a false flag shows
                // as "false" instead of an empty summary.
                codeMedia.setSummary(String.valueOf(code.getMedia()));
                codeRecipient.setSummary(code.getRecipient());
                codeReference.setSummary(code.getReference());
                codeUrl.setSummary(code.getUrl());
                codeUsecaseId.setSummary(code.getUsecaseId());
                codeCaseReportId.setSummary(code.getCaseReportId());
                codeMpi.setSummary(code.getMpi());
                codeIsResent.setSummary(String.valueOf(code.isResent()));
                codeIsDeleted.setSummary(String.valueOf(code.isDeleted()));
            } else {
                clearPreferenceSummaries(codeValue, codeMedia, codeRecipient, codeReference, codeUrl, codeUsecaseId, codeCaseReportId, codeMpi, codeIsResent, codeIsDeleted);
            }
        }

        /**
         * Visibility depends only on the consent. The "required" row comes from the agent, so a
         * consent with no agent shows that row with a null summary.
         */
        private void updateConsent() {
            final Agent agent = Universal.getAgentManager().getAgent();
            final Consent consent = Universal.getAgentManager().getConsent();
            consentCategory.setVisible(consent != null);
            if (consent != null) {
                consentRequired.setSummary(agent != null ? String.valueOf(agent.isConsentRequired()) : null);
                consentVersion.setSummary(consent.getVersion());
                consentLanguage.setSummary(consent.getLanguage());
                consentCopyright.setSummary(consent.getCopyright());
                consentTitle.setSummary(consent.getTitle());
                consentDescription.setSummary(consent.getDescription());
                consentLinkLabel.setSummary(consent.getLinkLabel());
                consentLinkUrl.setSummary(consent.getLinkUrl());
                consentPositiveButton.setSummary(consent.getPositiveButton());
                consentNegativeButton.setSummary(consent.getNegativeButton());
            } else {
                clearPreferenceSummaries(consentRequired, consentVersion, consentLanguage, consentCopyright, consentTitle, consentDescription, consentLinkLabel, consentLinkUrl, consentPositiveButton, consentNegativeButton);
            }
        }

        /**
         * Registration and last connection dates and the environment are turned into text with
         * String.valueOf. A null value therefore shows as the text "null" rather than an empty
         * row.
         */
        private void updateIdentity() {
            final Agent agent = Universal.getAgentManager().getAgent();
            identityCategory.setVisible(agent != null);
            if (agent != null) {
                identityName.setSummary(agent.getName());
                identityLogin.setSummary(agent.getLogin());
                identityEmail.setSummary(agent.getEmail());
                identityPhone.setSummary(agent.getPhone());
                identityLanguage.setSummary(agent.getLanguage());
                identityRegistrationDate.setSummary(String.valueOf(agent.getRegistrationDate()));
                identityLastConnectionDate.setSummary(String.valueOf(agent.getLastConnectionDate()));
                identityEnvironment.setSummary(String.valueOf(agent.getEnv()));
                identityHap.setSummary(agent.getHap());
                identityFcmToken.setSummary(agent.getFcmToken());
                identityToken.setSummary(agent.getToken());
            } else {
                clearPreferenceSummaries(identityName, identityLogin, identityEmail, identityPhone, identityLanguage, identityRegistrationDate, identityLastConnectionDate, identityEnvironment, identityHap, identityFcmToken, identityToken);
            }
        }

        /**
         * Rebuilds the usecase rows from scratch. Null and an empty list are treated the same: the
         * category is hidden and emptied.
         */
        private void updateUsecases() {
            List<Usecase> usecases = Universal.getAgentManager().getUsecases();
            boolean empty = usecases == null || usecases.isEmpty();

            usecasesCategory.setVisible(!empty);

            if (empty) {
                // Emptying the category even while hiding it drops rows from an earlier list, so
                // they cannot reappear when the category is shown again.
                usecasesCategory.removeAll();
                return;
            }

            // Removing all rows before adding keeps repeated refreshes from duplicating rows.
            usecasesCategory.removeAll();

            final Context context = requireContext();
            for (Usecase usecase : usecases) {
                Preference pref = new Preference(context);
                pref.setIconSpaceReserved(false);
                pref.setTitle(usecase.getName());
                // The summary puts the id and type on one line and the description on the next. An
                // id "42", type "VIDEO" and description "Support" give "42 ~ VIDEO" over
                // "Support".
                pref.setSummary(String.format("%s ~ %s\n%s", usecase.getId(), usecase.getType(), usecase.getDescription()));
                // Generated rows are read-only displays: they are not saved to storage and cannot
                // be tapped.
                pref.setPersistent(false);
                pref.setSingleLineTitle(true);
                pref.setSelectable(false);
                usecasesCategory.addPreference(pref);
            }
        }

        /**
         * Bus event: a changed agent only affects the identity section.
         */
        @Subscribe
        public void onAgent(Agent agent) {
            updateIdentity();
        }

        /**
         * Bus event: a changed code only affects the code section.
         */
        @Subscribe
        public void onCode(Code code) {
            updateCode();
        }

        /**
         * Bus event: a changed consent only affects the consent section.
         */
        @Subscribe
        public void onConsent(Consent consent) {
            updateConsent();
        }

        /**
         * Adds the delete and refresh actions handled in onOptionsItemSelected. They only show
         * because onCreatePreferences calls setHasOptionsMenu(true).
         */
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            inflater.inflate(MenuResources.universal_extras_debug_menu_agent, menu);
        }

        /**
         * Clears any custom data store, so these display-only rows use the preference manager's
         * default storage.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            getPreferenceManager().setPreferenceDataStore(null);
            setPreferencesFromResource(XmlResources.universal_extras_debug_preferences_agent, rootKey);
            bind();
            // The first update fills the rows as soon as they exist. onStart refreshes again each
            // time the screen becomes visible.
            update();
            setHasOptionsMenu(true);
        }

        /**
         * Delete unregisters the agent and refreshes on success. A failure leaves the screen as it
         * is. Refresh refetches the agent and hides its own item until a callback arrives.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            final int itemId = item.getItemId();

            if (itemId == R.id.universal_extras_debug_agent_delete) {
                // The success refresh here is in addition to the UnregistrationEvent handler,
                // which also refreshes and then leaves the screen.
                Universal.getAgentManager().unregister(new VoidListener() {
                    @Override
                    public void onVoidSuccess(VoidListener.VoidCall result) {
                        update();
                    }

                    @Override
                    public void onVoidFailure(VoidListener.VoidResult result) {
                    }
                });
                return true;
            }

            if (itemId == R.id.universal_extras_debug_agent_refresh) {
                // Hiding the item while the fetch runs stops the user from starting a second
                // fetch.
                item.setVisible(false);
                Universal.getAgentManager().fetchAgent(new AgentCallbacks() {
                    @Override
                    public void onAgentResult(AgentResult result) {
                        // On a result the item comes back and all sections are redrawn from the
                        // newly fetched state.
                        item.setVisible(true);
                        update();
                    }

                    @Override
                    public void onAgentRequest(AgentRequest result) {
                        // The item is restored on this callback as well, but nothing is redrawn
                        // from it.
                        item.setVisible(true);
                    }
                });
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        /**
         * Bus event: a new registration can change every section, so all of them are refreshed.
         */
        @Subscribe
        public void onRegistration(RegistrationEvent event) {
            update();
        }

        /**
         * Registering in onStart and unregistering in onStop means events arrive only while the
         * screen is visible. The update here picks up anything that changed while it was stopped.
         */
        @Override
        public void onStart() {
            super.onStart();
            Rtcc.instance().bus().register(this);
            update();
        }

        @Override
        public void onStop() {
            super.onStop();
            Rtcc.instance().bus().unregister(this);
        }

        /**
         * Refreshes first, then leaves the screen, because the agent data it shows no longer
         * exists.
         */
        @Subscribe
        public void onUnregistration(UnregistrationEvent event) {
            update();
            requireActivity().onBackPressed();
        }

        /**
         * Bus event: only the usecase rows are rebuilt.
         */
        @Subscribe
        public void onUsecases(Usecases usecases) {
            updateUsecases();
        }
    }

    /**
     * Static facts about the host application: package name, BuildConfig fields, standby bucket
     * and installer. All are read once when the screen is created.
     */
    @Keep
    public static class ApplicationFragment extends PreferenceFragmentCompat {

        /**
         * The standby bucket API exists from Android P. Below that the method returns null, and
         * setPreferenceSummary then hides the row.
         */
        private String getAppStandbyBucket(Context context) {
            String bucket = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                bucket = parseAppStandbyBucket(usm.getAppStandbyBucket());
            }

            return bucket;
        }

        /**
         * Maps the UsageStatsManager bucket constants to their names. Any other code is shown as
         * its decimal number instead of being dropped.
         */
        private String parseAppStandbyBucket(final int code) {
            switch (code) {
                case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
                    return "ACTIVE";
                case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
                    return "WORKING_SET";
                case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
                    return "FREQUENT";
                case UsageStatsManager.STANDBY_BUCKET_RARE:
                    return "RARE";
                default:
                    return String.valueOf(code);
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            getPreferenceManager().setPreferenceDataStore(null);
            setPreferencesFromResource(XmlResources.universal_extras_debug_preferences_application, rootKey);

            final Context context = requireContext();
            // Looks up the application's own BuildConfig through DebugProvider and the context.
            // BuildConfig fields that come back null make their rows hide.
            final BuildConfigResolver applicationBuildConfigFinder = new BuildConfigResolver(context, DebugProvider.class);
            final String packageName = context.getPackageName();

            setPreferenceSummary(findPreference("application_packageName"), packageName);
            setPreferenceSummary(findPreference("application_buildType"), applicationBuildConfigFinder.getBuildConfigField("BUILD_TYPE"));
            setPreferenceSummary(findPreference("application_flavor"), applicationBuildConfigFinder.getBuildConfigField("FLAVOR"));
            setPreferenceSummary(findPreference("application_versionName"), applicationBuildConfigFinder.getBuildConfigField("VERSION_NAME"));
            setPreferenceSummary(findPreference("application_versionCode"), applicationBuildConfigFinder.getBuildConfigField("VERSION_CODE"));
            setPreferenceSummary(findPreference("application_date"), applicationBuildConfigFinder.getBuildConfigField("BUILD_DATE"));
            setPreferenceSummary(findPreference("application_git"), applicationBuildConfigFinder.getBuildConfigField("GIT_SHA"));
            setPreferenceSummary(findPreference("application_appStandbyBucket"), getAppStandbyBucket(context));
            // A null installer package name hides the row through setPreferenceSummary.
            setPreferenceSummary(findPreference("application_installer"), context.getPackageManager().getInstallerPackageName(packageName));
        }
    }

    /**
     * The root screen. It summarises device, application, SDK and agent state, and toggles debug
     * settings that are kept in CachedValue objects from Debug and UniversalSettings. A
     * "bootstrap" row turns on the six main debugging switches at once and is shown only while at
     * least one of them is off.
     */
    @Keep
    public static class DebugFragment extends PreferenceFragmentCompat {

        private Preference agentPref;
        /**
         * Setting handles assigned in initDebug. Change listeners write through them, and
         * updateBootstrapPref reads six of them.
         */
        private CachedValue<Boolean> apiInterceptor;
        /**
         * The three resolvers are created in onCreatePreferences before initDebug, which uses
         * them, and are reused by updateStatus.
         */
        private BuildConfigResolver applicationBuildConfigFinder;
        private Preference bootstrapPref;
        private CachedValue<Boolean> fcmMessages;
        private CachedValue<Boolean> logcatRecorder;
        private CachedValue<Integer> loggerVerbosity;
        private CachedValue<Boolean> mediaStats;
        private CachedValue<Boolean> networkTraffic;
        private CachedValue<Boolean> notification;
        private CachedValue<Boolean> onScreenDisplay;
        private CachedValue<Boolean> secureScreen;
        private CachedValue<Boolean> strictMode;
        private CachedValue<Boolean> uncaughtExceptionHandler;
        private BuildConfigResolver rtccBuildConfigFinder;
        private Preference rtccPref;
        private BuildConfigResolver universalBuildConfigFinder;
        private Preference universalPref;

        /**
         * Builds the root screen in a fixed order: find preferences, fill the static summaries,
         * fill the live summaries, load the settings, set the widgets, decide bootstrap
         * visibility, then attach the listeners.
         */
        private void initDebug(Context context) {
            bootstrapPref = findPreference("debug_bootstrap");
            Preference reportPref = findPreference("debug_report");
            SwitchPreference logcatPref = (SwitchPreference) findPreference("debug_logcat");
            SwitchPreference mediaStatsPref = (SwitchPreference) findPreference("debug_mediaStats");
            DropDownPreference loggerVerbosityPref = (DropDownPreference) findPreference("debug_loggerVerbosity");
            SwitchPreference apiInterceptorPref = (SwitchPreference) findPreference("debug_apiInterceptor");
            SwitchPreference notificationPref = (SwitchPreference) findPreference("debug_notification");
            SwitchPreference fcmPref = (SwitchPreference) findPreference("debug_fcm");
            SwitchPreference networkTrafficPref = (SwitchPreference) findPreference("debug_bandwidth");
            SwitchPreference strictModePref = (SwitchPreference) findPreference("debug_strictMode");
            SwitchPreference secureScreenPref = (SwitchPreference) findPreference("debug_secureScreen");
            SwitchPreference onScreenDisplayPref = (SwitchPreference) findPreference("debug_osd");
            SwitchPreference exceptionPref = (SwitchPreference) findPreference("debug_exception");
            agentPref = findPreference("more_agent");
            rtccPref = findPreference("more_rtcc");
            universalPref = findPreference("more_universal");

            String deviceSummaryTpl = "%s\n%s ~ %s";
            // The device summary is the model over "Manufacturer ~ product", with the manufacturer
            // capitalised by AppInfo.
            findPreference("more_device").setSummary(String.format(deviceSummaryTpl, Build.MODEL, AppInfo.capitalize(Build.MANUFACTURER), Build.PRODUCT));

            String applicationSummaryTpl = "%s\n%s ~ %s";
            Object version = applicationBuildConfigFinder.getBuildConfigField("VERSION_NAME");
            Object buildType = applicationBuildConfigFinder.getBuildConfigField("BUILD_TYPE");
            Preference applicationPref = findPreference("more_application");
            // The summary is the package name over "version ~ build type". A missing field is
            // printed by %s as "null".
            applicationPref.setSummary(String.format(applicationSummaryTpl, context.getPackageName(), version, buildType));

            // updateAgent and updateStatus only need the preferences and resolvers, so they can
            // run before the settings are loaded.
            updateAgent();
            updateStatus();

            // The settings fields must be assigned here before updateBootstrapPref or any change
            // listener runs, since both read them.
            Debug debug = Debug.instance(context);
            UniversalSettings settings = Universal.getSettings();
            logcatRecorder = debug.logcatRecorder();
            apiInterceptor = settings.apiInterceptor();
            loggerVerbosity = settings.loggerVerbosity();
            notification = debug.permanentNotification();
            mediaStats = debug.mediaStats();
            fcmMessages = debug.fcmMessages();
            networkTraffic = settings.networkTraffic();
            strictMode = debug.strictMode();
            secureScreen = settings.secureScreen();
            onScreenDisplay = settings.onScreenDisplay();
            uncaughtExceptionHandler = debug.uncaughtExceptionHandler();

            // Initialize
            logcatPref.setChecked(logcatRecorder.get());
            // Each switch is set from its stored value. The dropdown's entries and its stored
            // values are the same log-level labels, so the chosen label is turned back into an int
            // by the change listener.
            mediaStatsPref.setChecked(mediaStats.get());
            Integer verbosity = loggerVerbosity.get();
            String[] verbosityEntries = new String[]{Debug.logLevelToString(Log.VERBOSE), Debug.logLevelToString(Log.DEBUG), Debug.logLevelToString(Log.INFO), Debug.logLevelToString(Log.WARN), Debug.logLevelToString(Log.ERROR)};
            loggerVerbosityPref.setEntries(verbosityEntries);
            loggerVerbosityPref.setEntryValues(verbosityEntries);
            loggerVerbosityPref.setValue(Debug.logLevelToString(verbosity));
            apiInterceptorPref.setChecked(apiInterceptor.get());
            notificationPref.setChecked(notification.get());
            fcmPref.setChecked(fcmMessages.get());
            networkTrafficPref.setChecked(networkTraffic.get());
            strictModePref.setChecked(strictMode.get());
            secureScreenPref.setChecked(secureScreen.get());
            onScreenDisplayPref.setChecked(onScreenDisplay.get());
            exceptionPref.setChecked(uncaughtExceptionHandler.get());

            // Bootstrap visibility is decided only after all six related settings are loaded. The
            // listeners below re-check it whenever one of them changes.
            updateBootstrapPref();

            // Bind preferences
            bootstrapPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                // Shows a five-second snackbar, 5 * 1000 = 5000 ms, passed as a custom duration.
                // It is skipped when the fragment has no view yet.
                private void showBootstrapToast() {
                    final View view = getView();
                    if (view == null) {
                        return;
                    }

                    Snackbar.make(view, StringResources.universal_extras_debug_bootstrap_toast, (int) TimeUnit.SECONDS.toMillis(5)).show();
                }

                // Enables logcat recording, API interception, verbose logging, media stats, the
                // permanent notification and the exception handler. Each setting goes through its
                // own change listener, which saves it and re-checks bootstrap visibility.
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // record logcat
                    if (logcatPref.callChangeListener(true)) {
                        // The widget is only ticked when the listener accepted the value, so the
                        // screen and the stored setting stay in step.
                        logcatPref.setChecked(true);
                    }
                    // log API interceptor
                    if (apiInterceptorPref.callChangeListener(true)) {
                        apiInterceptorPref.setChecked(true);
                    }
                    // log verbosity as verbose
                    String verboseEntry = Debug.logLevelToString(Log.VERBOSE);
                    // Verbosity is passed as the same label the dropdown uses, and its listener
                    // turns it back into an int.
                    if (loggerVerbosityPref.callChangeListener(verboseEntry)) {
                        loggerVerbosityPref.setValue(verboseEntry);
                    }
                    // log media stats
                    if (mediaStatsPref.callChangeListener(true)) {
                        mediaStatsPref.setChecked(true);
                    }
                    // show permanent notification
                    if (notificationPref.callChangeListener(true)) {
                        notificationPref.setChecked(true);
                    }
                    // handle uncaught exceptions
                    if (exceptionPref.callChangeListener(true)) {
                        exceptionPref.setChecked(true);
                    }
                    // After the last switch is turned on, updateBootstrapPref has already hidden
                    // this row, and the snackbar confirms the change.
                    showBootstrapToast();
                    return true;
                }
            });

            // The report row starts DumpAndSend on AsyncTask's default executor, off the main
            // thread.
            reportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Passing the application context keeps the background task from holding on to
                    // this fragment's context.
                    AsyncTask.execute(new DumpAndSend(context.getApplicationContext()));
                    return true;
                }
            });

            // Every change listener returns false for a value of the wrong type, which leaves the
            // widget unchanged. Returning true after saving lets the widget take the new value.
            logcatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Logcat recording is one of the six bootstrap settings, so a change re-checks
                    // the row's visibility.
                    if (newValue instanceof Boolean) {
                        boolean enabled = (boolean) newValue;
                        logcatRecorder.set(enabled);
                        updateBootstrapPref();
                        return true;
                    }

                    return false;
                }
            });

            mediaStatsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!(newValue instanceof Boolean)) {
                        return false;
                    }

                    mediaStats.set((boolean) newValue);
                    updateBootstrapPref();
                    return true;
                }
            });

            // Turns the chosen label back into a log level before storing it. A
            // NumberFormatException from the conversion rejects the choice.
            loggerVerbosityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!(newValue instanceof String)) {
                        return false;
                    }

                    try {
                        loggerVerbosity.set(Debug.stringToLogLevel((String) newValue));
                        updateBootstrapPref();
                        return true;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }
            });

            apiInterceptorPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!(newValue instanceof Boolean)) {
                        return false;
                    }

                    apiInterceptor.set((boolean) newValue);
                    updateBootstrapPref();
                    return true;
                }
            });

            notificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!(newValue instanceof Boolean)) {
                        return false;
                    }

                    notification.set((boolean) newValue);
                    updateBootstrapPref();
                    return true;
                }
            });

            // FCM messages, network traffic, strict mode, secure screen and on-screen display are
            // not part of the bootstrap set, so these listeners do not re-check bootstrap
            // visibility.
            fcmPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!(newValue instanceof Boolean)) {
                        return false;
                    }

                    fcmMessages.set((boolean) newValue);
                    return true;
                }
            });

            networkTrafficPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!(newValue instanceof Boolean)) {
                        return false;
                    }

                    networkTraffic.set((boolean) newValue);
                    return true;
                }
            });

            strictModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!(newValue instanceof Boolean)) {
                        return false;
                    }

                    strictMode.set((boolean) newValue);
                    return true;
                }
            });

            secureScreenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!(newValue instanceof Boolean)) {
                        return false;
                    }

                    secureScreen.set((boolean) newValue);
                    return true;
                }
            });

            onScreenDisplayPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!(newValue instanceof Boolean)) {
                        return false;
                    }

                    onScreenDisplay.set((boolean) newValue);
                    return true;
                }
            });

            exceptionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!(newValue instanceof Boolean)) {
                        return false;
                    }

                    uncaughtExceptionHandler.set((boolean) newValue);
                    updateBootstrapPref();
                    return true;
                }
            });
        }

        /**
         * The agent row can only be opened while an agent is registered. It shows the agent's
         * login, or "Unavailable" when there is no agent.
         */
        private void updateAgent() {
            agentPref.setEnabled(Universal.getAgentManager().isRegistered());

            Agent agent = Universal.getAgentManager().getAgent();
            agentPref.setSummary(agent != null ? agent.getLogin() : "Unavailable");
        }

        /**
         * Shows the bootstrap row when any of the six settings differs from its bootstrap value.
         * Boolean.TRUE.equals treats null as off. With all five switches true and verbosity equal
         * to Log.VERBOSE, start is false and the row hides. If verbosity is Log.DEBUG instead,
         * start is true.
         */
        private void updateBootstrapPref() {
            boolean start = !Boolean.TRUE.equals(logcatRecorder.get()) ||
                    !Boolean.TRUE.equals(apiInterceptor.get()) ||
                    !Integer.valueOf(Log.VERBOSE).equals(loggerVerbosity.get()) ||
                    !Boolean.TRUE.equals(mediaStats.get()) ||
                    !Boolean.TRUE.equals(notification.get()) ||
                    !Boolean.TRUE.equals(uncaughtExceptionHandler.get());

            // Returns early when the row already has the wanted visibility, so no redundant
            // visibility change is made.
            if (bootstrapPref.isVisible() == start) {
                return;
            }

            bootstrapPref.setVisible(start);
        }

        /**
         * Rebuilds the SDK and Universal summaries from live status. Scenario and step events call
         * it again.
         */
        private void updateStatus() {
            // Update RTCC status
            String rtccVersionTpl = "%s\n%s (%s) ~ %s";
            // Each BuildConfig field comes back as an Object and can be null. String.format prints
            // a missing field as "null".
            Object version = rtccBuildConfigFinder.getBuildConfigField("VERSION_NAME");
            Object vcode = rtccBuildConfigFinder.getBuildConfigField("VERSION_CODE");
            Object mucl = rtccBuildConfigFinder.getBuildConfigField("VERSION_MUCL");
            // Gives the live Rtcc status over "version (code) ~ mucl".
            rtccPref.setSummary(String.format(rtccVersionTpl, Rtcc.instance().status(), version, vcode, mucl));

            // Update Universal status
            String universalTpl = "%s\n%s (%s)";
            Object uversion = universalBuildConfigFinder.getBuildConfigField("VERSION_NAME");
            Object uvcode = universalBuildConfigFinder.getBuildConfigField("VERSION_CODE");
            Step step = Universal.getScenarioManager().getCurrentStep();
            // With a current step the status gets " ~ StepClass ~ state" added. For example status
            // RUNNING with a step class Login in state STARTED gives "RUNNING ~ Login ~ STARTED",
            // and version and code follow on the next line.
            String scenario = Universal.getScenarioManager().getStatus() + (step != null ? String.format(" ~ %s ~ %s", step.getClass().getSimpleName(), step.getState()) : "");
            universalPref.setSummary(String.format(universalTpl, scenario, uversion, uvcode));
        }

        /**
         * Loads the root XML and creates the three BuildConfig resolvers, one per module. Creating
         * them before initDebug is required, because initDebug uses all three.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            getPreferenceManager().setPreferenceDataStore(null);
            setPreferencesFromResource(XmlResources.universal_extras_debug_preferences, rootKey);
            // The SDK and Universal resolvers find BuildConfig by package name. The application
            // resolver needs the context and DebugProvider instead.
            rtccBuildConfigFinder = new BuildConfigResolver(net.midanex.sdk.BuildConfig.class.getPackage().getName());
            universalBuildConfigFinder = new BuildConfigResolver(com.lanmezo.universal.BuildConfig.class.getPackage().getName());
            applicationBuildConfigFinder = new BuildConfigResolver(requireContext(), DebugProvider.class);

            initDebug(requireContext());
        }

        /**
         * Bus event: a registration or unregistration (below) changes only the agent row.
         */
        @Subscribe
        public void onRegistration(RegistrationEvent event) {
            updateAgent();
        }

        /**
         * Bus event: scenario status, step state (below) and Rtcc status (below) all redraw the
         * same two status summaries.
         */
        @Subscribe
        public void onScenarioStatusEvent(Scenario.StatusEvent event) {
            updateStatus();
        }

        /**
         * Registers on the bus while visible and refreshes the agent and status rows, which may
         * have changed while the screen was stopped.
         */
        @Override
        public void onStart() {
            super.onStart();
            Rtcc.instance().bus().register(this);
            updateAgent();
            updateStatus();
        }

        @Subscribe
        public void onStateEvent(Step.StateEvent event) {
            updateStatus();
        }

        @Subscribe
        public void onStatusEvent(Rtcc.Status status) {
            updateStatus();
        }

        @Override
        public void onStop() {
            super.onStop();
            Rtcc.instance().bus().unregister(this);
        }

        @Subscribe
        public void onUnregistration(UnregistrationEvent event) {
            updateAgent();
        }
    }

    /**
     * Device facts read once: manufacturer, model, product, screen size, density and OS release.
     */
    @Keep
    public static class DeviceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            getPreferenceManager().setPreferenceDataStore(null);
            setPreferencesFromResource(XmlResources.universal_extras_debug_preferences_device, rootKey);
            final Context context = requireContext();
            final DisplayMetrics metrics;

            // From API 17 getRealMetrics gives the full physical display size. Older versions fall
            // back to the resource metrics.
            if (Build.VERSION.SDK_INT >= 17) {
                metrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getRealMetrics(metrics);
            } else {
                metrics = context.getResources().getDisplayMetrics();
            }

            setPreferenceSummary(findPreference("device_make"), Build.MANUFACTURER);
            setPreferenceSummary(findPreference("device_model"), Build.MODEL);
            setPreferenceSummary(findPreference("device_product"), Build.PRODUCT);
            // The resolution row shows width by height in pixels, for example "1080x1920".
            setPreferenceSummary(findPreference("device_resolution"), metrics.widthPixels + "x" + metrics.heightPixels);
            setPreferenceSummary(findPreference("device_density"), metrics.densityDpi + " dpi");
            // Combines the release name and the API level, for example "11 ~ 30".
            setPreferenceSummary(findPreference("device_release"), Build.VERSION.RELEASE + " ~ " + Build.VERSION.SDK_INT);
        }
    }

    /**
     * Shows the SDK's static build fields once and keeps its status row current through Rtcc
     * status events.
     */
    @Keep
    public static class RtccFragment extends PreferenceFragmentCompat {

        private Preference statusPref;

        /**
         * Only the status row changes after creation. A null status hides it through
         * setPreferenceSummary, and this helper never shows it again.
         */
        private void update() {
            setPreferenceSummary(statusPref, Rtcc.instance().status());
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            getPreferenceManager().setPreferenceDataStore(null);
            setPreferencesFromResource(XmlResources.universal_extras_debug_preferences_rtcc, rootKey);

            // This resolver is local because the build fields are read only once, here.
            BuildConfigResolver buildConfigFinder = new BuildConfigResolver(net.midanex.sdk.BuildConfig.class.getPackage().getName());

            statusPref = findPreference("rtcc_status");
            setPreferenceSummary(findPreference("rtcc_versionName"), buildConfigFinder.getBuildConfigField("VERSION_NAME"));
            setPreferenceSummary(findPreference("rtcc_versionCode"), buildConfigFinder.getBuildConfigField("VERSION_CODE"));
            setPreferenceSummary(findPreference("rtcc_mucl"), buildConfigFinder.getBuildConfigField("VERSION_MUCL"));
            setPreferenceSummary(findPreference("rtcc_date"), buildConfigFinder.getBuildConfigField("BUILD_DATE"));
            setPreferenceSummary(findPreference("rtcc_git"), buildConfigFinder.getBuildConfigField("GIT_SHA"));

            // Sets the status immediately. onStart and status events keep it current.
            update();
        }

        /**
         * Registers on the bus while the screen is visible. The refresh here covers status changes
         * missed while it was stopped.
         */
        @Override
        public void onStart() {
            super.onStart();
            Rtcc.instance().bus().register(this);
            update();
        }

        @Subscribe
        public void onStatusEvent(Rtcc.Status status) {
            update();
        }

        @Override
        public void onStop() {
            super.onStop();
            Rtcc.instance().bus().unregister(this);
        }
    }

    /**
     * Universal module settings and facts: environment and API base URL (editable), FCM sender and
     * token, the enabled/disabled state of each feature, build fields and live scenario status.
     */
    @Keep
    public static class UniversalFragment extends PreferenceFragmentCompat {

        private Preference fcmTokenPref;
        private Preference statusPref;

        /**
         * Redraws the scenario status, with the current step's class name added after " ~ " when
         * there is one, and the FCM token. The token uses setSummary directly, so a null token
         * clears the row instead of hiding it.
         */
        private void update() {
            ScenarioManager manager = Universal.getScenarioManager();
            Step step = manager.getCurrentStep();
            setPreferenceSummary(statusPref, manager.getStatus() + (step != null ? " ~ " + step.getClass().getSimpleName() : ""));
            fcmTokenPref.setSummary(Universal.getFcmManager().getToken());
        }

        /**
         * Fills the environment dropdown, sets up the URL editor with validation, builds the
         * feature list and adds the change listeners before the first update.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(XmlResources.universal_extras_debug_preferences_universal, rootKey);
            getPreferenceManager().setPreferenceDataStore(null);
            final Context context = requireContext();
            BuildConfigResolver buildConfigFinder = new BuildConfigResolver(com.lanmezo.universal.BuildConfig.class.getPackage().getName());
            statusPref = findPreference("universal_status");
            final CachedValue<Environment> defaultEnvironment = Universal.getSettings().defaultEnvironment();
            Environment environment = defaultEnvironment.get();
            DropDownPreference environmentPref = (DropDownPreference) findPreference("universal_defaultEnvironment");
            // The dropdown offers exactly these three environments, and the label it stores is the
            // enum name itself.
            String[] environmentEntries = new String[]{Environment.PROD.name(), Environment.PPR.name(), Environment.QUALIF.name()};
            environmentPref.setEntries(environmentEntries);
            environmentPref.setEntryValues(environmentEntries);
            // With no stored environment the dropdown shows PROD, but nothing is written until the
            // user picks a value.
            environmentPref.setValue(environment != null ? environment.name() : Environment.PROD.name());
            final CachedValue<String> apiBaseUrl = Universal.getSettings().apiBaseUrl();
            String apiUrl = apiBaseUrl.get();
            EditTextPreference apiBaseUrlPref = (EditTextPreference) findPreference("universal_apiBaseUrl");
            apiBaseUrlPref.setText(apiUrl);
            // This runs each time the edit dialog binds its EditText, so the watcher, the key
            // listener and the first validation are attached for that dialog's field.
            apiBaseUrlPref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    // The URI input type asks the keyboard for URL-friendly keys.
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                            String url = s.toString();

                            // An empty field shows no error. It is still accepted when saved.
                            if (TextUtils.isEmpty(url)) {
                                editText.setError(null);
                                return;
                            }

                            try {
                                // The built object is discarded. Only whether baseUrl(url) throws
                                // matters, and the exception message becomes the field's error
                                // text.
                                new Retrofit.Builder().baseUrl(url);
                                // A value that Retrofit accepts clears any earlier error.
                                editText.setError(null);
                            } catch (Exception e) {
                                // The field shows the exception's message as its error. The value
                                // can still be saved, because the change listener does not check
                                // it.
                                editText.setError(e.getMessage());
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                            // Do nothing
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                            // Do nothing
                        }
                    });
                    // Consuming the Enter key-down keeps a newline out of the single-line URL.
                    editText.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Clear focus when enter is pressed
                            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                                editText.clearFocus();
                                return true;
                            }
                            return false;
                        }
                    });
                    // Setting the text to itself fires the watcher added above, so the text
                    // already in the dialog is checked at once. This must come after
                    // addTextChangedListener.
                    editText.setText(editText.getText()); // Validate the current text
                }
            });

            // The sender id is read once. The token is refreshed by update().
            findPreference("universal_fcmSenderId").setSummary(Universal.getFcmManager().getSenderId());
            this.fcmTokenPref = findPreference("universal_fcmToken");
            UniversalFeature[] features = UniversalFeature.values();
            DropDownPreference featuresPref = (DropDownPreference) findPreference("universal_features");
            CharSequence[] featureEntries = new CharSequence[features.length];
            int enabled = 0;
            int disabled = 0;
            // Each feature becomes one entry with a check mark or cross before its name, and the
            // enabled and disabled counts are kept for the summary.
            for (int i = 0; i < features.length; i++) {
                UniversalFeature feature = features[i];
                String name = feature.name();

                if (feature.isEnabled(context)) {
                    enabled++;
                    featureEntries[i] = "✔️ " + name;
                } else {
                    disabled++;
                    featureEntries[i] = "❌ " + name;
                }
            }

            // The labels are both entries and values, so the dropdown only displays the list and
            // picking an entry changes no feature.
            featuresPref.setEntries(featureEntries);
            featuresPref.setEntryValues(featureEntries);
            // Locale.US keeps the digits ASCII. With three features of which two are enabled the
            // summary reads "2 enabled, 1 disabled".
            featuresPref.setSummary(String.format(Locale.US, "%d enabled, %d disabled", enabled, disabled));

            setPreferenceSummary(findPreference("universal_versionName"), buildConfigFinder.getBuildConfigField("VERSION_NAME"));
            setPreferenceSummary(findPreference("universal_versionCode"), buildConfigFinder.getBuildConfigField("VERSION_CODE"));
            setPreferenceSummary(findPreference("universal_date"), buildConfigFinder.getBuildConfigField("BUILD_DATE"));
            setPreferenceSummary(findPreference("universal_git"), buildConfigFinder.getBuildConfigField("GIT_SHA"));

            // Turns the chosen name back into an Environment before saving it. valueOf throws
            // IllegalArgumentException for unknown names, which rejects the change.
            environmentPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!(newValue instanceof String)) {
                        return false;
                    }

                    try {
                        Environment env = Environment.valueOf((String) newValue);
                        defaultEnvironment.set(env);
                        return true;
                    } catch (IllegalArgumentException e) {
                        return false;
                    }
                }
            });

            // Saves any String as the new base URL, including an empty one.
            apiBaseUrlPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!(newValue instanceof String)) {
                        return false;
                    }

                    apiBaseUrl.set((String) newValue);
                    return true;
                }
            });

            // The first update runs after the preferences are looked up, since it dereferences
            // statusPref and fcmTokenPref.
            update();
        }

        /**
         * Bus event: a scenario status change redraws the status and token rows.
         */
        @Subscribe
        public void onScenarioStatus(Scenario.StatusEvent event) {
            update();
        }

        /**
         * Registers on the bus while visible and refreshes whatever changed while the screen was
         * stopped.
         */
        @Override
        public void onStart() {
            super.onStart();
            Rtcc.instance().bus().register(this);
            update();
        }

        @Override
        public void onStop() {
            super.onStop();
            Rtcc.instance().bus().unregister(this);
        }
    }
}

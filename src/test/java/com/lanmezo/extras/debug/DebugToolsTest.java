/*
 * Robolectric tests that drive each debug tool from its setting to what the user sees: the
 * permanent notification, the developer options and agent screens, the crash handler, logcat
 * recording, call media stats, report sharing and push display. Each test passes the switches it
 * needs to startDebug, which saves them as true, resets the Debug and CrashHandler singletons and
 * the FileProvider cache, and only then creates DebugProvider. Most checks find a notification by
 * channel id and replay its content or action intent into a service or activity built by hand.
 * stopDebug puts back the process-wide state a test may have changed and waits for queued file
 * cleanup, so the next test starts from empty report files.
 */
package com.lanmezo.extras.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.preference.DropDownPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.lanmezo.stub.backend.BackendData;
import com.lanmezo.universal.AppCase;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.AgentCallback;
import com.lanmezo.universal.agent.AgentCallbacks;
import com.lanmezo.universal.agent.AuthorizationToken;
import com.lanmezo.universal.fcm.FcmListenerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.camera.Logger;

@RunWith(RobolectricTestRunner.class)
public class DebugToolsTest extends AppCase {

    /**
     * JUnit builds a new instance for each test method, so this is the default handler in place
     * before that test, or its startDebug, could install a CrashHandler.
     */
    private final Thread.UncaughtExceptionHandler platformHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void stopDebug() throws Exception {
        // Without this, a CrashHandler or the lambda set in crashIsReportedThenPassedOn would stay
        // the default handler for every later test in the JVM.
        Thread.setDefaultUncaughtExceptionHandler(platformHandler);
        // Undoes the DEBUG level that
        // permanentNotificationOpensDeveloperOptionsWhereSettingsTakeEffect sets through the
        // verbosity preference.
        Logger.setWarnLevel();
        LogcatRecorder.stopRecording();
        // The recorder's files are cleared on AsyncTask's serial executor: let that end first.
        CountDownLatch cleared = new CountDownLatch(1);
        // AsyncTask.execute queues onto the same serial executor, so countDown runs only after the
        // clearing work queued before it; the 5 second limit fails the teardown instead of hanging
        // it.
        AsyncTask.execute(cleared::countDown);
        assertTrue(cleared.await(5, TimeUnit.SECONDS));
    }

    /** Starts the debug tools as the app's start does, with the given settings saved before. */
    private void startDebug(String... settingsOn) throws Exception {
        for (String key : settingsOn) {
            // commit() writes synchronously, so every switch is stored before anything below reads
            // the settings; only the given keys are set, all to true.
            app.getSharedPreferences("universal_debug_settings", 0).edit().putBoolean(key, true).commit();
        }
        // Clearing both singletons means the tools are built again from the settings just written,
        // not carried over from an earlier test.
        reset(Debug.class, "instance");
        reset(CrashHandler.class, "instance");
        // FileProvider keeps each authority's roots in a static cache: drop the last test's dirs.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // setupContentProvider creates DebugProvider and calls its onCreate; this comes last so it
        // sees the saved settings and the cleared statics.
        Robolectric.setupContentProvider(DebugProvider.class);
    }

    private PreferenceFragmentCompat screen(DeveloperOptionsActivity activity) {
        // Idling first lets pending fragment transactions finish, so the fragment returned is the
        // one now in R.id.fragment; callers compare it by identity to notice a screen change.
        idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private Notification notification(String channel) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // A one-element array holds the match because the lambda can only capture effectively
        // final locals; when several notifications share the channel, the last one listed wins.
        final Notification[] found = new Notification[1];
        until("a notification on " + channel, () -> {
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                if (channel.equals(n.getChannelId())) found[0] = n;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String gunzip(InputStream in) throws Exception {
        // Report files are gzip-compressed, so each check decompresses the whole stream and reads
        // it as UTF-8 text; try-with-resources closes the input as well.
        try (InputStream gz = new GZIPInputStream(in)) {
            return new String(gz.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void permanentNotificationOpensDeveloperOptionsWhereSettingsTakeEffect() throws Exception {
        startDebug("permanent_notification");
        // Robolectric only records startService calls, so the test takes the recorded intent and
        // builds the service from it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PermanentNotificationService.class.getName(), started.getComponent().getClassName());
        PermanentNotificationService service = Robolectric.buildService(PermanentNotificationService.class, started).create().get();
        // The foreground notification's content intent is replayed as the activity's start intent,
        // just as a tap on it would be.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        DeveloperOptionsActivity activity = Robolectric.buildActivity(DeveloperOptionsActivity.class, open).setup().get();
        PreferenceFragmentCompat screen = screen(activity);
        assertTrue(((SwitchPreference) screen.findPreference("debug_notification")).isChecked());
        // No agent is registered in this test, so the agent entry shows "Unavailable".
        assertEquals("Unavailable", screen.findPreference("more_agent").getSummary());
        assertTrue("bootstrap offered while debugging is off", screen.findPreference("debug_bootstrap").isVisible());

        // callChangeListener returns true only if the listener accepts the value; the next two
        // lines check that both the stored verbosity and the SDK logger's level changed to DEBUG.
        assertTrue(((DropDownPreference) screen.findPreference("debug_loggerVerbosity")).callChangeListener("DEBUG"));
        assertEquals(Integer.valueOf(Log.DEBUG), Universal.getSettings().loggerVerbosity().get());
        assertEquals(Log.DEBUG, Logger.getLogger("DEBUG").getLevel());
        // The switch starts checked, so one click turns it off and the service is stopped.
        screen.findPreference("debug_notification").performClick();
        assertEquals(PermanentNotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The menu is redrawn on each prepare: it keeps one "App info" item.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // onPrepareOptionsMenu is called twice on purpose: a size of 1 shows that each prepare
        // replaces the item instead of adding another.
        activity.onPrepareOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertEquals(1, menu.size());

        screen.findPreference("debug_report").performClick();
        assertNotNull(notification("universal_extras_debug_report"));
    }

    /** Opened from its launcher entry, as on a fresh install. */
    @Test
    public void bootstrapTurnsTheDebugSetOnAndHidesItself() throws Exception {
        startDebug();
        // The entry is picked by its label and started with the entry's own component name, so the
        // launcher path is tested even if that name differs from DeveloperOptionsActivity; get()
        // throws NoSuchElementException if no entry has that label.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo entry = app.getPackageManager().queryIntentActivities(launcher, 0).stream()
                .filter(r -> "Developer options".contentEquals(r.loadLabel(app.getPackageManager()))).findFirst().get();
        DeveloperOptionsActivity activity = Robolectric.buildActivity(DeveloperOptionsActivity.class,
                launcher.setClassName(app, entry.activityInfo.name)).setup().get();
        assertEquals("Developer options", activity.getTitle().toString());
        PreferenceFragmentCompat screen = screen(activity);
        // A single click switches on the permanent notification, the crash handler and VERBOSE
        // logging, as the following checks show, and hides the bootstrap entry.
        screen.findPreference("debug_bootstrap").performClick();
        assertFalse(screen.findPreference("debug_bootstrap").isVisible());
        assertEquals(PermanentNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(Debug.instance(app).uncaughtExceptionHandler().get());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertEquals(Integer.valueOf(Log.VERBOSE), Universal.getSettings().loggerVerbosity().get());
    }

    @Test
    public void agentScreenFollowsTheAgentAndUnregistersIt() throws Exception {
        startDebug();
        // Both callbacks are empty because the test polls isRegistered instead of waiting for a
        // callback.
        Universal.getAgentManager().registerAgent(new AuthorizationToken.Builder(app).setTemporaryToken("reg-agent1").build(), new AgentCallback() {
            @Override public void onResult(AgentCallbackResult result) { }
            @Override public void onFailure(AgentCallbackCall result) { }
        });
        until("registered", () -> Universal.getAgentManager().isRegistered());
        DeveloperOptionsActivity activity = Robolectric.buildActivity(DeveloperOptionsActivity.class,
                DeveloperOptionsActivity.createIntent(app)).setup().get();
        // The click replaces the fragment, so screen() then returns the agent screen.
        screen(activity).findPreference("more_agent").performClick();
        PreferenceFragmentCompat agent = screen(activity);
        assertEquals("agent1", agent.findPreference("agent_identity_login").getSummary());
        PreferenceCategory usecases = agent.findPreference("agent_usecases_category");
        // The agent in the backend data starts with two usecases; the refresh below must bring
        // this to one.
        assertEquals(2, usecases.getPreferenceCount());

        // A refresh made elsewhere reaches the screen through the bus.
        Map<String, Object> identity = backend.data().get("identities", "1");
        ((Map<String, Object>) identity.get("relationships")).put("guest-product", BackendData.link("products", null));
        backend.data().put("identities", identity);
        Universal.getAgentManager().fetchAgent(new AgentCallbacks() {
            @Override public void onAgentRequest(AgentRequest request) { }
            @Override public void onAgentResult(AgentResult result) { }
        });
        until("the product's usecase gone", () -> usecases.getPreferenceCount() == 1);

        // The delete item is passed straight to onOptionsItemSelected, with no menu inflated.
        agent.onOptionsItemSelected(new RoboMenuItem(R.id.universal_extras_debug_agent_delete));
        // Unregistering must also navigate back, so screen() returns a fragment other than the
        // agent screen.
        until("back on the main screen", () -> screen(activity) != agent);
        assertFalse(Universal.getAgentManager().isRegistered());
        assertFalse(screen(activity).findPreference("more_agent").isEnabled());
    }

    @Test
    public void crashIsReportedThenPassedOn() throws Exception {
        final List<Throwable> passedOn = new ArrayList<>();
        // This handler is set before startDebug so CrashHandler finds it as the current default
        // and has it to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        startDebug("uncaught_exception_handler");
        IllegalStateException crash = new IllegalStateException("boom");
        // The current default is now the CrashHandler; calling it directly simulates a crash
        // without the exception ever being thrown.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // assertSame checks that the very same exception object reaches the earlier handler.
        assertSame(crash, passedOn.get(0));
        Intent send = shadowOf(notification("universal_extras_debug_report").contentIntent).getSavedIntent();
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains("Crash"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void logcatIsRecordedToTheReportFile() throws Exception {
        // The app's log goes where the logcat stand-in (stubs/bin) reads it.
        PrintStream console = ShadowLog.stream;
        // The stream is opened in append mode with autoflush on, so each Log call reaches the file
        // at once.
        ShadowLog.stream = new PrintStream(new FileOutputStream("target/logcat.txt", true), true);
        try {
            startDebug("logcat_recorder");
            Log.w("I15", "recorded line");
            // The recorder writes to the file this report type names, so the test reads that file.
            File current = ReportType.LOGCAT.getFile(app);
            until("the line in the file", () -> {
                try {
                    return current.exists() && new String(Files.readAllBytes(current.toPath())).contains("recorded line");
                } catch (Exception e) {
                    // The lambda cannot throw a checked exception, so a read failure is rethrown
                    // as an AssertionError.
                    throw new AssertionError(e);
                }
            });
            assertTrue(LogcatRecorder.isRunning());
        } finally {
            // Runs even when the test fails, so later tests print to the console again and the
            // file is closed.
            ShadowLog.stream.close();
            ShadowLog.stream = console;
        }
    }

    @Test
    public void callMediaStatsAreKeptWhenTheCallEnds() throws Exception {
        startDebug("media_stats");
        Rtcc rtcc = Rtcc.instance();
        rtcc.connect(User.newInternalBuilder("app01", "c0ffee"));
        until("connected", () -> rtcc.status() == Rtcc.Status.CONNECTED);
        // setVideo(false) asks for an audio-only call to guest1.
        rtcc.call().callUid("guest1", new Call.CallParameters().setVideo(false));
        until("active", () -> rtcc.call().getCall() != null && rtcc.call().getCall().getStatus() == Call.CallStatus.ACTIVE);
        rtcc.call().getCall().hangup();
        // Hanging up must leave exactly one media report.
        until("media stats kept", () -> ReportType.MEDIA.listReports(app).length == 1);
        // Each media report is gzip-compressed text beginning with "call=".
        assertTrue(gunzip(Files.newInputStream(ReportType.MEDIA.listReports(app)[0].toPath())).startsWith("call="));
    }

    @Test
    public void reportFromTheNotificationSharesTheLogThroughDebugProvider() throws Exception {
        // Written before the tools start, so this text is what the shared log must contain.
        Files.write(ReportType.LOGCAT.getFile(app).toPath(), "earlier log".getBytes());
        startDebug("permanent_notification");
        PermanentNotificationService service = Robolectric.buildService(PermanentNotificationService.class,
                shadowOf(app).getNextStartedService()).create().get();
        // The notification's first action is the report action; its saved intent is run through
        // DebugIntentService.
        Intent report = shadowOf(shadowOf(service).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(DebugIntentService.class, report).create().startCommand(0, 1);
        Intent send = shadowOf(notification("universal_extras_debug_report").contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // No engine connection was made, so the report text lists the RTCC status as IDLE.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("# RTCC\nstatus=IDLE"));
        Uri log = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // The regex removes the last path segment, leaving the DebugProvider authority and the
        // universal_reports path for comparison.
        assertEquals("content://" + app.getPackageName() + ".universaldebugprovider/universal_reports/", log.toString().replaceAll("[^/]+$", ""));
        // The shared file lives beside the logcat file under the URI's last segment; it holds a
        // gzip-compressed copy of the earlier log.
        File shared = new File(ReportType.LOGCAT.getFile(app).getParentFile(), log.getLastPathSegment());
        assertEquals("earlier log", gunzip(Files.newInputStream(shared.toPath())));
    }

    @Test
    public void pushMessageIsShownWhileSwitchedOn() throws Exception {
        startDebug("fcm_messages");
        // Extras other than the message id and sender, such as details, are shown after them, with
        // JSON values pretty-printed.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("google.message_id", "m1")
                .putExtra("from", "sender1").putExtra("details", "{\"a\":1}");
        Robolectric.buildService(FcmListenerService.class, push).create().startCommand(0, 1);
        Intent view = shadowOf(notification("universal_extras_debug_default").contentIntent).getSavedIntent();
        FcmMessageActivity activity = Robolectric.buildActivity(FcmMessageActivity.class, view).setup().get();
        String text = ((TextView) activity.findViewById(R.id.universal_extras_debug_fcm_message_value)).getText().toString();
        assertTrue(text, text.startsWith("MessageId:\nm1\nFrom:\nsender1\n"));
        // The JSON {"a":1} is shown indented by two spaces.
        assertTrue(text, text.contains("details:\n{\n  \"a\": 1\n}"));
    }
}

package com.lanmezo.universal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.lanmezo.stub.backend.BackendServer;
import com.lanmezo.universal.api.ApiProvider;
import com.lanmezo.universal.internal.ui.CallOverlay;
import com.lanmezo.universal.media.MediaExporter;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.steps.RtccConnectStep;
import com.lanmezo.universal.util.CachedValue;
import com.lanmezo.uvc.DeviceManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.midanex.sdk.Rtcc;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * Starts the app the way Android does here (Robolectric is its host): the manifest's providers
 * FirebaseInitProvider and UniversalInitProvider run first, so Universal.init loads the engine
 * stand-in; the backend stand-in serves the API through the {@code api_base_url} setting. Records
 * what is posted on the bus. Tests keep Robolectric's default configuration: the engine library
 * binds to one sandbox.
 */
public abstract class AppCase {

    protected Application app;
    protected BackendServer backend;
    protected final List<Object> events = new ArrayList<>();
    private int seen;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Animations off, as on a test device: the frames of an endless one (the loading spinner)
        // would each advance the clock, and the loading screen's one-minute timeout with it.
        ValueAnimator.setDurationScale(0);
        retrofitAsOnDevice();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // A new application per test, but the sandbox keeps its statics: start from none.
        reset(Universal.class, "instance");
        reset(Rtcc.class, "instance");
        reset(MediaExporter.class, "instance");
        reset(DeviceManager.class, "singleton");
        reset(CallOverlay.class, "singleton");
        Scenario.enabled = false;
        RtccConnectStep.declined = false;
        FirebaseApp.clearInstancesForTest();
        backend = BackendServer.start();
        app.getSharedPreferences("universal_settings", 0).edit()
                .putString("api_base_url", backend.baseUrl()).commit();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        Robolectric.setupContentProvider(UniversalInitProvider.class, app.getPackageName() + ".universalinitprovider");
        // Robolectric creates no bound service: the scenario's bindService gets this one's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScenarioService.class),
                Robolectric.setupService(ScenarioService.class).onBind(null));
    }

    @After
    public void stopApp() throws ReflectiveOperationException {
        Universal.getScenarioManager().interrupt();
        // The app's calls still in flight answer in this test: their callbacks would otherwise
        // come on the next test's looper, to steps of an application that is gone.
        Field client = ApiProvider.class.getDeclaredField("okHttpClient");
        client.setAccessible(true);
        Dispatcher calls = ((CachedValue<OkHttpClient>) client.get(null)).get().dispatcher();
        until("the API calls in flight", () -> calls.runningCallsCount() == 0);
        idle();
        backend.stop();
    }

    /** Installs a browser whose activity views links of the scheme. */
    protected void installBrowser(String scheme) {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
    }

    /**
     * Retrofit answers on the main thread where it sees Android's VM name, as on a device; the
     * name is shown to it alone, while its platform is chosen (once per sandbox).
     */
    private static void retrofitAsOnDevice() throws ClassNotFoundException {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AppCase.class.getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    protected static void reset(Class<?> type, String field) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Runs the main looper one frame (16 ms) on: time passes as on a device, and a window's layout
     * holds back plain messages until its frame.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Runs the main looper until the condition holds (5 s at most). */
    protected static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits for a T passing the check among the recorded events, after the last one awaited. The
     * bus matches exact classes: tests register subscribers that add what they wait for to events.
     */
    protected <T> T await(Class<T> type, Predicate<T> check) {
        final Object[] found = new Object[1];
        until(type.getSimpleName() + " in " + events, () -> {
            for (int i = seen; i < events.size(); i++) {
                Object e = events.get(i);
                if (type.isInstance(e) && check.test(type.cast(e))) {
                    seen = i + 1;
                    found[0] = e;
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }

    /**
     * Opens a link as Android does: its VIEW intent goes to the activity that the manifest's filters
     * pick, which is created, started and resumed.
     */
    protected Activity viewLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo target = app.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        view.setClassName(app, target.targetActivity != null ? target.targetActivity : target.name);
        return start(view);
    }

    /** Waits for the next activity the app starts, and creates, starts and resumes it. */
    protected Activity nextActivity() {
        final Intent[] next = new Intent[1];
        until("an activity", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return start(next[0]);
    }

    /** Creates, starts and resumes the activity the explicit intent names. */
    protected static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}

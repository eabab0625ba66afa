/*
 * Holds one process-wide library object that wires the managers together and exposes them through
 * static accessors. init must run first: it initialises the Rtcc SDK and then builds the instance.
 * The constructor subscribes the instance to the Rtcc event bus and builds each manager from the
 * application context. The instance also handles a few bus events itself: unhandled consent
 * requests, permission results and ping messages. The static entry points start a scenario
 * directly or from an intent's deeplink data.
 */
package com.lanmezo.universal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lanmezo.universal.agent.AgentManager;
import com.lanmezo.universal.consent.ConsentRequestEvent;
import com.lanmezo.universal.fcm.FcmDispatcher;
import com.lanmezo.universal.fcm.messages.Ping;
import com.lanmezo.universal.guest.GuestManager;
import com.lanmezo.universal.ar.ArBridgeLoader;
import com.lanmezo.universal.internal.ui.CallOverlay;
import com.lanmezo.universal.internal.ui.UniversalNotification;
import com.lanmezo.universal.media.MediaQueue;
import com.lanmezo.universal.permission.PermissionsEvent;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioManager;
import com.lanmezo.universal.util.Deeplink;
import com.lanmezo.universal.util.UniversalSettings;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.AppInfo;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.event.util.DeadEvent;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * An entry point to the Universal library.
 *
 * This class provides methods to initiate different use cases (scenarios):
 * <ul>
 * <li> {@link #startFromIntent} can be called to start a scenario based on a deeplink.
 * <li> {@link #startScenario} can be called to start a custom scenario.
 * </ul>
 */
public final class Universal {

    /**
     * Field initialisers and static blocks run in textual order, so this logger is already set
     * when the static block below calls getLog.
     */
    private static final Logger log = Logger.getLogger("UNIVERSAL");

    static {
        // Runs once, when the class is first initialised, so the build details are logged a single
        // time per process.
        Universal.getLog().verboseFormat("Version:%s, Code:%d, Date:%s, Git:#%s, Type:%s",
                BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE,
                BuildConfig.BUILD_DATE,
                BuildConfig.GIT_SHA,
                BuildConfig.BUILD_TYPE
        );
    }

    /**
     * Initializes the library.
     *
     * @param context An instance of context.
     */
    public static void init(Context context) {
        // Called on every init, even once the instance exists, and before the instance is built.
        // The constructor's register call needs the bus that Rtcc provides.
        Rtcc.init(context);
        if (instance == null) {
            synchronized (Universal.class) {
                // The second check, made under the class lock, keeps two threads that both saw
                // null from each building an instance.
                if (instance == null) {
                    instance = new Universal(context);
                }
            }
        }
    }

    /**
     * Returns the singleton instance.
     */
    public static Universal getInstance() {
        // Returns null until init has run, so the static accessors that dereference it throw
        // NullPointerException if called before init.
        return instance;
    }

    /**
     * Returns the global logger instance.
     */
    public static Logger getLog() {
        return log;
    }

    /**
     * Returns the application context.
     */
    public static Context getAppContext() {
        return getInstance().appContext;
    }

    /**
     * Returns the settings instance.
     */
    public static UniversalSettings getSettings() {
        return getInstance().settings;
    }

    /**
     * Starts a custom scenario.
     *
     * @param scenario The scenario to start.
     */
    public static void startScenario(final Scenario scenario) {
        // The log line comes before the null check, so a null scenario is still recorded before
        // the call returns.
        log.info(String.format("Universal.start(scenario=%s)", scenario));
        if (isNullArgument(scenario, "scenario")) return;
        getInstance().scenarioManager.start(scenario);
    }

    /**
     * Starts a scenario based on a deeplink.
     *
     * @param intent An intent holding a deeplink.
     * @see Deeplink
     */
    public static void startFromIntent(final Intent intent) {
        log.info(String.format("Universal.start(intent=%s)", intent));
        if (isNullArgument(intent, "intent")) return;
        // The intent's data URI is parsed into a deeplink, which is then executed with the stored
        // application context.
        Deeplink.parse(intent.getData()).execute(getInstance().getAppContext());
    }

    /**
     * Logs the argument name and returns true when it is null, so the public entry points return
     * quietly instead of throwing.
     */
    private static boolean isNullArgument(Object argument, String argumentName) {
        if (argument == null) {
            log.errorFormat("[%s] must not be null", argumentName);
            return true;
        }
        return false;
    }

    public static AgentManager getAgentManager() {
        return instance.agentManager;
    }

    public static GuestManager getGuestManager() {
        return instance.guestManager;
    }

    public static ArBridgeLoader getArManager() {
        return instance.arManager;
    }

    /**
     * Registration goes to the Rtcc bus, so it needs Rtcc.init to have run already.
     */
    public static void register(Object listener) {
        AppInfo.checkNotNull(listener, "listener");
        Rtcc.instance().bus().register(listener);
    }

    public static void unregister(Object listener) {
        AppInfo.checkNotNull(listener, "listener");
        Rtcc.instance().bus().unregister(listener);
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static MediaQueue getMediaManager() {
        return instance.mediaManager;
    }

    public static FcmDispatcher getFcmManager() {
        return instance.fcmManager;
    }

    public static ScenarioManager getScenarioManager() {
        return instance.scenarioManager;
    }

    @SuppressLint("StaticFieldLeak")
    private static Universal instance;
    /**
     * Bound to the main looper when the class is initialised, so anything posted through it runs
     * on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context                                                     appContext;
    private final UniversalSettings                                           settings;
    private final AgentManager                                                agentManager;
    private final GuestManager                                                guestManager;
    private final MediaQueue                                                  mediaManager;
    private final ScenarioManager                                             scenarioManager;
    private final ArBridgeLoader                                              arManager;
    private final FcmDispatcher fcmManager;

    private Universal(Context context) {
        register(this);
        // Only the application context is kept, so an Activity passed to init is not held by the
        // static instance.
        appContext = context.getApplicationContext();
        settings = new UniversalSettings(appContext);
        fcmManager = new FcmDispatcher(appContext);
        agentManager = new AgentManager(appContext);
        guestManager = new GuestManager(appContext);
        mediaManager = new MediaQueue(appContext);
        scenarioManager = new ScenarioManager(appContext);
        arManager = new ArBridgeLoader(appContext);

        // The call comes last, after every manager field has been assigned.
        CallOverlay.instance(appContext);
    }

    @Subscribe
    public void onDeadEvent(DeadEvent<?> deadEvent) {
        // Only a consent request with no subscriber is logged as an error; any other undelivered
        // event is ignored.
        if (deadEvent.getEvent() instanceof ConsentRequestEvent) {
            log.error("Consent requested but there is currently no listener!");
        }
    }

    @Subscribe
    public void onPermissionsEvent(PermissionsEvent event) {
        // Permission results are logged only when at least one permission was not granted.
        if (!event.allGranted()) {
            log.info(event.toString());
        }
    }

    @Subscribe
    public void onPing(Ping ping) {
        // The PING notification is shown through the stored application context.
        UniversalNotification.PING.show(appContext, ping);
    }
}

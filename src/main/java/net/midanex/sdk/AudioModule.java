/*
 * Runs a call's audio on Android. A private handler thread carries out native start and stop, mute
 * changes and Bluetooth SCO control, while headset broadcast receivers and a phone-call listener
 * feed route and focus changes into that thread. onStart, onStop, mutePlayer and muteRecorder only
 * queue messages on AudioHandler, so the state and mute flags change later, when that thread
 * handles them. Starting registers the receivers, starts the native engine with the stored sample
 * rates, requests audio focus and applies the route. Losing focus or an active phone call mutes
 * both directions and records what to restore once focus returns. After teardown the thread quits
 * and the mute, start and stop calls return early.
 */
package net.midanex.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import net.midanex.sdk.event.call.AudioEvent;
import net.midanex.sdk.event.call.AudioRouteEvent;

/**
 * Owns one call's audio. The constructor needs RECORD_AUDIO and MODIFY_AUDIO_SETTINGS and starts
 * its own HandlerThread, so each instance holds a live thread until teardown queues QUIT.
 */
public class AudioModule {

    /**
     * Shared logger for the audio category; the other classes in this file log through it too.
     */
    private static final net.midanex.sdk.camera.Logger LOG = net.midanex.sdk.camera.Logger.getLogger(net.midanex.sdk.camera.Logger.Category.AUDIO);

    private static final net.midanex.sdk.camera.Permission[] REQUIRED_PERMISSIONS = new net.midanex.sdk.camera.Permission[] {net.midanex.sdk.camera.Permission.RECORD_AUDIO, net.midanex.sdk.camera.Permission.MODIFY_AUDIO_SETTINGS};

    private final AudioManager audioManager;
    private final AudioHandler audioHandler;
    /**
     * Both receivers are created up front but registered only while audio runs; START_AUDIO and
     * STOP_AUDIO manage that through the two registered flags.
     */
    private final WiredHeadsetReceiver wiredHeadsetReceiver = new WiredHeadsetReceiver();
    private final BluetoothHeadsetReceiver bluetoothHeadsetReceiver = new BluetoothHeadsetReceiver();
    private final Rtcc rtcc;
    private final Call call;
    private final AudioNative audioNative;
    private AudioFocusRequest audioFocusRequest;
    /**
     * Set by the Bluetooth receiver on connect and disconnect; updateAudioState reads it to decide
     * whether to bring up SCO on the HEADSET route.
     */
    private boolean bluetoothHeadsetConnected;
    /**
     * What startBluetooth last saw from the audio service. Setting it false again only in
     * stopBluetooth keeps repeated start and stop requests from reaching the service twice.
     */
    private boolean bluetoothScoOn;
    private AudioRoute audioRoute = AudioRoute.SPEAKER;
    /**
     * Written only on the handler thread, as MUTE_PLAYER and UNMUTE_PLAYER are handled, so it can
     * lag behind a mutePlayer call that is still queued.
     */
    private boolean playerMuted;
    private boolean recorderMuted;
    private boolean wiredReceiverRegistered;
    private boolean bluetoothReceiverRegistered;
    /**
     * Volatile because callers set the rates on their own thread, while START_AUDIO reads them on
     * the handler thread; they must be set before START_AUDIO is handled to take effect.
     */
    private volatile int playoutSampleRate;
    private volatile int recordSampleRate;
    /**
     * Changed both by onStart and onStop on the caller's thread and by the handler as it works
     * through the start and stop messages, hence volatile.
     */
    private volatile AudioState state = AudioState.STOPPED;
    private volatile boolean tornDown;
    /**
     * True after a focus request was refused during a phone call; applyAudioFocusGain then asks
     * for focus again instead of only restoring mute state.
     */
    private boolean audioFocusRequiredAgain;
    /**
     * Null means nothing to restore. A value is the mute flag to reapply once focus returns;
     * applyAudioFocusLoss stores false, meaning unmute later.
     */
    private Boolean savedRecorderState;
    private Boolean savedPlayerState;
    /**
     * The caller's intent, set as soon as onStart or onStop runs, whereas state follows the
     * handler's progress.
     */
    private boolean started;

    AudioModule(Rtcc rtcc, Call call, AudioNative audioNative) {
        this.rtcc = rtcc;
        this.call = call;
        this.audioNative = audioNative;
        Context context = this.rtcc.context();
        // Checked before any audio service is touched.
        net.midanex.sdk.labels.Preconditions.requirePermissions(LOG, context, AudioModule.class.getSimpleName(), REQUIRED_PERMISSIONS);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Picks the starting route from what is plugged in and applies the speakerphone to match,
        // before the handler thread exists.
        this.audioRoute = detectInitialRoute(this.audioManager);
        setSpeakerphoneOn(this.audioManager, this.audioRoute == AudioRoute.SPEAKER);
        HandlerThread handlerThread = new HandlerThread("AudioModuleHandlerThread");
        handlerThread.start();
        // The handler queues its INIT message in its own constructor, so the call listener is
        // created before any message sent later.
        this.audioHandler = new AudioHandler(handlerThread);
    }

    /**
     * Runs on the handler thread when focus comes back or, 2000 ms after, a phone call ends. If an
     * earlier request was refused it asks again. Otherwise it only makes sure the mode is
     * MODE_IN_COMMUNICATION and restores the saved mute state.
     */
    private void applyAudioFocusGain() {
        LOG.debugFormat("applyAudioFocusGain(audioFocusRequiredAgain=%b)", this.audioFocusRequiredAgain);
        if (!audioFocusRequiredAgain && audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        if (audioFocusRequiredAgain) {
            requestAudioFocus(rtcc.context());
        } else {
            restorePlayerAndRecorderState();
        }
    }

    /**
     * Mutes recorder and player only if they are unmuted and nothing is saved yet. A second loss
     * cannot overwrite the first record, and a side the user had muted stays muted after restore.
     */
    private void applyAudioFocusLoss() {
        LOG.debug("applyAudioFocusLoss()");
        if (savedRecorderState == null && !recorderMuted) {
            savedRecorderState = false;
            muteRecorder(true);
        }
        if (savedPlayerState == null && !playerMuted) {
            savedPlayerState = false;
            mutePlayer(true);
        }
    }

    /**
     * Guard for the mute, start and stop calls: after teardown it logs and returns false so they
     * do nothing.
     */
    private boolean checkNotTornDown() {
        if (tornDown) {
            LOG.info("AudioModule must not be [teardown]");
            return false;
        }
        return true;
    }

    /**
     * Treats a wired headset, an A2DP device or an active SCO link as HEADSET; anything else
     * starts on the speaker.
     */
    private static AudioRoute detectInitialRoute(AudioManager audioManager) {
        AudioRoute audioRoute;
        if (audioManager.isWiredHeadsetOn() || isBluetoothA2dpConnected(audioManager) || audioManager.isBluetoothScoOn()) {
            audioRoute = AudioRoute.HEADSET;
        } else {
            audioRoute = AudioRoute.SPEAKER;
        }
        return audioRoute;
    }

    /**
     * Must give back the same listener or request object used by requestFocus; on O and later that
     * is the request cached in audioFocusRequest.
     */
    private int abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            return audioManager.abandonAudioFocus(audioHandler);
        }
    }

    /**
     * On O and later the request is built once and kept, so abandonAudioFocus can pass back the
     * very same object. Focus changes are reported to audioHandler either way.
     */
    private int requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest == null) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
                audioFocusRequest
                        = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setOnAudioFocusChangeListener(audioHandler)
                        .build();
            }
            return audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            return audioManager.requestAudioFocus(audioHandler, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Before O it asks the deprecated A2DP flag. From O it scans every input and output device for
     * the A2DP type, and a null or empty list gives false.
     */
    private static boolean isBluetoothA2dpConnected(AudioManager audioManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //noinspection deprecation
            return audioManager.isBluetoothA2dpOn();
        } else {
            AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            if (audioDevices != null && audioDevices.length > 0) {
                for (AudioDeviceInfo audioDeviceInfo : audioDevices) {
                    if (audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Call listening is stopped first, then restarted as each branch needs. A refused request
     * still counts as success when the phone reports IDLE or has no TelephonyManager. Example:
     * refused while OFFHOOK gives success false, so both sides are muted and the listener started,
     * and a later IDLE retries through applyAudioFocusGain.
     */
    private void requestAudioFocus(Context context) {
        LOG.debug("requestAudioFocus()");
        audioHandler.stopCallListening();
        boolean success;
        int result = requestFocus();
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            success = true;
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            LOG.error("Unable to request Audio Focus");
            int callState = telephonyManager != null ? telephonyManager.getCallState() : TelephonyManager.CALL_STATE_IDLE;
            LOG.warn("Current call state: " + callStateName(callState));
            success = callState == TelephonyManager.CALL_STATE_IDLE;
        }
        if (success) {
            audioFocusRequiredAgain = false;
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            restorePlayerAndRecorderState();
            // When focus is granted, the phone-call listener is kept only below Lollipop.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                audioHandler.startCallListening();
            }
        } else {
            // focus is denied during a phone call: retry once the call is over
            audioFocusRequiredAgain = true;
            applyAudioFocusLoss();
            audioHandler.startCallListening();
        }
    }

    /**
     * Applies and clears each saved flag, so a second call restores nothing; it then reapplies
     * speaker and SCO for the current route.
     */
    private void restorePlayerAndRecorderState() {
        LOG.debugFormat("restorePlayerAndRecorderState(restoreRecorderState=%s, restorePlayerState=%s)", String.valueOf(savedRecorderState), String.valueOf(savedPlayerState));
        if (savedRecorderState != null) {
            muteRecorder(savedRecorderState);
            savedRecorderState = null;
        }
        if (savedPlayerState != null) {
            mutePlayer(savedPlayerState);
            savedPlayerState = null;
        }
        updateAudioState();
    }

    /**
     * Any exception from the audio service is dropped, so a route change carries on without the
     * speakerphone switch.
     */
    private static void setSpeakerphoneOn(AudioManager audioManager, boolean on) {
        try {
            audioManager.setSpeakerphoneOn(on);
        } catch (Exception ignored) { }
    }

    /**
     * Posts an AudioRouteEvent only when the route really changes, but always reapplies speaker
     * and SCO, so repeating the same route still refreshes the device state.
     */
    private void updateAudioRoute(AudioRoute route) {
        LOG.debugFormat("updateAudioRoute(%s -> %s)", audioRoute, route);
        if (audioRoute != route) {
            audioRoute = route;
            rtcc.bus().post(new AudioRouteEvent(call, route));
        }
        updateAudioState();
    }

    /**
     * HEADSET turns the speakerphone off and, if an A2DP device or Bluetooth headset is connected,
     * queues an SCO start. The other route sets the speakerphone and queues an SCO stop, which
     * also cancels pending SCO retries.
     */
    private void updateAudioState() {
        LOG.debugFormat("updateAudioState(route=%s)", audioRoute);
        if (audioRoute == AudioRoute.HEADSET) {
            setSpeakerphoneOn(audioManager, false);
            if (isBluetoothA2dpConnected(audioManager) || bluetoothHeadsetConnected) {
                audioHandler.sendEmptyMessage(AudioHandler.START_BLUETOOTH_SCO);
            }
        } else {
            setSpeakerphoneOn(audioManager, audioRoute == AudioRoute.SPEAKER);
            audioHandler.sendEmptyMessage(AudioHandler.STOP_BLUETOOTH_SCO);
        }
    }

    /**
     * Log labels only; a value outside the three TelephonyManager states prints UNKNOWN.
     */
    private static String callStateName(int callState) {
        String name;
        switch (callState) {
            case TelephonyManager.CALL_STATE_RINGING:
                name = "RINGING";
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                name = "OFFHOOK";
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                name = "IDLE";
                break;
            default:
                name = "UNKNOWN";
                break;
        }
        return name;
    }

    public boolean isRecorderMuted() {
        return recorderMuted;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Whether the device has a microphone to record from.
     */
    public boolean isMicrophoneAvailable() {
        // The answer comes from the package manager's FEATURE_MICROPHONE flag.
        return rtcc.context().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * Switches the call's quality monitoring on or off. No native carries it: the engine measures
     * the quality indicator regardless, so nothing is kept.
     */
    public void setQualityMonitoring(boolean enabled) {
    }

    /**
     * Only queues the change; playerMuted and the AudioEvent follow when the handler runs
     * MUTE_PLAYER or UNMUTE_PLAYER.
     */
    public void mutePlayer(boolean mute) {
        if (LOG.isDebugEnabled()) {
            LOG.debugFormat("mutePlayer(%b)", mute);
        }
        if (!checkNotTornDown()) {
            return;
        }
        audioHandler.sendEmptyMessage(mute ? AudioHandler.MUTE_PLAYER : AudioHandler.UNMUTE_PLAYER);
    }

    /**
     * Queued in the same way as mutePlayer; recorderMuted changes only when the handler runs it.
     */
    public void muteRecorder(boolean mute) {
        if (LOG.isDebugEnabled()) {
            LOG.debugFormat("muteRecorder(%b)", mute);
        }
        if (!checkNotTornDown()) {
            return;
        }
        audioHandler.sendEmptyMessage(mute ? AudioHandler.MUTE_RECORDER : AudioHandler.UNMUTE_RECORDER);
    }

    /**
     * STOPPED moves to STARTING and falls through to STOPPING, which queues START_AUDIO; handling
     * START_AUDIO drops a STOP_AUDIO still pending. In a call whose parameters exclude audio,
     * MUTE_RECORDER is queued ahead of it so the recorder starts muted.
     */
    public void onStart() {
        LOG.debug("onStart()");
        if (!checkNotTornDown()) {
            return;
        }
        started = true;
        switch (state) {
            case STARTING:
                LOG.info("AudioModule is already [starting]");
                break;
            case STARTED:
                LOG.info("AudioModule is already [started]");
                break;
            case STOPPED:
                state = AudioState.STARTING;
                // fall through
            case STOPPING:
                if (!call.getParameters().isAudio()) {
                    audioHandler.sendEmptyMessage(AudioHandler.MUTE_RECORDER);
                }
                audioHandler.sendEmptyMessage(AudioHandler.START_AUDIO);
                break;
        }
    }

    /**
     * Mirrors onStart: STARTED moves to STOPPING and falls through to STARTING, which queues
     * STOP_AUDIO, and handling it drops a START_AUDIO still pending.
     */
    public void onStop() {
        LOG.debug("onStop()");
        if (!checkNotTornDown()) {
            return;
        }
        started = false;
        switch (state) {
            case STOPPED:
                LOG.info("AudioModule is already [stopped]");
                break;
            case STARTED:
                state = AudioState.STOPPING;
                // fall through
            case STARTING:
                audioHandler.sendEmptyMessage(AudioHandler.STOP_AUDIO);
                break;
            case STOPPING:
                LOG.info("AudioModule is already [stopping]");
                break;
        }
    }

    public AudioRoute getAudioRoute() {
        return audioRoute;
    }

    /**
     * A null route throws; otherwise it goes through updateAudioRoute, so listeners hear only a
     * real change.
     */
    public void setAudioRoute(AudioRoute route) {
        if (LOG.isDebugEnabled()) {
            LOG.debugFormat("route(%s)", route);
        }
        if (route == null) {
            throw net.midanex.sdk.labels.ExceptionFactory.newIllegalArgument("[route] must not be null");
        }
        updateAudioRoute(route);
    }

    void setPlayoutSampleRate(int playoutSampleRate) {
        this.playoutSampleRate = playoutSampleRate;
    }

    void setRecordSampleRate(int recordSampleRate) {
        this.recordSampleRate = recordSampleRate;
    }

    /**
     * QUIT is queued behind any earlier messages, and the thread stops when it is handled, so
     * delayed messages queued after it, such as SCO retries, never run. The flags are reset at
     * once on the calling thread.
     */
    void teardown() {
        audioHandler.sendEmptyMessage(AudioHandler.QUIT);
        tornDown = true;
        recorderMuted = false;
        playerMuted = false;
        savedRecorderState = null;
        savedPlayerState = null;
    }

    /**
     * Follows Bluetooth headset connections and switches the route to HEADSET and back. It is
     * registered only while BLUETOOTH is granted and audio is running.
     */
    private class BluetoothHeadsetReceiver extends BroadcastReceiver {
        public final IntentFilter connectionFilter;
        /**
         * The route in use when a headset last connected, restored on disconnect.
         */
        private AudioRoute previousRoute = AudioRoute.SPEAKER;

        BluetoothHeadsetReceiver() {
            this.connectionFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A missing extra reads as -1, which falls to the logging default below.
            int previousState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

            switch (action) {
                case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                    switch (state) {
                        case BluetoothHeadset.STATE_CONNECTING:
                        case BluetoothHeadset.STATE_DISCONNECTING:
                        default:
                            LOG.info("Bluetooth Headset connection state changed from " + previousState + " to " + state);
                            break;
                        // Example: on SPEAKER a headset connects, so previousRoute becomes SPEAKER
                        // and the route HEADSET; on disconnect the route goes back to SPEAKER. If
                        // the route was changed away from HEADSET in between, the disconnect
                        // leaves it alone.
                        case BluetoothHeadset.STATE_CONNECTED:
                            LOG.info("Bluetooth Headset connected to: " + (device != null ? " device: " + device.toString() : ""));
                            previousRoute = audioRoute;
                            bluetoothHeadsetConnected = true;
                            updateAudioRoute(AudioRoute.HEADSET);
                            break;
                        case BluetoothHeadset.STATE_DISCONNECTED:
                            LOG.info("Bluetooth Headset disconnected from: " + (device != null ? " device: " + device.toString() : ""));
                            bluetoothHeadsetConnected = false;
                            if (audioRoute == AudioRoute.HEADSET) {
                                updateAudioRoute(previousRoute);
                            }
                    }
                    break;
            }
        }
    }

    /**
     * Follows wired headset plug events. It leaves the route alone whenever an A2DP device or an
     * SCO link is active, since Bluetooth then decides the route.
     */
    private class WiredHeadsetReceiver extends BroadcastReceiver {
        @SuppressLint("InlinedApi")
        public final IntentFilter plugFilter;
        private AudioRoute previousRoute = AudioRoute.SPEAKER;

        WiredHeadsetReceiver() {
            this.plugFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // The "state" extra is 1 when plugged and 0 when unplugged; a missing extra reads
                // as -1 and is ignored.
                switch (intent.getIntExtra("state", -1)) {
                    case -1:
                        break;
                    case 0:
                        LOG.info("Wired Headset is unplugged");
                        if (!isBluetoothA2dpConnected(audioManager) && !audioManager.isBluetoothScoOn()) {
                            if (audioRoute != previousRoute) {
                                updateAudioRoute(previousRoute);
                            }
                        }
                        break;
                    case 1:
                        LOG.info("Wired Headset is plugged");
                        // The previous route is recorded even when Bluetooth blocks the switch.
                        // Example: plugged in while on SPEAKER, it stores SPEAKER and moves to
                        // HEADSET, and unplugging returns to SPEAKER.
                        previousRoute = audioRoute;
                        if (!isBluetoothA2dpConnected(audioManager) && !audioManager.isBluetoothScoOn()) {
                            if (audioRoute != AudioRoute.HEADSET) {
                                updateAudioRoute(AudioRoute.HEADSET);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Watches phone-call state so call audio yields to a phone call. It is created on the handler
     * thread by INIT and started or stopped only from requestAudioFocus and STOP_AUDIO.
     */
    private class CallStateListener extends PhoneStateListener {
        private final Context context;
        private final TelephonyManager telephonyManager;
        private boolean listening;
        /**
         * Starts IDLE and is set back to IDLE on stop, so only a real move from RINGING or OFFHOOK
         * to IDLE triggers the delayed focus regain.
         */
        private int lastCallState = TelephonyManager.CALL_STATE_IDLE;

        CallStateListener(Context context) {
            this.context = context;
            this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        @Override
        public void onCallStateChanged(int callState, String incomingNumber) {
            super.onCallStateChanged(callState, incomingNumber);
            LOG.debugFormat("onCallStateChanged(%s -> %s)", callStateName(lastCallState), callStateName(callState));
            // OFFHOOK mutes both sides through applyAudioFocusLoss and RINGING changes nothing.
            // Back to IDLE, applyAudioFocusGain runs on the handler 2000 ms later, to retry focus
            // or restore mute state.
            switch (callState) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (lastCallState != TelephonyManager.CALL_STATE_IDLE) {
                        //wait and update audio state
                        audioHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                applyAudioFocusGain();
                            }
                        }, 2000);
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    applyAudioFocusLoss();
                    break;
            }
            lastCallState = callState;
        }

        /**
         * Does nothing without a TelephonyManager. Below M it needs READ_PHONE_STATE; if it is
         * missing, listening stays false so a later start checks again. The flag stops a second
         * registration.
         */
        public void start() {
            if (telephonyManager == null) {
                return;
            }
            if (!listening) {
                LOG.debug("PhoneStateListener.listen()");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !net.midanex.sdk.camera.Permission.READ_PHONE_STATE.isGranted(context)) {
                    LOG.warn("Permission [" + net.midanex.sdk.camera.Permission.READ_PHONE_STATE + "] is required to use PhoneStateListener");
                    return;
                }
                this.listening = true;
                telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        /**
         * Unregisters and resets lastCallState, so the next start begins from IDLE.
         */
        public void stop() {
            if (telephonyManager == null) {
                return;
            }
            if (listening) {
                LOG.debug("PhoneStateListener.unlisten()");
                telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                listening = false;
                lastCallState = TelephonyManager.CALL_STATE_IDLE;
            }
        }
    }

    /**
     * Single-threaded worker for all audio work. Messages are handled in order on the module's
     * HandlerThread, and it is also the focus-change listener.
     */
    @SuppressLint("HandlerLeak")
    private class AudioHandler extends Handler implements AudioManager.OnAudioFocusChangeListener {

        /**
         * Message codes for handleMessage; the public methods queue these, never call the work
         * directly.
         */
        static final int MUTE_RECORDER = 2;
        static final int QUIT = 8;
        static final int START_AUDIO = 1;
        static final int START_BLUETOOTH_SCO = 7;
        static final int STOP_AUDIO = 0;
        static final int STOP_BLUETOOTH_SCO = 6;
        static final int UNMUTE_PLAYER = 5;
        static final int UNMUTE_RECORDER = 3;
        private static final int INIT = -1;
        static final int MUTE_PLAYER = 4;
        private final HandlerThread thread;
        private CallStateListener callListener;

        /**
         * Counts SCO start attempts after the first; a stop, or giving up, resets it to 0.
         */
        private int retryCount = 0;

        AudioHandler(HandlerThread thread) {
            super(thread.getLooper());
            this.thread = thread;
            sendEmptyMessage(INIT);
        }

        private void createCallListener(Context context) {
            if (callListener == null) {
                callListener = new CallStateListener(context);
            }
        }

        /**
         * Does nothing without BLUETOOTH or when SCO is already on. Because bluetoothScoOn takes
         * the service's answer, a link not yet up leaves it false and the next retry calls
         * startBluetoothSco again.
         */
        private void startBluetooth(Context context) {
            LOG.debug("startBluetooth()");
            if (!net.midanex.sdk.camera.Permission.BLUETOOTH.isGranted(context)) {
                return;
            }
            if (bluetoothScoOn) {
                return;
            }
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            bluetoothScoOn = audioManager.isBluetoothScoOn();
        }

        private void startCallListening() {
            if (callListener != null) {
                callListener.start();
            }
        }

        /**
         * Skips the service calls when SCO is already off, so repeated STOP_BLUETOOTH_SCO messages
         * do no work.
         */
        private void stopBluetooth(Context context) {
            LOG.debug("stopBluetooth()");
            if (!net.midanex.sdk.camera.Permission.BLUETOOTH.isGranted(context)) {
                return;
            }
            if (!bluetoothScoOn) {
                return;
            }
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            bluetoothScoOn = false;
        }

        private void stopCallListening() {
            if (callListener != null) {
                callListener.stop();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = rtcc.context();
            switch (msg.what) {
                case INIT:
                    createCallListener(context);
                    break;
                // Teardown order: receivers off, SCO off, call listener off, MODE_NORMAL, focus
                // abandoned, native engine stopped. The state then reads STOPPED and the mute and
                // focus flags are cleared.
                case STOP_AUDIO:
                    removeMessages(START_AUDIO);
                    state = AudioState.STOPPING;
                    if (net.midanex.sdk.camera.Permission.BLUETOOTH.isGranted(context)) {
                        if (bluetoothReceiverRegistered) {
                            context.unregisterReceiver(bluetoothHeadsetReceiver);
                            bluetoothReceiverRegistered = false;
                        }
                        stopBluetooth(context);
                    }
                    if (wiredReceiverRegistered) {
                        context.unregisterReceiver(wiredHeadsetReceiver);
                        wiredReceiverRegistered = false;
                    }
                    stopCallListening();
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    int result = abandonAudioFocus();
                    if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        LOG.error("Unable to abandon Audio Focus: " + result);
                    }
                    audioNative.stop();
                    state = AudioState.STOPPED;
                    recorderMuted = false;
                    playerMuted = false;
                    audioFocusRequiredAgain = false;
                    break;
                // Receivers are registered at most once each; the Bluetooth one only with
                // BLUETOOTH granted. The engine starts with the sample rates stored now, then
                // focus is requested, which may mute both sides during a phone call, before the
                // route is applied.
                case START_AUDIO:
                    removeMessages(STOP_AUDIO);
                    state = AudioState.STARTING;
                    if (!wiredReceiverRegistered) {
                        context.registerReceiver(wiredHeadsetReceiver, wiredHeadsetReceiver.plugFilter);
                        wiredReceiverRegistered = true;
                    }
                    if (net.midanex.sdk.camera.Permission.BLUETOOTH.isGranted(context) && !bluetoothReceiverRegistered) {
                        context.registerReceiver(bluetoothHeadsetReceiver, bluetoothHeadsetReceiver.connectionFilter);
                        bluetoothReceiverRegistered = true;
                    }
                    audioNative.startNative(recordSampleRate, playoutSampleRate);
                    requestAudioFocus(context);
                    state = AudioState.STARTED;
                    updateAudioState();
                    break;
                // Each mute case updates the native side and the flag, then posts an AudioEvent
                // carrying both current mute flags.
                case MUTE_RECORDER:
                    audioNative.setRecordingMuted(true);
                    recorderMuted = true;
                    rtcc.bus().post(new AudioEvent(call, true, playerMuted));
                    break;
                case UNMUTE_RECORDER:
                    audioNative.setRecordingMuted(false);
                    recorderMuted = false;
                    rtcc.bus().post(new AudioEvent(call, false, playerMuted));
                    break;
                case MUTE_PLAYER:
                    audioNative.setPlayingMuted(true);
                    playerMuted = true;
                    rtcc.bus().post(new AudioEvent(call, recorderMuted, true));
                    break;
                case UNMUTE_PLAYER:
                    audioNative.setPlayingMuted(false);
                    playerMuted = false;
                    rtcc.bus().post(new AudioEvent(call, recorderMuted, false));
                    break;
                case STOP_BLUETOOTH_SCO:
                    removeMessages(START_BLUETOOTH_SCO);
                    retryCount = 0;
                    stopBluetooth(context);
                    break;
                // Queuing this drops a pending SCO stop. Example: attempt 1 fails, retryCount goes
                // to 1 and another try is queued 1000 ms later. After the 11th failed attempt
                // retryCount reaches 11, it is reset to 0 and no more are sent.
                case START_BLUETOOTH_SCO:
                    removeMessages(STOP_BLUETOOTH_SCO);
                    LOG.debug("startBluetoothSco() retry:" + retryCount);
                    startBluetooth(context);
                    // SCO may take a while to come up: retry up to 10 times, once per second
                    if (!audioManager.isBluetoothScoOn() && ++retryCount <= 10) {
                        sendEmptyMessageDelayed(START_BLUETOOTH_SCO, 1000);
                    } else {
                        retryCount = 0;
                        break;
                    }
                    return;
                // Stops this handler's looper; no message is handled after this one.
                case QUIT:
                    this.thread.quit();
                    break;
            }
        }

        /**
         * Only GAIN and LOSS_TRANSIENT act, and both post their work so it runs on the handler
         * thread in order with the other messages. Ducking and permanent loss are only logged.
         */
        @Override
        public synchronized void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    LOG.debug("onAudioFocusChange(AUDIOFOCUS_GAIN)");
                    post(new Runnable() {
                        @Override
                        public void run() {
                            applyAudioFocusGain();
                        }
                    });
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    LOG.debug("onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT)");
                    post(new Runnable() {
                        @Override
                        public void run() {
                            applyAudioFocusLoss();
                        }
                    });
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    LOG.debug("onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    LOG.debug("onAudioFocusChange(AUDIOFOCUS_LOSS)");
                    break;
                default:
                    LOG.debugFormat("onAudioFocusChange(%d)", focusChange);
                    break;
            }
        }
    }

    /**
     * Boundary to the native audio engine; NATIVE forwards each call to Jni, and the module takes
     * an instance through its constructor.
     */
    interface AudioNative {

        AudioNative NATIVE = new AudioNative() {
            @Override
            public void setRecordingMuted(boolean muted) {
                Jni.nMuteRecording(muted);
            }

            @Override
            public void setPlayingMuted(boolean muted) {
                Jni.nMutePlaying(muted);
            }

            @Override
            public void startNative(int recordSampleRate, int playoutSampleRate) {
                Jni.nStartAudio(recordSampleRate, playoutSampleRate);
            }

            @Override
            public void stop() {
                Jni.nStopAudio();
            }
        };

        void setRecordingMuted(boolean muted);
        void setPlayingMuted(boolean muted);
        void startNative(int recordSampleRate, int playoutSampleRate);
        void stop();
    }

    /**
     * Progress of the start and stop sequence; see the state field for who writes it.
     */
    public enum AudioState {
        STARTING,
        STARTED,
        STOPPING,
        STOPPED
    }

    public enum AudioRoute {
        SPEAKER,
        HEADSET;

        /**
         * Cycles in declaration order, wrapping at the end: SPEAKER (0) gives HEADSET (1), and
         * HEADSET gives (1 + 1) % 2 = 0, SPEAKER.
         */
        public AudioRoute next() {
            AudioRoute[] values = AudioRoute.values();
            return values[(ordinal() + 1) % values.length];
        }
    }
}

/*
 * Tracks one call or conference from creation to end. Numeric status callbacks from the backend
 * arrive through onCreated and updateStatus, which map them to CallStatus, post StatusEvent on the
 * Rtcc bus, and send START, STARTNOVIDEO or STOP through CallBackend. The constructor builds the
 * per-call video, audio, screenshare, participant, sink and frame-fetcher modules, and cleanup
 * tears each of them down when an ENDED code arrives. Public actions such as accept, deny and
 * hangup first check the Rtcc and call status through Preconditions. Traffic and durations are
 * measured from snapshots taken at construction, at ACTIVE and at ENDED.
 */
package net.midanex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;

import androidx.annotation.Keep;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.event.call.SipEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.labels.CallStateNames;
import net.midanex.sdk.labels.ExceptionFactory;
import net.midanex.sdk.labels.Preconditions;
import net.midanex.sdk.labels.network.NetworkInfoHelper;

/**
 * Manages a single call or conference.
 *
 * @see CallCreator
 */
public class Call {
  private final Logger log = Logger.getLogger(Logger.Category.CALL);
  private final Rtcc rtcc;

  final CallCreator creator;
  final CallBackend backend;
  /**
   * Set by hangup or deny. It lets onCreated send a deferred STOP, and it lets status 28993 be
   * reported as LOCAL instead of UNEXPECTED.
   */
  private boolean hangupRequested;
  final VideoModule video;
  final AudioModule audio;
  final ParticipantManager participants;
  final ScreenshareModule screenshare;
  final Sink.VideoSink videoSink;
  final Sink.ScreenshareSink screenshareSink;
  final Sink.DcShareSink dcShareSink;
  final FrameFetcher frameFetcher;

  /**
   * Non-null only from the first ACTIVE code until cleanup, so the null check in updateStatus
   * registers it at most once per call.
   */
  private BroadcastReceiver receiver;
  /**
   * Given by the constructor and replaced by the key reported in onCreated.
   */
  String key;
  private boolean muted = false;
  private EndReason endReason;
  /**
   * Frozen when an ENDED code arrives. Until then it is null and getTraffic computes a fresh delta
   * on each call.
   */
  private Traffic cachedTraffic;
  /**
   * Stays -1 for outbound and conference calls until onCreated supplies the backend id. hangup
   * checks for -1 to defer its STOP.
   */
  int callId = -1;
  CallStatus status = CallStatus.CREATING;
  String sipId;
  CallType type = CallType.UNKNOWN;
  CallParameters parameters = new CallParameters();
  /**
   * Cumulative byte counters for the whole app uid, taken at construction. Traffic(Traffic)
   * subtracts them, so the result covers everything the app sent or received since then.
   */
  private Traffic initialTraffic = new Traffic();
  /**
   * Uses elapsedRealtime, which counts time spent in deep sleep and is not moved by wall-clock
   * changes, so durations stay consistent.
   */
  private final long creationTime = SystemClock.elapsedRealtime();
  /**
   * 0 means the call never became ACTIVE, and getActiveDuration then returns 0.
   */
  private long activeStartTime = 0;
  /**
   * 0 until an ENDED code arrives. While it is 0, both duration getters measure up to the current
   * time.
   */
  private long endTime = 0;
  private RemoteType remoteType = RemoteType.UNKNOWN;

  /**
   * The remote peer of a non-conference call. It is created in onCreated and torn down and nulled
   * in cleanup.
   */
  private Participant participant;

  /**
   * Outbound or conference call: callId stays -1 until onCreated. The parameters are copied into a
   * new Bundle, and the StatusEvent posted last announces CREATING.
   */
  Call(Rtcc rtcc, CallCreator creator, CallBackend backend, String key, CallType type, CallParameters parameters) {
    this.rtcc = rtcc;
    this.creator = creator;
    this.backend = backend;
    this.key = key;
    this.parameters = new CallParameters(parameters);
    this.type = type;
    videoSink = new Sink.VideoSink(rtcc, this);
    screenshareSink = new Sink.ScreenshareSink(rtcc, this);
    dcShareSink = new Sink.DcShareSink(rtcc, this);
    // Built before video and screenshare because both modules take it.
    frameFetcher = new FrameFetcher(this);
    video = new VideoModule(rtcc, this, frameFetcher);
    screenshare = new ScreenshareModule(rtcc, this, ScreenshareModule.PointerSender.DEFAULT, frameFetcher);
    audio = new AudioModule(rtcc, this, AudioModule.AudioNative.NATIVE);
    participants = new ParticipantManager(rtcc, this, ParticipantManager.ParticipantBridge.INSTANCE);
    // Posted only after every module exists, so a listener that reacts to the event can already
    // reach them.
    rtcc.bus.post(new StatusEvent(this, this.status));
  }

  /**
   * Inbound call. The backend already knows the id, and parameters stay at their defaults until
   * accept() replaces them.
   */
  Call(Rtcc rtcc, CallCreator creator, CallBackend backend, int callId, String key) {
    this.rtcc = rtcc;
    this.creator = creator;
    this.backend = backend;
    this.key = key;
    this.callId = callId;
    this.type = CallType.CALL_INBOUND;
    videoSink = new Sink.VideoSink(rtcc, this);
    screenshareSink = new Sink.ScreenshareSink(rtcc, this);
    dcShareSink = new Sink.DcShareSink(rtcc, this);
    frameFetcher = new FrameFetcher(this);
    video = new VideoModule(rtcc, this, frameFetcher);
    screenshare = new ScreenshareModule(rtcc, this, ScreenshareModule.PointerSender.DEFAULT, frameFetcher);
    audio = new AudioModule(rtcc, this, AudioModule.AudioNative.NATIVE);
    participants = new ParticipantManager(rtcc, this, ParticipantManager.ParticipantBridge.INSTANCE);
    // Status is still the default CREATING here, so this event announces CREATING for the inbound
    // call as well.
    rtcc.bus.post(new StatusEvent(this, this.status));
  }

  /**
   * Reads the current connection type name and the carrier, then pushes both to the backend. It
   * runs on each ACTIVE code and whenever the receiver sees the network type change.
   */
  private void updateNetworkInfo() {
    String type = NetworkInfoHelper.getConnectionInfo(rtcc.context()).typeName;
    String carrier = NetworkInfoHelper.getCarrier(rtcc.context());
    log.infoFormat("updateNetworkInfo(type:%s, carrier:%s)", type, carrier);
    backend.updateNetworkInfo(type, carrier);
  }

  /**
   * Acts only while Rtcc is CONNECTED and the call is RINGING. Otherwise the Preconditions helper
   * returns false, and both the stored parameters and the backend are left untouched. The copy is
   * stored before sendStartCommand reads isVideo from it.
   */
  private void startIfReady(CallParameters parameters) {
    if (!Preconditions.requireRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) return;
    if (!Preconditions.requireCallStatus(log, this, CallStatus.RINGING)) return;
    this.parameters = new CallParameters(parameters);
    sendStartCommand();
  }

  /**
   * The anonymous receiver remembers the last network type it saw. Only a real change, such as
   * from wifi to mobile, triggers updateNetworkInfo; repeated broadcasts for the same network do
   * not.
   */
  private void registerNetworkReceiver() {
    receiver = new BroadcastReceiver() {
      private int networkType;

      {
        // Taken when the receiver is created, with -1 when there is no active network. The first
        // connected broadcast after being offline therefore counts as a change.
        networkType = currentNetworkType();
      }

      private int currentNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) rtcc.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null ? activeNetwork.getType() : -1;
      }

      @Override
      public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Broadcasts with no network or a disconnected network are ignored and networkType keeps
        // its old value. Reconnecting to the same type therefore sends nothing.
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
          log.debug(activeNetwork.toString());
          int newType = activeNetwork.getType();
          if (newType != networkType) {
            networkType = newType;
            updateNetworkInfo();
          }
        }
      }
    };
    rtcc.context().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  /**
   * isVideo defaults to true, so START is sent unless setVideo(false) was applied to the stored
   * parameters.
   */
  private void sendStartCommand() {
    if (parameters.isVideo()) {
      backend.sendControl(ControlCommand.START, callId);
    } else {
      backend.sendControl(ControlCommand.STARTNOVIDEO, callId);
    }
  }

  /**
   * Gets call state.
   */
  public CallStatus getStatus() {
    return status;
  }

  /**
   * Gets traffic usage statistics for the call
   *
   * @return traffic
   */
  public Traffic getTraffic() {
    // After ENDED this returns the frozen value. Before that it returns a new delta each time:
    // 5,000,000 received bytes at construction and 7,000,000 now gives rx 2,000,000.
    return cachedTraffic != null ? cachedTraffic : new Traffic(initialTraffic);
  }

  public CallType getType() {
    return type;
  }

  /**
   * Posts a SipEvent on every call, even when the id is unchanged.
   */
  void setSipId(String sipId) {
    this.sipId = sipId;
    rtcc.bus.post(new SipEvent(this, sipId));
  }

  /**
   * Codes with no mapping are logged and ignored. 28976 changes nothing and waits for 28977 or
   * 28978. A StatusEvent is posted only when the mapped status differs from the current one, so a
   * repeated ACTIVE code resets the timer but fires no event.
   */
  void updateStatus(int status) {
    if (log.isDebugEnabled()) log.debugFormat("updateStatus(status=%s)", CallStateNames.nameOf(status));
    CallStatus newStatus = null;
    switch (status) {
      case 29008:
        newStatus = CallStatus.PROCEEDING;
        break;
      case 28960:
        newStatus = CallStatus.RINGING;
        break;
      case 28976:
        log.debug("Waiting for secondary ACTIVE callback");
        break;
      // secondary ACTIVE callback, telling which kind of peer answered
      case 28977:
      case 28978:
        if (status == 28977) remoteType = RemoteType.WEBRTC;
        if (status == 28978) remoteType = RemoteType.DRIVER;
        newStatus = CallStatus.ACTIVE;
        // A repeated ACTIVE code restarts the active timer; the receiver is registered only once.
        activeStartTime = SystemClock.elapsedRealtime();
        updateNetworkInfo();
        if (receiver == null) registerNetworkReceiver();
        break;
      // Each ENDED code picks an end reason, freezes the end time and traffic, and logs the final
      // summary before cleanup runs. Because cachedTraffic is set first, the logged traffic equals
      // what getTraffic will return from then on.
      case 28992:
      case 28993:
      case 28994:
        newStatus = CallStatus.ENDED;
        switch (status) {
          case 28992:
            endReason = EndReason.REMOTE;
            break;
          case 28993:
            // Counts as a local end only if hangup or deny set the flag before this code arrived.
            endReason = hangupRequested ? EndReason.LOCAL : EndReason.UNEXPECTED;
            break;
          case 28994:
            endReason = EndReason.DEAD_PARTY;
            break;
          default:
            endReason = EndReason.UNEXPECTED;
        }
        endTime = SystemClock.elapsedRealtime();
        cachedTraffic = new Traffic(initialTraffic);
        log.info(this.toString());
        // Runs before the ENDED StatusEvent below is posted, so listeners of that event see
        // modules that are already torn down.
        cleanup();
        break;
      default:
        log.infoFormat("updateStatus(status=%s) Unknown status", status);
        return;
    }
    if (newStatus != null && newStatus != this.status) {
      this.status = newStatus;
      rtcc.bus.post(new StatusEvent(this, newStatus));
    }
  }

  /**
   * Gets mute state.
   *
   * @return true if mute is set for the call
   */
  public boolean isMuted() {
    return muted;
  }

  /**
   * Gets videos module.
   *
   * @return video module
   */
  public VideoModule getVideo() {
    return video;
  }

  /**
   * Accepts incoming call.
   *
   * @param parameters extra call parameters
   */
  public void accept(CallParameters parameters) {
    if (log.isDebugEnabled()) log.debugFormat("accept(parameters=%s)", parameters);
    // A null argument throws before any status check. A non-null one does nothing, silently,
    // unless Rtcc is connected and the call is ringing.
    if (parameters == null) throw ExceptionFactory.newNullPointer("[parameters] must not be null");
    startIfReady(parameters);
  }

  /**
   * Returns duration between ACTIVE and ENDED call status if available or 0.
   *
   * @return call active state duration
   */
  public long getActiveDuration() {
    // Example: the call became active at 10,000 ms and ended at 70,000 ms, which gives 60,000. A
    // repeated ACTIVE code moves the start and shortens the result.
    if (activeStartTime == 0) return 0;
    long endTime = this.endTime == 0 ? SystemClock.elapsedRealtime() : this.endTime;
    return endTime - activeStartTime;
  }

  public AudioModule getMediaSession() {
    return audio;
  }

  /**
   * Gets participant media manager.
   *
   * @return participant media manager
   */
  public ParticipantManager getMedia() {
    return participants;
  }

  /**
   * Accepted only in CREATING, so a second report is rejected by Preconditions. An attendee
   * reported with status 0xFFFF becomes CALL_OUTBOUND. That also makes isConference false, so a
   * remote Participant is created for it.
   */
  void onCreated(int callId, int status, String key) {
    if (!Preconditions.requireCallStatus(log, this, CallStatus.CREATING)) return;
    this.callId = callId;
    this.key = key;
    if (type == CallType.CONFERENCE_ATTENDEE && status == 0xFFFF) type = CallType.CALL_OUTBOUND;
    if (!isConference()) this.participant = Participant.createRemote(rtcc, this, key);
    // A hangup requested while callId was -1 is sent now, and no start command is sent. Inbound
    // calls never start here; they wait for accept().
    if (hangupRequested) {
      log.debug("Call created, but hangup was requested before");
      // The id is now known, so the STOP deferred by hangup goes out here instead of a start
      // command.
      backend.sendControl(ControlCommand.STOP, callId);
    } else if (type == CallType.CALL_OUTBOUND || type == CallType.CONFERENCE_ATTENDEE || type == CallType.CONFERENCE_HOST) {
      sendStartCommand();
    }
  }

  /**
   * Drops incoming call.
   */
  public void deny() {
    log.debug("deny()");
    // Also allowed while NETWORK_LOST, but only for a RINGING call. STOP goes out at once because
    // an inbound call already has its id. The end reason arrives later with the ENDED code.
    if (!Preconditions.requireRtccStatusOneOf2(log, rtcc, Rtcc.Status.CONNECTED, Rtcc.Status.NETWORK_LOST)) return;
    if (!Preconditions.requireCallStatus(log, this, CallStatus.RINGING)) return;
    hangupRequested = true;
    backend.sendControl(ControlCommand.STOP, callId);
  }

  /**
   * Returns duration between creation of the call and ENDED status if available or current time.
   *
   * @return call duration
   */
  public long getDuration() {
    // Example: created at 1,000 ms and ended at 91,000 ms gives 90,000. Before ENDED, the current
    // time is used as the end.
    long endTime = this.endTime == 0 ? SystemClock.elapsedRealtime() : this.endTime;
    return endTime - creationTime;
  }

  /**
   * Called from the ENDED branch of updateStatus. The participant and receiver are nulled after
   * release, and unregistering the receiver stops network updates after the call.
   */
  void cleanup() {
    if (participant != null) {
      participant.teardown();
      participant = null;
    }
    if (receiver != null) {
      rtcc.context().unregisterReceiver(receiver);
      receiver = null;
    }
    participants.clear();
    video.teardown();
    screenshare.teardown();
    audio.teardown();
    videoSink.teardown();
    screenshareSink.teardown();
    dcShareSink.teardown();
    frameFetcher.teardown();
    // Runs last, after every per-call module has been torn down.
    creator.clear();
  }

  /**
   * Reason why the call ended.
   *
   * @return end state
   */
  public EndReason getEndReason() {
    // Null until an ENDED code arrives.
    return endReason;
  }

  public Sink.DcShareSink getDcShareSink() {
    return dcShareSink;
  }

  /**
   * Ends outbound call or leaves existing conference.
   */
  public void hangup() {
    log.debug("hangup()");
    // Accepted in every status except ENDED. While callId is still -1, only the flag is set, and
    // onCreated sends STOP once the id arrives.
    if (!Preconditions.requireRtccStatusOneOf2(log, rtcc, Rtcc.Status.CONNECTED, Rtcc.Status.NETWORK_LOST)) return;
    if (!Preconditions.requireCallStatusOneOf4(log, this, CallStatus.CREATING, CallStatus.PROCEEDING, CallStatus.RINGING, CallStatus.ACTIVE)) return;
    hangupRequested = true;
    if (callId == -1) {
      log.debug("Call not yet created, requesting hangup on next status");
    } else {
      backend.sendControl(ControlCommand.STOP, callId);
    }
  }

  public int getCallId() {
    return callId;
  }

  public boolean isConference() {
    return type == CallType.CONFERENCE_HOST || type == CallType.CONFERENCE_ATTENDEE;
  }

  public String getKey() {
    return key;
  }

  public CallParameters getParameters() {
    return parameters;
  }

  public Participant getParticipant() {
    return participant;
  }

  public QualityIndicator getQualityIndicator() {
    // Returns null unless the call is ACTIVE. Otherwise the backend is asked directly on the
    // caller's thread.
    if (!Preconditions.requireCallStatus(log, this, CallStatus.ACTIVE)) return null;
    return backend.qualityIndicator();
  }

  @Override
  public String toString() {
    // Durations are cut to whole seconds before formatting: 90,500 ms becomes 90 s, shown as
    // 01:30.
    return "Call{" +
      "id=" + callId +
      ", key='" + key + '\'' +
      ", status=" + status +
      ", type=" + type +
      ", sipId='" + sipId + '\'' +
      ", remoteType=" + remoteType +
      ", endReason=" + endReason +
      ", traffic=" + getTraffic() +
      ", duration=" + DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(getDuration())) +
      ", activeDuration=" + DateUtils.formatElapsedTime(TimeUnit.MILLISECONDS.toSeconds(getActiveDuration())) +
      '}';
  }

  public Rtcc getRtcc() {
    return rtcc;
  }

  public ScreenshareModule getScreenshare() {
    return screenshare;
  }

  public void setMuted(boolean muted) {
    this.muted = muted;
  }

  public String getSipId() {
    return sipId;
  }

  @Keep
  public static class Stats {
    public long timestamp;
    public float videoRateIn;
    public long videoPacketLossIn;
    public long audioPacketMissed;
    public int videoWidthIn;
    public int videoHeightIn;
    public int videoWidthOut;
    public int videoHeightOut;
    public float videoRateOut;
    public float videoGrabRate;
    public int cpu;
    public long videoIpThroughputIn;
    public long videoIpThroughputOut;
    public long audioPacketLossIn;
    public int videoJitterIn;
  }

  /**
   * The no-argument form snapshots the app uid's cumulative received and sent bytes. The copy form
   * returns the current counters minus that snapshot.
   */
  public static class Traffic {
    public final long rxBytes;
    public final long txBytes;

    public Traffic() {
      int uid = android.os.Process.myUid();
      this.rxBytes = TrafficStats.getUidRxBytes(uid);
      this.txBytes = TrafficStats.getUidTxBytes(uid);
    }

    public Traffic(Traffic t) {
      int uid = android.os.Process.myUid();
      this.rxBytes = TrafficStats.getUidRxBytes(uid) - t.rxBytes;
      this.txBytes = TrafficStats.getUidTxBytes(uid) - t.txBytes;
    }

    /**
     * The unit is floor(log1024(size)), printed with grouping and at most one decimal. Example:
     * for 1,536,000, 6.186 / 3.010 gives 2.05, so MB is chosen, and 1,536,000 / 1,048,576 = 1.46
     * prints "1.5 MB". Zero or negative sizes print "0".
     */
    public static String formatBytes(long size) {
      if (size <= 0) return "0";
      final String[] units = new String[]{"B", "KB", "MB", "GB", "TB", "PB", "EB"};
      int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
      return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    @Override
    public String toString() {
      return "Traffic{" +
        "rx=" + formatBytes(rxBytes) +
        ", tx=" + formatBytes(txBytes) +
        '}';
    }
  }

  public enum EndReason {
    /**
     * End is initiated locally
     */
    LOCAL,
    /**
     * End is initiated remotely
     */
    REMOTE,
    /**
     * Other party has ended up unexpectedly
     */
    DEAD_PARTY,
    /**
     * Call ended for an unexpected reason
     */
    UNEXPECTED
  }

  public enum CallStatus {
    /**
     * Call is being created
     */
    CREATING,
    /**
     * Call is ringing
     */
    RINGING,
    /**
     * Call is being setup
     */
    PROCEEDING,
    /**
     * Call is active
     */
    ACTIVE,
    /**
     * Call has ended
     */
    ENDED
  }

  public enum CallType {
    UNKNOWN,
    /**
     * End user initiated outbound call
     */
    CALL_OUTBOUND,
    /**
     * Inbound call from other party
     */
    CALL_INBOUND,
    /**
     * Conference created by end user
     */
    CONFERENCE_HOST,
    /**
     * Joined a conference created by other party
     */
    CONFERENCE_ATTENDEE,
  }

  /**
   * Each command reaches the native layer only as its int value, which CallBackend.DEFAULT passes
   * to Jni together with the call id.
   */
  enum ControlCommand {
    START(16640),
    STARTNOVIDEO(16880),
    STOP(16896),
    STARTVIDEO(17152),
    STOPVIDEO(17408),
    JOIN(17664),
    SWITCH(17920),
    PROFILESD(18176),
    PROFILEMD(18432),
    PROFILEHD(18688),
    LOCKPROFILE(18816),
    UNLOCKPROFILE(18832),
    HOLD(18944),
    RESUME(19200),
    STARTSHARE(19456),
    STOPSHARE(19712),
    STOPRECORD(20027),
    PAUSERECORD(20028),
    RESUMERECORD(20029),
    BOOKMARK(20030);

    private final int value;

    ControlCommand(int value) {
      this.value = value;
    }
  }

  /**
   * Native call control backend
   */
  interface CallBackend {
    /**
     * Call sends every START, STARTNOVIDEO and STOP through this method.
     */
    void sendControl(ControlCommand command, int callId);
    QualityIndicator qualityIndicator();
    void updateNetworkInfo(String type, String carrier);

    ExecutorService executor();

    /**
     * Control commands run one at a time on a single background thread in submission order, so a
     * STOP queued after START reaches the native layer after it. Quality and network-info calls
     * run directly on the caller's thread.
     */
    CallBackend DEFAULT = new CallBackend() {

      private final ExecutorService executor = Executors.newSingleThreadExecutor();

      @Override
      public QualityIndicator qualityIndicator() {
        return Jni.nGetCallQualityIndicator();
      }

      @Override
      public void sendControl(final ControlCommand command, final int callId) {
        executor.execute(new Runnable() {
          @Override
          public void run() {
            Jni.nSendCallControl(command.value, callId);
          }
        });
      }

      @Override
      public ExecutorService executor() {
        return executor;
      }

      @Override
      public void updateNetworkInfo(String type, String carrier) {
        Jni.nSetNetworkInfo(type, carrier);
      }
    };
  }

  /**
   * Every option lives in one Bundle under a string key, and each getter supplies a default when
   * its key is absent. A fresh instance therefore means video and audio on, autofocus and
   * stabilization on, flash off, effect "none", zoom 0, 30 fps and uid type 0.
   */
  public static class CallParameters {

    /**
     * By default video is enabled.
     */
    private final Bundle values = new Bundle();

    public CallParameters() {
    }

    /**
     * Enables/disables audio
     *
     * @param enable set is audio is enabled
     * @return parameters instance for chaining
     */
    public CallParameters setAudio(boolean enable) {
      values.putBoolean(audioKey, enable);
      return this;
    }

    /**
     * Checks if audio is enabled
     *
     * @return true if audio is enabled
     */
    public boolean isAudio() {
      return values.getBoolean(audioKey, true);
    }

    /**
     * Enables/disables autofocus
     *
     * @param enable set is autofocus is enabled
     * @return parameters instance for chaining
     */
    public CallParameters setAutofocus(boolean enable) {
      values.putBoolean(cameraAutofocusKey, enable);
      return this;
    }

    /**
     * Checks if autofocus is enabled
     *
     * @return true if autofocus is enabled
     */
    public boolean isAutofocus() {
      return values.getBoolean(cameraAutofocusKey, true);
    }

    /**
     * Gets camera effect
     *
     * @return camera effect
     */
    public String getCameraEffect() {
      return values.getString(cameraEffectKey, "none");
    }

    /**
     * Sets camera effect
     *
     * @param effect camera effect
     * @return camera parameters instance for chaining
     */
    public CallParameters setCameraEffect(String effect) {
      values.putString(cameraEffectKey, effect);
      return this;
    }

    /**
     * Enables/disables flash
     *
     * @param enable set is flash is enabled
     * @return camera parameters instance for chaining
     */
    public CallParameters setCameraFlash(boolean enable) {
      values.putBoolean(cameraFlashKey, enable);
      return this;
    }

    /**
     * Checks if flash is enabled
     *
     * @return true if flash is enabled
     */
    public boolean isCameraFlash() {
      return values.getBoolean(cameraFlashKey, false);
    }

    /**
     * Sets camera
     *
     * @param source camera source
     * @return camera parameters instance for chaining
     */
    public CallParameters setCameraSource(VideoModule.CameraSource source) {
      values.putParcelable(cameraSourceKey, source);
      return this;
    }

    /**
     * Returns camera
     *
     * @return camera
     */
    public VideoModule.CameraSource getCameraSource() {
      // Falls back to defaultCameraSource when no source was set.
      VideoModule.CameraSource source = values.getParcelable(cameraSourceKey);
      return source != null ? source : defaultCameraSource;
    }

    /**
     * Enables/disables video stabilization
     *
     * @param enable set is video stabilization is enabled
     * @return camera parameters instance for chaining
     */
    public CallParameters setStabilization(boolean enable) {
      values.putBoolean(cameraStabilizationKey, enable);
      return this;
    }

    /**
     * Checks if video stabilization is enabled
     *
     * @return true if video stabilization is enabled
     */
    public boolean isStabilization() {
      return values.getBoolean(cameraStabilizationKey, true);
    }

    /**
     * Gets camera zoom level
     *
     * @return zoom level
     */
    public float getCameraZoom() {
      return values.getFloat(cameraZoomKey, 0);
    }

    /**
     * Sets camera zoom level
     *
     * @param zoom zoom level
     * @return camera parameters instance for chaining
     */
    public CallParameters setCameraZoom(float zoom) {
      values.putFloat(cameraZoomKey, zoom);
      return this;
    }

    /**
     * Returns extras bundle, created on first access. NO VALIDATION has been done on these extra parameters.
     *
     * @return extras
     */
    public Bundle getExtras() {
      // The Bundle is stored and returned live, so later puts into it appear in these parameters.
      // Bundle.putAll copies the reference, so a copy made with the copy constructor shares the
      // same extras Bundle.
      Bundle b = values.getBundle("extras");
      if (b == null) {
        b = new Bundle();
        values.putBundle("extras", b);
      }
      return b;
    }

    public ScreenshareModule.Resolution getShareProfile() {
      // Read with an untyped get and a cast. HD_1080 is used when the key is absent.
      ScreenshareModule.Resolution profile = (ScreenshareModule.Resolution) values.get(shareProfileKey);
      return profile != null ? profile : defaultShareProfile;
    }

    public int getUidType() {
      return values.getInt(uidTypeKey, 0);
    }

    private static String uidTypeKey = "uid.type";
    /**
     * A null argument gives an instance with all defaults. Otherwise every entry is copied into
     * this instance's own Bundle.
     */
    public CallParameters(CallParameters p) {
      if (p != null) values.putAll(p.values);
    }

    public CallParameters setUidType(int uidType) {
      values.putInt(uidTypeKey, uidType);
      return this;
    }

    /**
     * Enables/disables video
     *
     * @param enable is video enabled
     * @return parameters instance for chaining
     */
    public CallParameters setVideo(boolean enable) {
      values.putBoolean(videoKey, enable);
      return this;
    }

    /**
     * Checks if video is enabled
     *
     * @return true if video is enabled
     */
    public boolean isVideo() {
      return values.getBoolean(videoKey, true);
    }

    @Override
    public String toString() {
      return values.toString();
    }

    private static String videoKey = "video";

    private static String audioKey = "audio";

    /**
     * Gets video framerate
     *
     * @return framerate
     */
    public int getFramerate() {
      return values.getInt(videoFramerateKey, 30);
    }

    private static String videoProfileKey = "video.profile";
    private static String videoFramerateKey = "video.framerate";

    /**
     * Sets video framerate
     *
     * @param fps framerate
     * @return call parameters instance for chaining
     */
    public CallParameters setFramerate(int fps) {
      values.putInt(videoFramerateKey, fps);
      return this;
    }

    private static String cameraSourceKey = "camera.source";
    private static String cameraFlashKey = "camera.flash";
    private static String cameraAutofocusKey = "camera.autofocus";
    private static String cameraStabilizationKey = "camera.stabilization";
    private static String cameraEffectKey = "camera.effect";
    private static String cameraZoomKey = "camera.zoom";

    /**
     * Sets video profile
     *
     * @param profile profile
     * @return camera parameters instance for chaining
     */
    public CallParameters setVideoProfile(VideoModule.VideoProfile profile) {
      values.putSerializable(videoProfileKey, profile);
      return this;
    }

    /**
     * Gets video profile
     *
     * @return profile
     */
    public VideoModule.VideoProfile getVideoProfile() {
      // Read with an untyped get and a cast. VGA is used when no profile was set.
      VideoModule.VideoProfile profile = (VideoModule.VideoProfile) values.get(videoProfileKey);
      return profile != null ? profile : defaultVideoProfile;
    }

    private static String shareProfileKey = "share.profile";
    public static final VideoModule.VideoProfile defaultVideoProfile = VideoModule.VideoProfile.VGA;
    /**
     * Evaluated once, at class initialisation: BACK unless it is null, and then
     * getDefaultCamera().
     */
    public static final VideoModule.CameraSource defaultCameraSource = VideoModule.CameraSource.BACK != null ? VideoModule.CameraSource.BACK : VideoModule.CameraSource.getDefaultCamera();
    public static final ScreenshareModule.Resolution defaultShareProfile = ScreenshareModule.Resolution.HD_1080;
  }

  @Keep
  public static class QualityIndicator {
    public final int local;
    public final int remote;

    private QualityIndicator(int local, int remote) {
      this.local = local;
      this.remote = remote;
    }

    public static QualityIndicator create(int local, int remote) {
      return new QualityIndicator(local, remote);
    }
  }

  @Keep
  public static class StatsHistory {

    final List<StatsEntry> entries = new ArrayList<>(100);

    @Keep
    public StatsHistory() {
    }

    public void add(StatsEntry entry) {
      entries.add(entry);
    }

    public List<StatsEntry> entries() {
      return entries;
    }

    @Keep
    void addFps(int timestamp, int frameRate, int grabRate, int displayRate) {
      add(new FpsEntry(timestamp, frameRate, grabRate, displayRate));
    }

    @Keep
    void addNqi(int timestamp, int myNqi, int peerNqi, int network, int media) {
      add(new NqiEntry(timestamp, myNqi, peerNqi, network, media));
    }

    public static abstract class StatsEntry {
      public final int timestamp;

      /**
       * Package-private, so only classes in this package can define new entry kinds.
       */
      StatsEntry(int timestamp) {
        this.timestamp = timestamp;
      }
    }

    public static class NqiEntry extends StatsEntry {
      public final int local;
      public final int remote;
      public final int network;
      public final int media;

      public NqiEntry(int timestamp, int local, int remote, int network, int media) {
        super(timestamp);
        this.local = local;
        this.remote = remote;
        this.network = network;
        this.media = media;
      }
    }

    public static class FpsEntry extends StatsEntry {
      public final int frameRate;
      public final int grabRate;
      public final int displayRate;

      public FpsEntry(int timestamp, int frameRate, int grabRate, int displayRate) {
        super(timestamp);
        this.frameRate = frameRate;
        this.grabRate = grabRate;
        this.displayRate = displayRate;
      }
    }
  }

  public enum RemoteType {
    UNKNOWN,
    WEBRTC,
    DRIVER,
  }
}

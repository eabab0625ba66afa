/*
 * Full-screen AR view used during a video call, whose rendered scene becomes the call's outgoing
 * video. onCreate wires the scene view to ArController, DeviceOrientationTracker,
 * RemoteDrawingView and ArFrameProducer. onStart and onStop are paired: each handles bus
 * registration, the CallStep listener and attaching the frame producer to the call's video. Remote
 * data-channel actions drive pointer drawing, anchor undo or reset, and picture saving, while a
 * call end or AR_STOP closes the activity. The call button bar hides after a resource-defined
 * timeout and comes back on key presses, back or clicks.
 */
package com.lanmezo.extras.ar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ar.sceneform.ArSceneView;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.R;
import com.lanmezo.universal.ar.ArConfig;
import com.lanmezo.universal.ar.ArPosition;
import com.lanmezo.universal.ar.ArResultCallback;
import com.lanmezo.universal.ar.ArSaved;
import com.lanmezo.universal.ar.DistanceUnit;
import com.lanmezo.universal.ar.PictureUpload;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.m.JsonMapper;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.ui.NetworkLostDialog;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.CallButtonBar;
import com.lanmezo.universal.internal.view.CallButtonImageView;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.scenario.steps.CallStep;
import com.lanmezo.universal.util.AppUtils;
import com.lanmezo.universal.util.FullscreenHelper;

import net.midanex.sdk.AudioModule;
import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.eventbus.Subscribe;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.camera.Logger;

public class ArActivity extends AppCompatActivity implements CallButtonBar.Listener, CallStep.CallStepListener, FullscreenHelper.Callback {
   static {
      Logger.getLogger("ArActivity");
   }

   /**
    * Owns the AR session and its tapHandler; its lifecycle calls follow the activity's, from
    * initialize in onCreate to destroy in onDestroy.
    */
   private final ArController sessionHandler = new ArController();
   /**
    * Read once per instance; without a touchscreen the call bar is never hidden, as
    * onVisibilityChanged shows.
    */
   private final boolean hasTouchscreen = Universal.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
   private DeviceOrientationTracker sessionTracker;
   private ArFrameProducer sceneController;
   private ArCallButtonBar callButtonBar;
   private RemoteDrawingView drawingView;
   private FullscreenHelper autoHideTimer;

   ////
   // Lifecycle
   ////

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Below Android N the activity closes at once; startArActivity also refuses to launch below
      // N.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
         finish();
         return;
      }
      // Sets the shared DistanceLabel.units before any view is created.
      this.loadUnitPreference(savedInstanceState);
      this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      this.autoHideTimer = new FullscreenHelper(this, hasTouchscreen ? 3 : 1, 0, this);
      AppUtils.updateSecureScreen(this);
      ArCoreUtils.checkAvailability(this);
      this.setContentView(R.layout.universal_extras_ar_activity);
      final ArSceneView sceneView = ((ArSceneView) this.findViewById(R.id.universal_ar_scene_view));
      this.sessionHandler.initialize(this, sceneView);
      // Created after the controller is initialized, the tracker is shared by the drawing view,
      // for pointer axis mapping, and by the frame producer.
      this.sessionTracker = new DeviceOrientationTracker(this);
      this.drawingView = this.findViewById(R.id.universal_ar_drawing);
      this.drawingView.setSession(sessionTracker);
      this.sceneController = new ArFrameProducer(sceneView, sessionTracker);
      this.callButtonBar = this.findViewById(R.id.universal_call_local_bar);
      final CallContext callContext = CallContext.current();
      // Without a current call context the bar is left unbuilt, but its click listener is still
      // set.
      if (callContext != null) {
         this.callButtonBar.build(callContext, false);
      }
      this.callButtonBar.setOnCallButtonClickListener(this);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      this.sessionHandler.destroy();
   }

   @Override
   protected void onStart() {
      super.onStart();
      this.sessionHandler.start();
      this.sessionTracker.start();
      final Rtcc mediaService = Rtcc.instance();
      // Registration lets the @Subscribe handlers below receive events; onStop unregisters, so
      // events arrive only between onStart and onStop.
      mediaService.bus().register(this);

      // Bind to Step events
      final Scenario scenario = Universal.getScenarioManager().getCurrentScenario();
      final Step currentStep = (scenario != null) ? scenario.getCurrentStep() : null;
      // This listener supplies onDataChannelMessage and onStateChanged; onStop removes it with the
      // same step lookup.
      if (currentStep instanceof CallStep) {
         ((CallStep) currentStep).addListener(this);
      }

      // Refresh UI (call bar)
      if (mediaService.status() == Rtcc.Status.NETWORK_LOST) {
         NetworkLostDialog.show(getSupportFragmentManager());
      }
      callButtonBar.update(mediaService.call().getCall());

      // Makes the scene the video producer, but only if the call is already sending video.
      this.attachController();

      // Show the call bar
      this.onVisibilityChanged(true);
   }

   @Override
   protected void onResume() {
      super.onResume();
      this.sessionHandler.resume();
      AppUtils.updateSecureScreen(this);
   }

   @Override
   public void onPause() {
      super.onPause();
      this.sessionHandler.pause();
   }

   @Override
   protected void onStop() {
      super.onStop();
      this.sessionHandler.stop();
      this.sessionTracker.stop();
      final Rtcc mediaService = Rtcc.instance();
      mediaService.bus().unregister(this);

      // Unbind from Step events
      final Scenario scenario = Universal.getScenarioManager().getCurrentScenario();
      final Step currentStep = (scenario != null) ? scenario.getCurrentStep() : null;
      if (currentStep instanceof CallStep) {
         ((CallStep) currentStep).removeListener(this);
      }

      // Undoes attachController from onStart.
      this.detachController();
   }

   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {
      // Only the key-down of these keys reveals the bar, and the event is still passed to super
      // for normal handling.
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
         switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_TAB:
            case KeyEvent.KEYCODE_ENTER:
               this.onVisibilityChanged(true);
               break;
            default:
               break;
         }
      }
      return super.dispatchKeyEvent(event);
   }

   @Override
   public boolean onKeyLongPress(int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         // A long back press clears all anchors, and it counts as handled only when clearAnchors
         // returns true.
         return this.sessionHandler.tapHandler.clearAnchors();
      }
      return super.onKeyLongPress(keyCode, event);
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      // MENU key-up is consumed here after the bar is shown.
      if (keyCode == KeyEvent.KEYCODE_MENU) {
         this.onVisibilityChanged(true);
         return true;
      }
      return super.onKeyUp(keyCode, event);
   }

   @Override
   public void onBackPressed() {
      // super is not called, so back never closes the activity and instead removes the most recent
      // anchor. Leaving goes through the VIDEO or hangup button, the call ending, or a remote
      // stop.
      this.onVisibilityChanged(true);
      this.sessionHandler.tapHandler.removeLastAnchor();
   }

   ////
   // View
   ////

   @Override
   public void onVisibilityChanged(boolean visible) {
      // Showing the bar restarts the hide timer, so repeated key presses keep it up; the delay
      // comes from an integer resource.
      if (visible) {
         this.callButtonBar.show();
         this.autoHideTimer.cancel();
         this.autoHideTimer.hideAfter(getResources().getInteger(ArIntegerIds.universal_call_button_bar_timeout_millis));
      } else if (hasTouchscreen) {
         this.callButtonBar.hide();
      }
   }

   @Override
   public void onCallButtonClick(CallButtonImageView imageView, CallButton button, boolean activated) {
      final Rtcc mediaService = Rtcc.instance();
      final Call call = mediaService.call().getCall();
      // With no call, the click is ignored and the bar is not shown again.
      if (call == null) {
         return;
      }
      this.onVisibilityChanged(true);
      switch (button) {
         case HANGUP:
            AppUtils.confirmHangup(this);
            break;
         case VIDEO:
            // Turning video off stops sending and also leaves the AR view.
            call.getVideo().stop();
            this.finish();
            break;
         case MICRO:
            final AudioModule audioMedia = call.getMediaSession();
            // Toggles the microphone, so a muted recorder becomes unmuted and the reverse.
            audioMedia.muteRecorder(!audioMedia.isRecorderMuted());
            break;
         default:
            break;
      }
   }

   ////
   // Events
   ////

   @Subscribe
   public void onCallStatusEvent(StatusEvent event) {
      switch (event.getStatus()) {
         case ENDED:
            this.finish();
            break;
         default:
            break;
      }
   }

   @Subscribe
   public void onRtccStatus(Rtcc.Status status) {
      if (status == Rtcc.Status.NETWORK_LOST) {
         NetworkLostDialog.show(getSupportFragmentManager());
      }
   }

   @Override
   public void onDataChannelMessage(DataChannelAction action, String data) {
      switch (action) {
         // There is no break: after video stops, control falls through to AR_STOP and the activity
         // finishes too.
         case STOP_CAMERA:
            final VideoModule videoMedia = getVideoMedia();
            if (videoMedia != null && videoMedia.isSending()) {
               videoMedia.stop();
            }
         case AR_STOP:
            this.finish();
            break;
         case ERASE:
            drawingView.eraseDrawing();
            break;
         case POINTER:
         case POINTER2:
            drawingView.drawRemotePointer(data);
            break;
         case AR_UNDO:
            sessionHandler.tapHandler.removeLastAnchor();
            break;
         case AR_RESET:
            sessionHandler.tapHandler.clearAnchors();
            break;
         case AR_SAVE:
            // The frame is requested now but saved when it arrives; createSaveCallback records
            // anchors and room at request time.
            sceneController.requestFrame(createSaveCallback(sessionHandler));
            break;
         default:
            break;
      }
   }

   @Override
   public void onStateChanged() {
      // Update callbar
      callButtonBar.update(Rtcc.instance().call().getCall());
   }

   /**
    * Anchor positions, call context and room name are read when the save is requested, so anchors
    * changed before the frame is delivered do not alter the upload.
    */
   private static ArFrameProducer.FrameListener createSaveCallback(final ArController sessionController) {
      final ArPosition[] captureMeasures = sessionController.tapHandler.getAnchorPositions();
      final CallContext captureCallContext = CallContext.current();
      final String captureRoomName = (captureCallContext != null) ? captureCallContext.getRoomName() : null;
      return (final Bitmap capture, int orientation) -> saveCapture(captureCallContext, captureRoomName, captureMeasures, capture, orientation);
   }

   private static void saveCapture(final CallContext captureCallContext, final String captureRoomName, final ArPosition[] measures, final Bitmap capture, int orientation) {
      // Without a call context or room name nothing is uploaded, and the remote side gets an
      // AR_SAVED failure right away.
      if (captureCallContext != null && captureRoomName != null) {
         // The upload runs on ArController's executor, off the thread that delivered the frame.
         ArController.executor.execute(() -> submitCapture(captureRoomName, capture, measures, captureCallContext));
      } else {
         DataChannelAction.AR_SAVED.send(JsonMapper.toJson(ArSaved.class, ArSaved.failure()));
      }
   }

   private static void submitCapture(final String captureRoomName, final Bitmap capture, final ArPosition[] measures, final CallContext captureCallContext) {
      final PictureUpload.Builder dto = new PictureUpload.Builder(captureRoomName, capture);
      dto.setMeasures(measures);
      final Location currentLocation = captureCallContext.display.location;
      // Location is optional; without it the upload carries no coordinates.
      if (currentLocation != null) {
         dto.setLocation(currentLocation.getLatitude(), currentLocation.getLongitude());
      }
      Universal.getArManager().uploadPicture(captureCallContext, dto.build(), new ArResultCallback() {
         @Override
         public void onSuccess(final Success result) {
            // The bitmap is recycled on both outcomes once the upload is done. Either result is
            // reported as AR_SAVED, with the picture id on success.
            capture.recycle();
            DataChannelAction.AR_SAVED.send(JsonMapper.toJson(ArSaved.class, ArSaved.success(result.getPicture().getId())));
         }

         @Override
         public void onFailure(final Failure error) {
            capture.recycle();
            DataChannelAction.AR_SAVED.send(JsonMapper.toJson(ArSaved.class, ArSaved.failure()));
         }
      });
   }

   private void loadUnitPreference(final Bundle savedInstanceState) {
      // Units come from the current CallStep's arConfig; any other step, or a missing config,
      // falls back to metric.
      final Step step = Universal.getScenarioManager().getCurrentStep();
      if (step instanceof CallStep) {
         final ArConfig config = ((CallStep) step).getDelegate().display.arConfig;
         DistanceLabel.units = (config != null) ? config.unit : DistanceUnit.METRIC;
      } else {
         DistanceLabel.units = DistanceUnit.METRIC;
      }
   }

   private void attachController() {
      final VideoModule videoMedia = getVideoMedia();
      // If video is not being sent, the producer is left unchanged.
      if (videoMedia != null && videoMedia.isSending()) {
         videoMedia.setProducer(sceneController);
      }
   }

   private void detachController() {
      final VideoModule videoMedia = getVideoMedia();
      // All three checks are needed; releaseProducer runs only when this scene is still the active
      // producer.
      if (videoMedia != null && videoMedia.isSending() && videoMedia.getProducer() == sceneController) {
         videoMedia.releaseProducer();
      }
   }

   private static VideoModule getVideoMedia() {
      // Returns null when there is no call, and every caller checks for null before touching the
      // video.
      final Call currentCall = Rtcc.instance().call().getCall();
      return (currentCall != null) ? currentCall.getVideo() : null;
   }

   public static void startArActivity(final Activity from) {
      // Below Android N nothing is launched, and the caller gets no sign of it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
         from.startActivity(
            new Intent(from, ArActivity.class)
         );
      }
   }
}

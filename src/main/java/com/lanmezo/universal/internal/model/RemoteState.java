/*
 * Mirrors the remote side of a call by listening to a CallStep and turning each data-channel
 * action into flags for mute, torch, camera, player, zoom and the last share action. register and
 * unregister attach and detach it at most once each, and unregister also stops any GPS request.
 * Location actions are passed on to a lazily created GpsRequest, which getGpsRequest hands out.
 * Camera and player are treated as exclusive: starting one clears the other's enabled and paused
 * flags.
 */
package com.lanmezo.universal.internal.model;

import com.lanmezo.universal.internal.view.ViewUtils;
import com.lanmezo.universal.scenario.steps.CallStep;

import net.midanex.sdk.VideoModule;

public class RemoteState implements CallStep.CallStepListener {

    private boolean muted;
    private boolean flashAvailable;
    private boolean flashEnabled;
    private boolean cameraEnabled;
    private boolean cameraPaused;
    private boolean playerEnabled;
    private boolean playerPaused;

    private VideoModule.CameraSource cameraSource;

    /**
     * Set only by ZOOMED_CAMERA messages, and reset to 0 when the camera stops.
     */
    private float zoom;

    //
    // Last received share action (photo, picture or screencast); these actions are exclusive.
    //
    private String lastAction;

    private GpsRequest gpsRequest;

    /**
     * Guards register and unregister so the listener is added or removed only once, even if either
     * is called repeatedly.
     */
    private boolean registered = false;

    public RemoteState() {

    }

    public VideoModule.CameraSource getCameraSource() {
        return cameraSource;
    }

    public void register(CallStep callStep) {
        if(registered) return;
        registered = true;
        callStep.addListener(this);
    }

    public void setCameraSource(VideoModule.CameraSource cameraSource) {
        this.cameraSource = cameraSource;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Stops the GPS request only on an actual unregistration. The request object is kept, so a
     * later getGpsRequest returns the same instance.
     */
    public void unregister(CallStep callStep) {
        if(!registered) return;
        registered = false;

        callStep.removeListener(this);

        if(gpsRequest != null) gpsRequest.stop();
    }

    public GpsRequest getGpsRequest() {
        // Created on first use, either here or by the first location action, whichever comes
        // first; both paths share this one instance.
        if (gpsRequest == null) {
            gpsRequest = new GpsRequest();
        }
        return gpsRequest;
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    public boolean isCameraPaused() {
        return cameraPaused;
    }

    public boolean isFlashAvailable() {
        return flashAvailable;
    }

    public boolean isFlashEnabled() {
        return flashEnabled;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isPlayerEnabled() {
        return playerEnabled;
    }

    public boolean isPlayerPaused() {
        return playerPaused;
    }

    /**
     * These checks compare enum names against the single lastAction field, so at most one of them
     * is true at a time.
     */
    public boolean isPhotoSelected() {
        return DataChannelAction.SELECTED_PHOTO.name().equals(lastAction);
    }

    public boolean isPictureSelected() {
        return DataChannelAction.SELECTED_PICTURE.name().equals(lastAction);
    }

    public boolean isScreencastStarted() {
        return DataChannelAction.STARTED_SCREENCAST.name().equals(lastAction);
    }

    public boolean isShareStarted() {
        return DataChannelAction.STARTED_SHARE.name().equals(lastAction);
    }

    /**
     * Sets lastAction locally, without a data-channel message, replacing any previous picture,
     * screencast or share action.
     */
    public void selectPhoto() {
        lastAction = DataChannelAction.SELECTED_PHOTO.name();
    }

    @Override
    public void onDataChannelMessage(DataChannelAction action, String message) {
        switch (action) {
            case STARTED_MUTE:
                muted = true;
                break;
            case STOPPED_MUTE:
                muted = false;
                break;
            // Turning the light on also marks the torch as available; stopping it leaves
            // availability as it is.
            case STARTED_LIGHT:
                flashAvailable = true;
                flashEnabled = true;
                break;
            case STOPPED_LIGHT:
                flashEnabled = false;
                break;
            case TORCH_AVAILABLE:
                flashAvailable = true;
                break;
            // Losing the torch also switches it off, so through these messages flashEnabled is not
            // left true while flashAvailable is false.
            case TORCH_UNAVAILABLE:
                flashAvailable = false;
                flashEnabled = false;
                break;
            case STARTED_CAMERA:
                cameraEnabled = true;
                cameraPaused = false;
                playerEnabled = false;
                playerPaused = false;
                break;
            // Stopping the camera resets its pause, torch and zoom state but leaves cameraSource,
            // so a restarted camera still reports the last side that was set.
            case STOPPED_CAMERA:
                cameraEnabled = false;
                cameraPaused = false;
                flashAvailable = false;
                flashEnabled = false;
                zoom = 0.0f;
                break;
            case STARTED_HOLD:
                cameraPaused = true;
                break;
            case STOPPED_HOLD:
                cameraPaused = false;
                break;
            case STARTED_PLAYER:
                playerEnabled = true;
                playerPaused = false;
                cameraEnabled = false;
                cameraPaused = false;
                break;
            case STOPPED_PLAYER:
                playerEnabled = false;
                playerPaused = false;
                break;
            case PAUSED_PLAYER:
                playerPaused = true;
                break;
            case RESUMED_PLAYER:
                playerPaused = false;
                break;
            case SETTED_CAMERA_FRONT:
                cameraSource = VideoModule.CameraSource.FRONT;
                break;
            case SETTED_CAMERA_REAR:
                cameraSource = VideoModule.CameraSource.BACK;
                break;
            case STARTED_SHARE:
                lastAction = action.name();
                break;
            case ZOOMED_CAMERA:
                // Only a four-character value is read, as hexadecimal: "0032" gives 50, which
                // ViewUtils converts to the stored float. Other lengths leave zoom unchanged.
                if(message != null && message.length() == 4) {
                    zoom = ViewUtils.intPercentToFloatPercent(Integer.valueOf(message, 16));
                }
                break;
            case SELECTED_PICTURE:
                lastAction = action.name();
                break;
            case SELECTED_PHOTO:
                lastAction = action.name();
                break;
            case STARTED_SCREENCAST:
                lastAction = action.name();
                break;

            default:
                // Actions not handled above are ignored unless GpsRequest lists them as location
                // actions.
                if (GpsRequest.LOCATION_ACTIONS.contains(action)) {
                    if (gpsRequest == null) {
                        gpsRequest = new GpsRequest();
                    }
                    gpsRequest.onAction(action, message);
                }
                break;
        }
    }

    @Override
    public void onStateChanged() {

    }

    @Override
    public String toString() {
        return "RemoteState{" +
                "isMuted=" + muted +
                ", isFlashAvailable=" + flashAvailable +
                ", isFlashEnabled=" + flashEnabled +
                ", isCameraEnabled=" + cameraEnabled +
                ", isCameraPaused=" + cameraPaused +
                ", isPlayerEnabled=" + playerEnabled +
                ", isPlayerPaused=" + playerPaused +
                ", cameraSource=" + cameraSource +
                ", lastShareAction=" + lastAction +
                '}';
    }
}

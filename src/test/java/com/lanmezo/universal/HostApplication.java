package com.lanmezo.universal;

import android.app.Application;
import android.hardware.Camera;

import org.robolectric.shadows.ShadowCamera;

/**
 * The application as Robolectric, the app's host here, creates it for every test
 * (robolectric.properties): a device with a back and a front camera. The SDK resolves its camera
 * sources once, when their class first loads, so the cameras must be there before any test runs.
 */
public class HostApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    private static void camera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }
}

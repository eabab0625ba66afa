/*
 * Decides on each broadcast whether the background upload service should run. A call in progress
 * stops it; otherwise it is launched when MediaFiles reports pending uploads and no running
 * instance is found. isServiceRunning looks for the service by comparing class names against the
 * system's list of running services.
 */
package com.lanmezo.universal.media;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.midanex.sdk.Rtcc;

public class UploadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Rtcc.instance().call().getCall() != null) {
            UploaderService.stop(context);
        } else if (MediaFiles.hasUploads(context) & !isServiceRunning(context, UploaderService.class)) {
            UploaderService.launch(context);
        }
    }

    private boolean isServiceRunning(Context context, Class<?> serviceClass) {
        // A missing ActivityManager counts as not running, which lets onReceive launch the
        // service.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null)
            return false;
        
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Background part of the camera step. It probes the camera between two 555 ms pauses, so the step
 * lasts at least about 1.1 s, then posts CameraCheckCompletion to the main thread.
 */
package com.lanmezo.extras.qos;

import android.os.SystemClock;

class CameraCheckTask implements Runnable {

    CameraCheckTask(AuditService auditService, CameraStep cameraStep) {
        this.auditService = auditService;
        this.cameraStep = cameraStep;
    }

    final AuditService auditService;
    final CameraStep cameraStep;

    @Override
    public void run() {
        SystemClock.sleep(555);
        CameraStep.probe(auditService.getApplicationContext(), cameraStep);
        SystemClock.sleep(555);
        auditService.mainHandler.post(new CameraCheckCompletion(this));
    }

}

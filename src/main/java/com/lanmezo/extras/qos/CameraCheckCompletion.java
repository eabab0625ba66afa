/*
 * Runs on the main thread after the camera probe. It ends the step and advances only if the step
 * is still current.
 */
package com.lanmezo.extras.qos;

class CameraCheckCompletion implements Runnable {

    CameraCheckCompletion(CameraCheckTask task) {
        this.task = task;
    }

    private final CameraCheckTask task;

    @Override
    public void run() {
        if(task.auditService.isCurrentStep(task.cameraStep)) {
            task.auditService.completeStep(task.cameraStep);
            task.auditService.advance();
        }
    }

}

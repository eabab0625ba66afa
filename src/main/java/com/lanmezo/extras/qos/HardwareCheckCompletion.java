/*
 * Runs on the main thread after the hardware probe. It completes the step and advances only if the
 * step is still current.
 */
package com.lanmezo.extras.qos;

class HardwareCheckCompletion implements Runnable {

    HardwareCheckCompletion(HardwareCheckTask task) {
        this.task = task;
    }

    private final HardwareCheckTask task;

    @Override
    public void run() {
        if(task.auditService.isCurrentStep(task.hardwareStep)) {
            task.auditService.completeStep(task.hardwareStep);
            task.auditService.advance();
        }
    }

}

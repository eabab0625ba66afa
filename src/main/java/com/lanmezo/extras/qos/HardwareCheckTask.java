/*
 * Background part of the hardware step. It probes the device between two 555 ms pauses, so the
 * step lasts at least about 1.1 s, then posts HardwareCheckCompletion to the main thread.
 */
package com.lanmezo.extras.qos;

import android.os.SystemClock;

class HardwareCheckTask implements Runnable {

    HardwareCheckTask(AuditService auditService, HardwareStep hardwareStep) {
        this.auditService = auditService;
        this.hardwareStep = hardwareStep;
    }

    final AuditService auditService;
    final HardwareStep hardwareStep;

    @Override
    public void run() {
        SystemClock.sleep(555);
        HardwareStep.probe(auditService.getApplicationContext(), hardwareStep);
        SystemClock.sleep(555);
        auditService.mainHandler.post(new HardwareCheckCompletion(this));
    }

}

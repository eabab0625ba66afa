/*
 * Builds the final quality report on a background thread and submits it. After a 200 ms pause, it
 * splits the Rtcc stats history into NQI and FPS samples. It then copies each step's measured
 * values, and each result mapped by AuditService.from, into a QualityOfService object.
 * ReportCallback receives the submission's outcome and ends the report step.
 */
package com.lanmezo.extras.qos;

import android.os.SystemClock;

import com.lanmezo.universal.quality.QualityOfService;
import com.lanmezo.universal.quality.QualityReporter;

import java.util.ArrayList;
import java.util.List;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

class ReportTask implements Runnable {

    ReportTask(AuditService auditService, CompositeCheck reportStep) {
        this.auditService = auditService;
        this.reportStep = reportStep;
    }

    final AuditService auditService;
    final CompositeCheck reportStep;

    @Override
    public void run() {
        SystemClock.sleep(200);
        final Rtcc rtcc = Rtcc.instance();
        Call.StatsHistory history = rtcc.stats().getStatsHistory();
        List<QualityOfService.NqiSample> nqiSampleList = new ArrayList<>();
        List<QualityOfService.FpsSample> fpsSampleList = new ArrayList<>();

        // With no history, both sample lists stay empty; entries of any other type are ignored.
        if (history != null) {
            final List<Call.StatsHistory.StatsEntry> entries = history.entries();
            for(Call.StatsHistory.StatsEntry entry : entries) {
                if(entry instanceof Call.StatsHistory.NqiEntry) {
                    final Call.StatsHistory.NqiEntry e = (Call.StatsHistory.NqiEntry) entry;
                    nqiSampleList.add(new QualityOfService.NqiSample(e));
                } else if(entry instanceof Call.StatsHistory.FpsEntry) {
                    final Call.StatsHistory.FpsEntry e = (Call.StatsHistory.FpsEntry) entry;
                    fpsSampleList.add(new QualityOfService.FpsSample(e));
                }
            }
        }

        QualityOfService report = new QualityOfService();

        // Any status field may be null, because from returns null for a null result or for one it
        // does not map.
        report.status = AuditService.from(auditService.session.summaryStep.aggregate());

        // HW
        report.hardwareStatus = AuditService.from(auditService.session.hardwareStep.evaluate());
        report.hardwareCpuCoreSpeedKHz = auditService.session.hardwareStep.cpuFrequency;
        report.hardwareCpuCoreSpeedKHzStatus = AuditService.from(auditService.session.hardwareStep.cpuResult());
        report.hardwareCpuCoreCount = auditService.session.hardwareStep.cpuCores;
        report.hardwareCpuCoreCountStatus = AuditService.from(auditService.session.hardwareStep.cpuResult());
        report.hardwareTotalRam = auditService.session.hardwareStep.memoryBytes;
        report.hardwareTotalRamStatus = AuditService.from(auditService.session.hardwareStep.memoryResult());
        report.hardwareBatteryLevel = auditService.session.hardwareStep.batteryLevel;
        report.hardwareBatteryLevelStatus = AuditService.from(auditService.session.hardwareStep.batteryResult());

        // Camera
        report.cameraStatus = AuditService.from(auditService.session.cameraStep.evaluate());
        report.cameraFlashlight = auditService.session.cameraStep.torchSupported;
        report.cameraAutofocus = auditService.session.cameraStep.autoFocusSupported;
        report.cameraZoom = auditService.session.cameraStep.maxZoom;
        report.cameraUsb = auditService.session.cameraStep.usbHost;

        // Network
        report.networkStatus = AuditService.from(auditService.session.networkStep.evaluate());
        // A missing network type is reported as UNKNOWN rather than null.
        final QualityOfService.NetworkType networkType;
        if(auditService.session.networkStep.networkType != null)
            networkType = auditService.session.networkStep.networkType;
        else
            networkType = QualityOfService.NetworkType.UNKNOWN;
        report.networkType = networkType;
        report.networkTypeStatus = AuditService.from(auditService.session.networkStep.checkNetwork());
        report.networkPlatform = auditService.session.networkStep.host;
        report.networkLatency = auditService.session.networkStep.latency;
        report.networkLatencyStatus = AuditService.from(auditService.session.networkStep.checkLatency());

        // Call
        report.callStatus = AuditService.from(auditService.session.callStep.evaluate());
        // Uplink takes the local score and downlink the remote score from the call samples.
        report.callUplink = auditService.session.callStep.localScore();
        report.callUplinkStatus = AuditService.from(auditService.session.callStep.localQuality());
        report.callDownlink = auditService.session.callStep.remoteScore();
        report.callDownlinkStatus = AuditService.from(auditService.session.callStep.remoteQuality());

        report.nqi = nqiSampleList;
        report.fps = fpsSampleList;
        // Until ReportCallback answers, the report step stays ACTIVE and advance leaves it alone.
        QualityReporter.submitQuality(report, new ReportCallback(this));
    }

}

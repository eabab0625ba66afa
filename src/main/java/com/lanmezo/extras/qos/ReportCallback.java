/*
 * Receives the outcome of QualityReporter.submitQuality for a ReportTask and ends the report step
 * accordingly.
 */
package com.lanmezo.extras.qos;

import com.lanmezo.universal.quality.QualityReporter;

class ReportCallback implements QualityReporter.ResultListener {

    ReportCallback(ReportTask reportTask) {
        this.reportTask = reportTask;
    }

    private final ReportTask reportTask;

    /**
     * The label is stored even if the step is no longer current. Completing the step lets advance
     * finish the session and stop the service.
     */
    @Override
    public void onResult(String s) {
        CompositeCheck reportStep = reportTask.reportStep;
        reportStep.label = s;
        if(reportTask.auditService.isCurrentStep(reportStep)) {
            reportTask.auditService.completeStep(reportTask.reportStep);
            reportTask.auditService.advance();
        }
    }

    /**
     * A failed submission skips the report step and aborts the whole session.
     */
    @Override
    public void onError() {
        if (reportTask.auditService.isCurrentStep(reportTask.reportStep)) {
            reportTask.auditService.skipStep(reportTask.reportStep);
            reportTask.auditService.abortSession();
        }
    }

}

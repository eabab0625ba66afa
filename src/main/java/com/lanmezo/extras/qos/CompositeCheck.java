package com.lanmezo.extras.qos;

/**
 * The report step. Its result is the worst of the four steps before it; label keeps what the
 * report submission returned (the report's URL).
 */
class CompositeCheck extends QosStep {

    /**
     * Handed over while QosSteps is still being built: read only once the steps exist.
     */
    private final QosSteps steps;
    String label;

    CompositeCheck(QosSteps steps) {
        this.steps = steps;
    }

    /**
     * The worst of the hardware, camera, network and call results, whatever this step's own
     * state; Result lists its values from best to worst.
     */
    QosSteps.Result aggregate() {
        QosSteps.Result worst = QosSteps.Result.UNDEFINED;
        for (QosStep step : new QosStep[]{steps.hardwareStep, steps.cameraStep, steps.networkStep, steps.callStep}) {
            QosSteps.Result result = step.evaluate();
            if (result.compareTo(worst) > 0)
                worst = result;
        }
        return worst;
    }

    @Override
    QosSteps.Result evaluate() {
        switch (getState()) {
            case DONE:
                return aggregate();
            case ABORTED:
                return QosSteps.Result.FAILURE;
            default:
                return QosSteps.Result.UNDEFINED;
        }
    }
}

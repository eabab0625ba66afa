/*
 * Base for every check: it holds a lifecycle state starting at PENDING, which start, abort and
 * finish overwrite without checking the current one, plus an abstract evaluate for grading.
 */
package com.lanmezo.extras.qos;

abstract class QosStep {

    private QosSteps.State state = QosSteps.State.PENDING;

    boolean isInState(QosSteps.State expected) {
        return state == expected;
    }

    QosSteps.State getState() {
        return state;
    }

    abstract QosSteps.Result evaluate();

    void start() {state = QosSteps.State.ACTIVE;}

    void abort() {state = QosSteps.State.ABORTED;}

    void finish() {state = QosSteps.State.DONE;}
}

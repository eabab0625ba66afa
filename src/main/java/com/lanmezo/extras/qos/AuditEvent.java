/*
 * Event objects that AuditService posts on the Rtcc bus to report the progress of a QoS session.
 * Each event carries the session. Started, Finished and Aborted mark the session's life, and Step
 * reports a change in one step's state. Step.Call adds one local and one remote quality sample
 * taken while the call step runs. Subscribers tell the events apart by their runtime type.
 */
package com.lanmezo.extras.qos;

abstract class AuditEvent {

    /**
     * Private, so only the nested subclasses below can build events, since Java lets nested
     * classes call a private constructor.
     */
    private AuditEvent(QosSteps session) {
        this.session = session;
    }

    private final QosSteps session;

    QosSteps getSession() {
        return session;
    }

    @Override
    public String toString() {
        return "AuditEvent{" +
                '}';
    }

    static class Started extends AuditEvent {
        Started(QosSteps auditSession) {
            super(auditSession);
        }
    }

    static class Finished extends AuditEvent {
        Finished(QosSteps auditSession) {
            super(auditSession);
        }
    }

    static class Aborted extends AuditEvent {
        Aborted(QosSteps auditSession) {
            super(auditSession);
        }
    }

    static class Step extends AuditEvent {

        /**
         * AuditService posts one of these after each beginStep, skipStep and completeStep. The
         * event holds a reference to the step, so the state a listener sees is the step's state at
         * the moment it reads it.
         */
        Step(QosSteps session, QosStep step) {
            super(session);
            this.step = step;
        }

        private final QosStep step;

        QosStep getStep() {
            return this.step;
        }

        /**
         * One quality sample from the call step. Levels stay raw ints and are mapped through
         * CallQualityStep.qualityOf on every read.
         */
        static class Call extends Step {

            Call(QosSteps session, CallQualityStep callStep, int local, int remote) {
                super(session, callStep);
                this.localLevel = local;
                this.remoteLevel = remote;
            }

            private final int localLevel;
            private final int remoteLevel;

            /**
             * The constructor only accepts a CallQualityStep, so the cast in getCallStep cannot fail.
             */
            @Override
            QosStep getStep() {
                return getCallStep();
            }

            QosSteps.Result getLocalLevel() {
                return CallQualityStep.qualityOf(localLevel);
            }

            QosSteps.Result getRemoteLevel() {
                return CallQualityStep.qualityOf(remoteLevel);
            }

            CallQualityStep getCallStep() {
                return (CallQualityStep) super.getStep();
            }

        }
    }
}

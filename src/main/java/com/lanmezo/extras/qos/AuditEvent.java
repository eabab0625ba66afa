package com.lanmezo.extras.qos;

/**
 * Events posted on the Rtcc bus to report audit progress, each tied to its session. The
 * constructor is private, so only the nested subclasses can be created.
 */
abstract class AuditEvent {

    private AuditEvent(AuditSession session) {
        this.session = session;
    }

    private final AuditSession session;

    AuditSession getSession() {
        return session;
    }

    @Override
    public String toString() {
        return "AuditEvent{" +
                '}';
    }

    static class Started extends AuditEvent {
        Started(AuditSession auditSession) {
            super(auditSession);
        }
    }

    static class Finished extends AuditEvent {
        Finished(AuditSession auditSession) {
            super(auditSession);
        }
    }

    static class Aborted extends AuditEvent {
        Aborted(AuditSession auditSession) {
            super(auditSession);
        }
    }

    /**
     * Posted whenever a step begins, finishes or is skipped. Listeners read the step's own state
     * to tell which.
     */
    static class Step extends AuditEvent {

        Step(AuditSession session, AuditStep step) {
            super(session);
            this.step = step;
        }

        private final AuditStep step;

        AuditStep getStep() {
            return this.step;
        }

        /**
         * One quality sample from the call step. Levels stay raw ints and are mapped through
         * CallStep.qualityOf on every read.
         */
        static class Call extends Step {

            Call(AuditSession session, CallStep callStep, int local, int remote) {
                super(session, callStep);
                this.localLevel = local;
                this.remoteLevel = remote;
            }

            private final int localLevel;
            private final int remoteLevel;

            /**
             * The constructor only accepts a CallStep, so the cast in getCallStep cannot fail.
             */
            @Override
            AuditStep getStep() {
                return getCallStep();
            }

            AuditSession.QualityLevel getLocalLevel() {
                return CallStep.qualityOf(localLevel);
            }

            AuditSession.QualityLevel getRemoteLevel() {
                return CallStep.qualityOf(remoteLevel);
            }

            CallStep getCallStep() {
                return (CallStep) super.getStep();
            }

        }
    }
}

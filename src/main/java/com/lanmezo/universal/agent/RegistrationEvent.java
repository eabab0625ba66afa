package com.lanmezo.universal.agent;

/**
 * Posted once an agent registration has succeeded, after its data has been applied.
 */
public class RegistrationEvent {
    private final Agent agent;

    RegistrationEvent(Agent agent) {
        this.agent = agent;
    }

    public Agent getAgent() {
        return agent;
    }
}

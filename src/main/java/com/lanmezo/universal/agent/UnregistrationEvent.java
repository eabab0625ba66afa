package com.lanmezo.universal.agent;

/**
 * Posted when the session of an agent has been cleared: unregistered, rejected with a 401 or
 * replaced by a new registration.
 */
public class UnregistrationEvent {

    UnregistrationEvent(Agent agent) {
    }
}

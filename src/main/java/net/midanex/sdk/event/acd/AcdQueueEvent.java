/*
 * Wraps an AcdManager.AcdRequest as a queue event that is fixed at construction; the same request
 * is returned by getRequest and printed by toString.
 */
package net.midanex.sdk.event.acd;

import net.midanex.sdk.AcdManager;

/**
 * This class represents an ACD Queue event.
 */
public final class AcdQueueEvent {

    private final AcdManager.AcdRequest request;

    public AcdQueueEvent(AcdManager.AcdRequest request) {
        this.request = request;
    }

    public AcdManager.AcdRequest getRequest() {
        return request;
    }

    @Override
    public String toString() {
        return "AcdQueueEvent{request=" + request + '}';
    }
}

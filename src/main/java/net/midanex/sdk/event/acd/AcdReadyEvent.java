/*
 * Wraps an AcdManager.AcdRequest as a ready event that is fixed at construction; the same request
 * is returned by getRequest and printed by toString.
 */
package net.midanex.sdk.event.acd;

import net.midanex.sdk.AcdManager;

/**
 * This class represents an ACD Ready event.
 */
public final class AcdReadyEvent {

    private final AcdManager.AcdRequest request;

    public AcdReadyEvent(AcdManager.AcdRequest request) {
        this.request = request;
    }

    public AcdManager.AcdRequest getRequest() {
        return request;
    }

    @Override
    public String toString() {
        return "AcdReadyEvent{request=" + request + '}';
    }
}

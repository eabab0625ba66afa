package net.midanex.sdk.event.call;

/**
 * Posted when the remote side stops sending progressivex images.
 */
public final class ProgressivexStopEvent {
}

package net.midanex.sdk.event.util;

/**
 * Event that was undeliverable to all subscribers.
 *
 * @param <E> event class
 */
public final class DeadEvent<E> {

    private final E event;

    /**
     * The event was undeliverable to all subscribers.
     * @param event undeliverable to all subscribers
     */
    public DeadEvent(final E event) {
        this.event = event;
    }

    /**
     * @return the event that was undeliverable to all subscribers
     */
    public E getEvent() {
        return event;
    }

    @Override
    public String toString() {
        // Prints only the runtime class of the wrapped event, not its contents. The event is
        // dereferenced here, so it must be non-null.
        return "DeadEvent{" +
            "event=" + event.getClass() +
            '}';
    }

}

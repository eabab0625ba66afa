package net.midanex.sdk.event.util;

import java.lang.reflect.Method;

/**
 * Event which as artifact on a thrown exception by a subscriber method during event delivery.
 *
 * @param <Ex> exception type
 * @param <Ev> event type
 */
public final class ExceptionEvent<Ex extends Exception, Ev> {

    private final Ex exception;
    private final Ev event;
    /**
     * The subscriber method that threw, and the object it was invoked on.
     */
    private final Method method;
    private final Object target;

    /**
     * Exception happened during event delivery.
     * @param exception thrown exception
     * @param event event which caused the exception
     */
    public ExceptionEvent(final Ex exception, final Ev event, final Method method, final Object target) {

        this.exception = exception;
        this.event = event;
        this.method = method;
        this.target = target;
    }

    /**
     * @return event which lead to an exception
     */
    public Ev getEvent() {
        return event;
    }

    @Override
    public String toString() {
        // toGenericString shows the full subscriber signature including generic types, so method
        // must be non-null here. The other fields print "null" when null.
        return "ExceptionEvent{" +
            "exception=" + exception +
            ", event=" + event +
            ", method=" + method.toGenericString() +
            ", target=" + target +
            '}';
    }

}

package net.midanex.sdk.labels;

/**
 * @see Preconditions
 */
public final class ExceptionFactory {
	/**
	 * Replaces every frame from net.midanex.sdk.internal with a "****" placeholder that has no
	 * file and line -1. The trace keeps the same length, so the depth and the order of frames stay
	 * the same.
	 */
	private static void maskInternalFrames(RuntimeException e) {
		StackTraceElement[] trace = e.getStackTrace();
		// Guards against a null trace before the trace is iterated.
		if( trace == null ) {
			return;
		}
		for( int i = 0; i < trace.length; i++ ) {
			StackTraceElement stackTraceElement = trace[i];
			if( stackTraceElement.getClassName().contains("net.midanex.sdk.internal") ) {
				trace[i] = new StackTraceElement("****", "****", null, -1);
			}
		}
		// The trace is set back so the masked frames are the ones that get printed.
		e.setStackTrace(trace);
	}

	/**
	 * IllegalArgumentException with internal stack trace information masked
	 */
	public static IllegalArgumentException newIllegalArgument(String msg) {
		// The stack trace is captured when the exception is constructed, so the masked frames are
		// the ones leading to this factory call.
		IllegalArgumentException e = new IllegalArgumentException(msg);
		maskInternalFrames(e);
		return e;
	}

	/**
	 * IllegalStateException with internal stack trace information masked
	 */
	public static IllegalStateException newIllegalState(String msg) {
		IllegalStateException e = new IllegalStateException(msg);
		maskInternalFrames(e);
		return e;
	}

	/**
	 * NullPointerException with internal stack trace information masked
	 */
	public static NullPointerException newNullPointer(String msg) {
		NullPointerException e = new NullPointerException(msg);
		maskInternalFrames(e);
		return e;
	}

	/**
	 * RuntimeException with internal stack trace information masked
	 */
	public static RuntimeException newRuntime(String msg) {
		RuntimeException e = new RuntimeException(msg);
		maskInternalFrames(e);
		return e;
	}
}

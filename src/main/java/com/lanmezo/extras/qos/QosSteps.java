/*
 * Bundles one instance of each check plus a summary check built with this container, and defines
 * the State and Result enums. Its own evaluate delegates to that summary check.
 */
package com.lanmezo.extras.qos;

class QosSteps extends QosStep {

	static enum State {
		PENDING, ACTIVE, DONE, ABORTED
	}

	static enum Result {
		UNDEFINED, SUCCESS, WARNING, FAILURE
	}

	final HardwareStep hardwareStep = new HardwareStep();
	final CameraStep cameraStep = new CameraStep();
	final NetworkCheck networkStep = new NetworkCheck();
	final CallQualityStep callStep = new CallQualityStep();
	final CompositeCheck summaryStep = new CompositeCheck(this);

	@Override
	Result evaluate() {
		return summaryStep.evaluate();
	}

	QosStep previous;
}

/*
 * Probes the device camera into plain fields and grades the result. probe records USB host
 * support, then opens the chosen camera to read its torch, focus and zoom capabilities, and
 * releases it afterwards. Once DONE, evaluate depends only on whether a camera was found, and it
 * downgrades a missing camera to WARNING when USB host is available. ABORTED gives FAILURE and
 * other states give UNDEFINED.
 */
package com.lanmezo.extras.qos;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import java.util.List;

import net.midanex.sdk.VideoModule;

class CameraStep extends QosStep {

	boolean cameraAvailable;
	boolean torchSupported;
	boolean autoFocusSupported;
	boolean usbHost;
	double maxZoom;

	static void probe(Context context, CameraStep step) {
		step.usbHost = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
		// Falls back to the front camera when there is no back camera. The camera counts as missing
		// only when both are null.
		VideoModule.CameraSource camera = VideoModule.CameraSource.BACK;
		if (camera == null)
			camera = VideoModule.CameraSource.FRONT;
		if (camera == null) {
			step.cameraAvailable = false;
			return;
		}
		// Set before the open is tried, so a failed open or a failed parameter read still leaves
		// it true, with the capability fields at their defaults.
		step.cameraAvailable = true;
		Camera tmp = null;
		try {
			tmp = Camera.open(camera.id);

			Camera.Parameters params = tmp.getParameters();
			step.torchSupported = containsMode(params.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH);

			List<String> modes = params.getSupportedFocusModes();
			step.autoFocusSupported =
					containsMode(modes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) ||
					containsMode(modes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ||
					containsMode(modes, Camera.Parameters.FOCUS_MODE_AUTO);

			if (params.isZoomSupported()) {
				List<Integer> ratios = params.getZoomRatios();
				// Ratios are in hundredths and the list ascends, so a last entry of 400 gives a
				// maxZoom of 4.0.
				int max = ratios.get(ratios.size() - 1);
				step.maxZoom = (double)max / 100;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// A null handle means the open itself threw, so there is nothing to release.
			if (tmp == null)
				return;
		}
		try {
			// Also reached after a failure while reading parameters, so a camera that did open is
			// still released.
			tmp.release();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static boolean containsMode(List<String> modes, String mode) {
		// A null list counts as no support.
		return modes != null && modes.contains(mode);
	}

	@Override
	QosSteps.Result evaluate() {
		switch(getState()) {
			case DONE:
				if (!cameraAvailable)
					return (usbHost ? QosSteps.Result.WARNING : QosSteps.Result.FAILURE);

				return QosSteps.Result.SUCCESS;
			case ABORTED:
				return QosSteps.Result.FAILURE;
			default:
				return QosSteps.Result.UNDEFINED;
        }
	}
}

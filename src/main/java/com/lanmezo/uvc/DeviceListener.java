package com.lanmezo.uvc;

/**
 * Told by {@link DeviceManager} of the UVC device it holds.
 */
public interface DeviceListener {
    /**
     * A UVC-compatible device has been attached.
     * @param device The device attached.
     */
    void onDeviceAttached(Device device);

    /**
     * The attached device has been detached, or could not be opened.
     * @param device The device detached.
     */
    void onDeviceDetached(Device device);

    /**
     * Permission for the device has been granted and its camera is open.
     * @param device The device connected.
     */
    void onDevicePermissionGranted(Device device);

    /**
     * Permission for the device has been denied.
     * @param device The device for which permission is denied.
     */
    void onDevicePermissionDenied(Device device);
}

/*
 * Wraps one UVC-compatible UsbDevice for DeviceManager and owns the USB connection and Camera
 * opened on it. connect builds a UsbControlBlock through the manager's UsbManager, opens the
 * Camera on it and reads its parameters. disconnect tears both down in reverse order. Permission
 * checks and requests go to the DeviceManager, which creates Device instances and calls connect
 * and disconnect.
 */
package com.lanmezo.uvc;

import android.hardware.usb.UsbDevice;

import java.util.Locale;

public class Device {
    private final DeviceManager deviceManager;
    private final UsbDevice usbDevice;
    private UsbControlBlock ctrlBlock;
    private Camera camera;

    private boolean isConnected = false;

    Device(DeviceManager deviceManager, UsbDevice usbDevice) {
        // Construction fails with IllegalArgumentException unless the device passes isUvc, so
        // every Device wraps a non-null device of class 0xef and subclass 0x02.
        if (!isUvc(usbDevice)) {
            throw new IllegalArgumentException("Usb device is not UVC compatible");
        }
        this.deviceManager = deviceManager;
        this.usbDevice = usbDevice;
    }

    static boolean corresponds(Device device, UsbDevice usbDevice) {
        return device != null && device.getDevice().equals(usbDevice);
    }

    static boolean isUvc(UsbDevice usbDevice) {
        return usbDevice != null && usbDevice.getDeviceClass() == 0xef && usbDevice.getDeviceSubclass() == 0x02;
    }

    void connect() {
        // Repeated calls while connected are ignored. The flag only becomes true after open and
        // updateCameraParams have both succeeded.
        if (isConnected) {
            return;
        }

        ctrlBlock = new UsbControlBlock(usbDevice, deviceManager.getUsbManager());
        camera = new Camera();
        try {
            camera.open(ctrlBlock);
            camera.updateCameraParams();
        } catch (RuntimeException e) {
            // Closes what was opened, so a failed connect leaves nothing open.
            disconnect();
            throw e;
        }
        isConnected = true;
    }

    void disconnect() {
        // The camera is destroyed before the control block it was opened on is closed. Both fields
        // are nulled, so a second call does nothing.
        if (camera != null) {
            camera.destroy();
            camera = null;
        }
        if (ctrlBlock != null) {
            ctrlBlock.close();
            ctrlBlock = null;
        }
        isConnected = false;
    }

    public Camera getCamera() {
        return camera;
    }

    public UsbDevice getDevice() {
        return usbDevice;
    }

    public boolean hasPermission() {
        return deviceManager.hasPermission(usbDevice);
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void requestPermission() {
        deviceManager.requestPermission(usbDevice);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "id=%d, name=%s, class=%d, subclass=%d, isGranted=%b",
                usbDevice.getDeviceId(),
                usbDevice.getDeviceName(),
                usbDevice.getDeviceClass(),
                usbDevice.getDeviceSubclass(),
                hasPermission()
        );
    }
}

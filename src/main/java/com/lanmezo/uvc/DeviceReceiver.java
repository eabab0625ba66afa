package com.lanmezo.uvc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class DeviceReceiver extends BroadcastReceiver {
    static final String ACTION_USB_PERMISSION = "com.lanmezo.uvc.USB_PERMISSION";

    private static final IntentFilter INTENT_FILTER = new IntentFilter() {{
        addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        addAction(ACTION_USB_PERMISSION);
    }};

    private final DeviceReceiverCallback callback;

    public DeviceReceiver(DeviceReceiverCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device == null) {
            return;
        }

        final String action = String.valueOf(intent.getAction());

        if (!Device.isUvc(device)) {
            return;
        }

        switch (action) {
            case ACTION_USB_PERMISSION:
                final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                final boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        && usbManager != null
                        && usbManager.hasPermission(device);
                if (granted) {
                    callback.onPermissionGranted(device);
                } else {
                    callback.onPermissionDenied(device);
                }
                break;

            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                callback.onDeviceAttached(device);
                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                callback.onDeviceDetached(device);
                break;
        }
    }

    public void register(Context context) {
        context.registerReceiver(this, INTENT_FILTER);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    interface DeviceReceiverCallback {
        /**
         * A UVC-compatible device has been attached.
         * @param usbDevice The device attached.
         */
        void onDeviceAttached(UsbDevice usbDevice);

        /**
         * The previously attached UVC-compatible device has been detached.
         * @param usbDevice The device detached.
         */
        void onDeviceDetached(UsbDevice usbDevice);

        /**
         * Permission for the given UVC-compatible device has been denied.
         * @param usbDevice The device for which permission is denied.
         */
        void onPermissionDenied(UsbDevice usbDevice);

        /**
         * Permission for the given UVC-compatible device has been granted.
         * @param usbDevice The device for which permission is granted.
         */
        void onPermissionGranted(UsbDevice usbDevice);
    }
}

/*
 * Tracks at most one attached UVC camera for the app and tells registered listeners when it is
 * attached, detached, granted or denied permission. start registers a DeviceReceiver whose
 * broadcasts come back through the DeviceReceiverCallback methods, logs every USB device and posts
 * the first UVC device already plugged in to onDeviceAttached. Attachment creates a Device, and
 * once permission is held, onPermissionGranted connects it before notifying listeners. Detachment,
 * a failed connect or stop clears the current Device, notifies listeners, then disconnects it.
 */
package com.lanmezo.uvc;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DeviceManager implements DeviceReceiver.DeviceReceiverCallback {
    /**
     * Holds only the application context set in instance, so the static reference does not keep an
     * activity alive.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile DeviceManager singleton;

    private static final String TAG = "DeviceManager";

    private final Context context;
    private final Handler handler;
    /**
     * Listeners are called in insertion order. Each loop iterates a copy, so a listener may add or
     * remove listeners from inside its callback.
     */
    private final List<DeviceListener> listeners = new ArrayList<>();
    private final UsbManager usbManager;

    /**
     * The single current device, null when none is attached. corresponds checks it before any
     * permission or detach event is acted on.
     */
    private Device device;

    private boolean isStarted = false;

    private final DeviceReceiver receiver = new DeviceReceiver(this);

    private DeviceManager(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Binds the handler to the looper of the thread that first calls instance, so posted
        // attach events run on that thread.
        this.handler = new Handler(Looper.myLooper());
    }

    private void dumpUsbDevices() {
        final Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
        final Iterator<UsbDevice> devices = deviceList.values().iterator();
        UsbDevice usbDevice;
        while (devices.hasNext()) {
            usbDevice = devices.next();
            Log.d(TAG, usbDeviceToString(usbDevice));
        }
    }

    private void findAlreadyAttachedDevice() {
        // Skipped when a device is already tracked.
        if (hasDevice()) {
            return;
        }

        final Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice usbDevice : deviceList.values()) {
            if (Device.isUvc(usbDevice)) {
                // The first UVC device found is reported asynchronously through the handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDeviceAttached(usbDevice);
                    }
                });
                break;
            }
        }
    }

    /**
     * Double-checked locking on the volatile field creates the instance once. Later calls ignore
     * their context argument.
     */
    public static DeviceManager instance(Context context) {
        if (singleton == null) {
            synchronized (DeviceManager.class) {
                if (singleton == null) {
                    singleton = new DeviceManager(context.getApplicationContext());
                }
            }
        }
        return singleton;
    }

    public static String usbDeviceToString(UsbDevice usbDevice) {
        String manufacturer = null;
        String productName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manufacturer = usbDevice.getManufacturerName();
            productName = usbDevice.getProductName();
        }
        return String.format(Locale.US,
                "UsbDevice{id=%d, name=%s, vendor=%d, product=%d, " +
                        "class=%d, subclass=%d, protocol=%d, manufacturer=%s, productName=%s}",
                usbDevice.getDeviceId(),
                usbDevice.getDeviceName(),
                usbDevice.getVendorId(),
                usbDevice.getProductId(),
                usbDevice.getDeviceClass(),
                usbDevice.getDeviceSubclass(),
                usbDevice.getDeviceProtocol(),
                manufacturer,
                productName
        );
    }

    public void addDeviceListener(DeviceListener listener) {
        listeners.add(listener);
    }

    public Device getDevice() {
        return device;
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }

    public boolean hasDevice() {
        return device != null;
    }

    boolean hasPermission(UsbDevice device) {
        return usbManager.hasPermission(device);
    }

    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onDeviceAttached(final UsbDevice usbDevice) {
        if (hasDevice()) {
            // Do nothing if a Device is already attached to this DeviceManager.
            return;
        }

        device = new Device(this, usbDevice);

        for (DeviceListener listener : new ArrayList<>(listeners)) {
            listener.onDeviceAttached(device);
        }

        // If permission was granted earlier, the device is connected right away. Otherwise nothing
        // more happens until requestPermission leads the receiver to call onPermissionGranted or
        // onPermissionDenied.
        if (device.hasPermission()) {
            onPermissionGranted(usbDevice);
        }
    }

    @Override
    public void onDeviceDetached(UsbDevice usbDevice) {
        if (!Device.corresponds(device, usbDevice)) {
            return;
        }

        final Device device = this.device;
        // The field is cleared before listeners run, so inside their onDeviceDetached hasDevice is
        // already false and getDevice returns null. The local copy is what they receive and what
        // is disconnected afterwards.
        this.device = null;

        for (DeviceListener listener : new ArrayList<>(listeners)) {
            listener.onDeviceDetached(device);
        }

        if (device.isConnected()) {
            device.disconnect();
        }
    }

    @Override
    public void onPermissionDenied(UsbDevice usbDevice) {
        if (!Device.corresponds(device, usbDevice)) {
            return;
        }

        for (DeviceListener listener : new ArrayList<>(listeners)) {
            listener.onDevicePermissionDenied(device);
        }
    }

    @Override
    public void onPermissionGranted(UsbDevice usbDevice) {
        if (!Device.corresponds(device, usbDevice)) {
            return;
        }

        try {
            device.connect();
        } catch (Exception e) {
            Log.e(TAG, "Unable to open USB camera", e);
            // A failed connect is handled as a detach. Device.connect has already closed what it
            // opened, so the device is reported detached and dropped, and isConnected is false so
            // it is not disconnected again.
            onDeviceDetached(usbDevice);
            return;
        }

        for (DeviceListener listener : new ArrayList<>(listeners)) {
            listener.onDevicePermissionGranted(device);
        }
    }

    public void removeDeviceListener(DeviceListener listener) {
        listeners.remove(listener);
    }

    void requestPermission(UsbDevice usbDevice) {
        // Uses zero flags and an intent limited to this package. The system delivers the result as
        // a broadcast that DeviceReceiver turns into onPermissionGranted or onPermissionDenied.
        final int flags = 0;

        final PendingIntent permissionIntent =
                PendingIntent.getBroadcast(context, 0,
                        new Intent(DeviceReceiver.ACTION_USB_PERMISSION).setPackage(context.getPackageName()), flags);

        usbManager.requestPermission(usbDevice, permissionIntent);
    }

    public void start() {
        if (isStarted) {
            return;
        }
        isStarted = true;
        receiver.register(context);

        dumpUsbDevices();

        findAlreadyAttachedDevice();
    }

    public void stop() {
        if (!isStarted) {
            return;
        }
        // The receiver is unregistered first so that no broadcast arrives while the current device
        // is being detached and disconnected.
        receiver.unregister(context);

        if (device != null) {
            onDeviceDetached(device.getDevice());
        }

        isStarted = false;
    }
}

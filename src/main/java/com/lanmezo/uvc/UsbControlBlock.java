/*
 * Holds the open UsbDeviceConnection for one USB device, plus the bus and device numbers taken
 * from its device path. Interfaces are looked up by id and alternate setting through getInterface,
 * which caches them. close releases every cached interface and closes the connection. Methods that
 * need the connection call checkConnection first and throw IllegalStateException after close or
 * when openDevice returned null. Device and manager are held only through weak references, so the
 * device-derived getters fall back to 0 or an empty name once the device is gone.
 */
package com.lanmezo.uvc;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.lang.ref.WeakReference;

final class UsbControlBlock {
    private static final boolean DEBUG = false;
    private static final String TAG = "UsbControlBlock";

    private final WeakReference<UsbDevice> mWeakDevice;
    private UsbDeviceConnection mConnection;
    /**
     * Cache keyed by interface id, then by alternate setting. getInterface fills it, and
     * releaseInterface and close empty it.
     */
    private final SparseArray<SparseArray<UsbInterface>> mInterfaces = new SparseArray<>();
    private final int mBusNum;
    private final int mDevNum;
    private final WeakReference<UsbManager> mWeakManager;

    UsbControlBlock(final UsbDevice device, final UsbManager manager) {
        mWeakManager = new WeakReference<>(manager);
        mWeakDevice = new WeakReference<>(device);
        // A null result here is only logged below. Every later checked call then throws
        // IllegalStateException.
        mConnection = manager.openDevice(device);

        // get device name like "/dev/bus/usb/XXX/YYY"
        String name = device.getDeviceName();

        // split the name to read the bus and device numbers from its last two parts
        String[] v = !TextUtils.isEmpty(name) ? name.split("/") : null;

        int busNum = 0;
        int devNum = 0;
        if (v != null) {
            // A name such as /dev/bus/usb/001/007 gives busNum 1 and devNum 7. An empty name
            // leaves both at 0.
            busNum = Integer.parseInt(v[v.length - 2]);
            devNum = Integer.parseInt(v[v.length - 1]);
        }
        mBusNum = busNum;
        mDevNum = devNum;
        if (mConnection == null) {
            Log.e(TAG, "could not connect to device " + name);
        }
    }

    private synchronized void checkConnection() throws IllegalStateException {
        if (mConnection == null) {
            throw new IllegalStateException("already closed");
        }
    }

    synchronized void claimInterface(final UsbInterface ui) {
        // Claims with force set to true, so the Android connection may detach a kernel driver
        // bound to the interface.
        claimInterface(ui, true);
    }

    synchronized void close() {
        if (mConnection != null) {
            // Every cached interface is released before the connection is closed. After this the
            // connection is null and checkConnection throws.
            final int n = mInterfaces.size();
            for (int i = 0; i < n; i++) {
                final SparseArray<UsbInterface> intfs = mInterfaces.valueAt(i);
                if (intfs != null) {
                    final int m = intfs.size();
                    for (int j = 0; j < m; j++) {
                        final UsbInterface intf = intfs.valueAt(j);
                        mConnection.releaseInterface(intf);
                    }
                    intfs.clear();
                }
            }
            mInterfaces.clear();
            mConnection.close();
            mConnection = null;
        }
    }

    int getBusNum() {
        return mBusNum;
    }

    synchronized UsbDeviceConnection getConnection() {
        return mConnection;
    }

    int getDevNum() {
        return mDevNum;
    }

    UsbDevice getDevice() {
        return mWeakDevice.get();
    }

    int getDeviceId() {
        final UsbDevice device = mWeakDevice.get();
        return device != null ? device.getDeviceId() : 0;
    }

    String getDeviceName() {
        final UsbDevice device = mWeakDevice.get();
        return device != null ? device.getDeviceName() : "";
    }

    synchronized int getFileDescriptor() throws IllegalStateException {
        checkConnection();
        return mConnection.getFileDescriptor();
    }

    synchronized UsbInterface getInterface(final int interface_id) throws IllegalStateException {
        return getInterface(interface_id, 0);
    }

    int getProductId() {
        final UsbDevice device = mWeakDevice.get();
        return device != null ? device.getProductId() : 0;
    }

    synchronized byte[] getRawDescriptors() throws IllegalStateException {
        checkConnection();
        return mConnection.getRawDescriptors();
    }

    int getVenderId() {
        final UsbDevice device = mWeakDevice.get();
        return device != null ? device.getVendorId() : 0;
    }

    synchronized void releaseInterface(final UsbInterface intf) throws IllegalStateException {
        checkConnection();
        // The interface is removed from the cache, and its id is dropped once no alternate
        // settings remain, so close will not release it a second time.
        final SparseArray<UsbInterface> intfs = mInterfaces.get(intf.getId());
        if (intfs != null) {
            final int index = intfs.indexOfValue(intf);
            if (index >= 0) {
                intfs.removeAt(index);
            }
            if (intfs.size() == 0) {
                mInterfaces.remove(intf.getId());
            }
        }
        mConnection.releaseInterface(intf);
    }

    synchronized UsbInterface getInterface(final int interface_id, final int altsetting) throws IllegalStateException {
        checkConnection();
        SparseArray<UsbInterface> intfs = mInterfaces.get(interface_id);
        if (intfs == null) {
            intfs = new SparseArray<>();
            mInterfaces.put(interface_id, intfs);
        }
        // On a cache miss, the device's interfaces are scanned in order for the first with a
        // matching id and alternate setting. A match is cached. If none exists, null is returned
        // and nothing is cached, though an empty map stays under the id.
        UsbInterface intf = intfs.get(altsetting);
        if (intf == null) {
            final UsbDevice device = mWeakDevice.get();
            final int n = device.getInterfaceCount();
            for (int i = 0; i < n; i++) {
                final UsbInterface temp = device.getInterface(i);
                if ((temp.getId() == interface_id)
                        && (temp.getAlternateSetting() == altsetting)) {
                    intf = temp;
                    break;
                }
            }
            if (intf != null) {
                intfs.append(altsetting, intf);
            }
        }
        return intf;
    }

    synchronized void claimInterface(final UsbInterface intf, final boolean b) {
        checkConnection();
        mConnection.claimInterface(intf, b);
    }
}

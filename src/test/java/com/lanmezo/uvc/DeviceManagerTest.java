/*
 * Drives DeviceManager under Robolectric with a shadowed UsbDeviceConnection whose raw descriptors
 * are built here from UVC interface and frame descriptor bytes. Each test adds the device to the
 * shadow UsbManager and sends the attach broadcast. It then checks the ordered callback names the
 * listener records, the manager's state and the shadow's close count. The full path attaches,
 * answers the permission PendingIntent, receives one preview frame through a blocking queue and
 * detaches. The failing path connects with descriptors that list no frames, and must end with the
 * device reported detached and its connection closed once.
 */
package com.lanmezo.uvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A UVC camera attached, permitted, streaming and detached, through DeviceManager's broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceManagerTest.UvcConnection.class)
public class DeviceManagerTest {

    /** A device connection whose descriptors are those of a camera, and which counts its closes. */
    @Implements(UsbDeviceConnection.class)
    public static class UvcConnection extends ShadowUsbDeviceConnection {
        /**
         * Static because Robolectric creates a shadow for each connection on its own; the test
         * sets the bytes before any connection is opened.
         */
        static byte[] descriptors;
        /**
         * Counts close calls across all connections, not distinct connections; both tests expect
         * exactly 1.
         */
        static int closed;

        @Implementation
        protected byte[] getRawDescriptors() {
            return descriptors;
        }

        @Implementation
        protected void close() {
            closed++;
        }
    }

    private final List<String> events = new ArrayList<>();
    private Context context;
    private UsbManager usbManager;
    private DeviceManager manager;
    private final UsbDevice usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x046d, 0x0825,
            0xef, 0x02, 0x01, "Maker", "Camera", "1.0", new UsbConfiguration[0], "1", false, false,
            false, false, true).build(new IUsbSerialReader.Stub() {
                public String getSerial(String packageName) { return "1"; }
            });

    @Before
    public void setUp() {
        // Clears the cached DeviceManager so instance builds a new one for this test's context and
        // listener instead of reusing the previous test's.
        ReflectionHelpers.setStaticField(DeviceManager.class, "singleton", null);
        // A 9-byte streaming interface followed by two 26-byte frames, 61 bytes in all, so 320x240
        // is one of the listed frame sizes.
        UvcConnection.descriptors = concat(streamingInterface(), frame(640, 480), frame(320, 240));
        // Static state survives between tests in the same class loader, so the count restarts from
        // zero here.
        UvcConnection.closed = 0;
        context = RuntimeEnvironment.getApplication();
        usbManager = context.getSystemService(UsbManager.class);
        manager = DeviceManager.instance(context);
        // Each callback appends a constant name, so tests compare the exact sequence, duplicates
        // included.
        manager.addDeviceListener(new DeviceListener() {
            public void onDeviceAttached(Device device) { events.add("attached"); }
            public void onDeviceDetached(Device device) { events.add("detached"); }
            public void onDevicePermissionGranted(Device device) { events.add("granted"); }
            public void onDevicePermissionDenied(Device device) { events.add("denied"); }
        });
        manager.start();
    }

    @Test
    public void attachedCameraStreamsFramesOfTheRequestedSizeUntilDetached() throws Exception {
        // false leaves the device without permission, so it has to be requested before a
        // connection opens.
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        Device device = manager.getDevice();
        assertEquals(usbDevice, device.getDevice());

        // The system answers the request through the PendingIntent, filling in the device and grant.
        device.requestPermission();
        usbManager.grantPermission(usbDevice);
        // FLAG_NO_CREATE returns the PendingIntent that requestPermission registered with this
        // action and package, or null if none exists, in which case send below throws.
        PendingIntent answer = PendingIntent.getBroadcast(context, 0,
                new Intent(DeviceReceiver.ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                PendingIntent.FLAG_NO_CREATE);
        // The fill-in intent supplies the device and the grant flag, as the system's reply would.
        answer.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, usbDevice)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Delivers the permission broadcast so the receiver has connected before isConnected is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(device.isConnected());

        Camera camera = device.getCamera();
        camera.setPreviewSize(320, 240);
        LinkedBlockingQueue<Integer> frames = new LinkedBlockingQueue<>();
        // Only each frame's remaining byte count is kept; frames arrive off the test thread, so a
        // blocking queue carries them back.
        camera.setFrameCallback(new FrameCallback() {
            public void onFrame(ByteBuffer frame) { frames.offer(frame.remaining()); }
        }, 4);
        camera.startPreview();
        // 320*240*3/2 = 115200 bytes; poll waits up to 5 seconds and returns null on timeout,
        // which fails the comparison.
        assertEquals(Integer.valueOf(320 * 240 * 3 / 2), frames.poll(5, TimeUnit.SECONDS));

        shadowOf(usbManager).removeUsbDevice(usbDevice);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
        assertEquals(List.of("attached", "granted", "detached"), events);
        assertNull(manager.getDevice());
        assertFalse(device.isConnected());
        assertEquals(1, UvcConnection.closed);
    }

    @Test
    public void failedConnectClosesTheConnectionAndReportsTheDeviceGone() {
        // Only the interface descriptor, with no frame descriptors after it; because permission is
        // granted at attach, the connect attempt runs at once and is expected to fail.
        UvcConnection.descriptors = streamingInterface();
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertEquals(List.of("attached", "detached"), events);
        assertFalse(manager.hasDevice());
        assertEquals(1, UvcConnection.closed);
    }

    private void broadcast(String action) {
        // Idling the main looper delivers the broadcast to registered receivers before this
        // returns.
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Interface descriptor of a video-streaming interface (class 0x0e, subclass 0x02). */
    private static byte[] streamingInterface() {
        // Standard USB interface layout: length 9, type 0x04, interface 1, alternate setting 0, no
        // endpoints, then class, subclass, protocol 0 and string index 0.
        return new byte[] {9, 0x04, 1, 0, 0, 0x0e, 0x02, 0, 0};
    }

    /** Uncompressed frame descriptor of the given size, 30 frames a second by default. */
    private static byte[] frame(int width, int height) {
        // Little-endian, as USB descriptors are; 5 header bytes, two shorts, four ints and one
        // final byte total the 26 allocated.
        ByteBuffer b = ByteBuffer.allocate(26).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 26).put((byte) 0x24).put((byte) 0x05).put((byte) 1).put((byte) 0);
        b.putShort((short) width).putShort((short) height);
        // Zero minimum and maximum bit rate, a buffer size of two bytes per pixel (320x240 gives
        // 153600), the frame interval, then a zero byte.
        b.putInt(0).putInt(0).putInt(width * height * 2).putInt(333333).put((byte) 0);
        return b.array();
    }

    private static byte[] concat(byte[]... parts) {
        // Allocates the exact total length, so array() holds the parts back to back with no spare
        // bytes.
        ByteBuffer all = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(part -> part.length).sum());
        for (byte[] part : parts) {
            all.put(part);
        }
        return all.array();
    }
}

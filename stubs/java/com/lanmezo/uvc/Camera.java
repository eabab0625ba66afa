/*
 * Stand-in for the native UVC camera library (a Java Camera class over the native USB video
 * driver), which can't be had. Opened on a UsbControlBlock, it reads the frame sizes the camera
 * offers from the device's UVC video-streaming descriptors and, while previewing, hands frames of
 * the chosen size to the FrameCallback on its own thread, one each default frame interval of that
 * size. It receives no video from the device: the frames are blank (black YUV 4:2:0
 * semi-planar). It sends no UVC control requests and draws nothing on the display surface; zoom
 * and auto-focus are kept as values.
 */
package com.lanmezo.uvc;

import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Camera {
    /** The one pixel format this stand-in delivers: YUV 4:2:0 semi-planar, 12 bits a pixel. */
    private static final int PIXEL_FORMAT_YUV420SP = 4;

    private static final int USB_DT_INTERFACE = 0x04;
    private static final int USB_DT_CS_INTERFACE = 0x24;
    private static final int USB_CLASS_VIDEO = 0x0e;
    private static final int SC_VIDEOSTREAMING = 0x02;
    private static final int VS_FRAME_UNCOMPRESSED = 0x05;
    private static final int VS_FRAME_MJPEG = 0x07;

    private final List<Size> sizes = new ArrayList<>();
    /** Default frame interval of each size, in 100 ns units. */
    private final List<Long> intervals = new ArrayList<>();
    private int sizeIndex;
    private Surface display;
    private FrameCallback frameCallback;
    private int zoom;
    private boolean autoFocus;
    private Thread previewThread;

    /**
     * Reads the frame sizes from the device's descriptors; the first one listed is the preview
     * size until another is set.
     * @throws IllegalStateException if the connection is closed or the device offers no frame.
     */
    public synchronized void open(UsbControlBlock ctrlBlock) {
        final byte[] desc = ctrlBlock.getRawDescriptors();
        boolean streaming = false;
        for (int i = 0; desc != null && i + 2 <= desc.length; i += desc[i] & 0xff) {
            final int length = desc[i] & 0xff;
            if (length < 2 || i + length > desc.length) {
                break;
            }
            final int type = desc[i + 1] & 0xff;
            if (type == USB_DT_INTERFACE && length >= 9) {
                streaming = (desc[i + 5] & 0xff) == USB_CLASS_VIDEO && (desc[i + 6] & 0xff) == SC_VIDEOSTREAMING;
            } else if (streaming && type == USB_DT_CS_INTERFACE && length >= 26) {
                final int subtype = desc[i + 2] & 0xff;
                if (subtype == VS_FRAME_UNCOMPRESSED || subtype == VS_FRAME_MJPEG) {
                    sizes.add(new Size(readLe(desc, i + 5, 2), readLe(desc, i + 7, 2)));
                    intervals.add((long) readLe(desc, i + 21, 4));
                }
            }
        }
        if (sizes.isEmpty()) {
            throw new IllegalStateException("no UVC frame on " + ctrlBlock.getDeviceName());
        }
        sizeIndex = 0;
    }

    private static int readLe(byte[] b, int offset, int count) {
        int value = 0;
        for (int k = count - 1; k >= 0; k--) {
            value = (value << 8) | (b[offset + k] & 0xff);
        }
        return value;
    }

    /** The stand-in holds its controls as plain values: there is nothing to read back. */
    public void updateCameraParams() {
    }

    public void destroy() {
        stopPreview();
        synchronized (this) {
            frameCallback = null;
            display = null;
            sizes.clear();
            intervals.clear();
        }
    }

    /** @return the zoom applied, in percent (0 to 100). */
    public synchronized int getZoom() {
        return zoom;
    }

    public synchronized void setZoom(int percent) {
        zoom = Math.max(0, Math.min(100, percent));
    }

    public synchronized void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    /** Selects the size if the camera offers it; otherwise the preview size stays as it was. */
    public synchronized void setPreviewSize(int width, int height) {
        for (int i = 0; i < sizes.size(); i++) {
            if (sizes.get(i).width == width && sizes.get(i).height == height) {
                sizeIndex = i;
                return;
            }
        }
    }

    /** @return the preview size, or null if the camera is not open. */
    public synchronized Size getPreviewSize() {
        return sizes.isEmpty() ? null : sizes.get(sizeIndex);
    }

    public synchronized void setPreviewDisplay(Surface surface) {
        display = surface;
    }

    /**
     * @param callback    receives the frames, or null to receive none.
     * @param pixelFormat the frames' pixel format; the stand-in delivers 4 (YUV 4:2:0 semi-planar) only.
     */
    public synchronized void setFrameCallback(FrameCallback callback, int pixelFormat) {
        if (callback != null && pixelFormat != PIXEL_FORMAT_YUV420SP) {
            throw new IllegalArgumentException("unsupported pixel format " + pixelFormat);
        }
        frameCallback = callback;
    }

    public synchronized void startPreview() {
        if (sizes.isEmpty()) {
            throw new IllegalStateException("camera not open");
        }
        if (previewThread != null) {
            return;
        }
        previewThread = new Thread("UvcCamera") {
            @Override
            public void run() {
                deliverFrames();
            }
        };
        previewThread.start();
    }

    /** Stops the frames: once it returns, the FrameCallback is not called again. */
    public void stopPreview() {
        final Thread thread;
        synchronized (this) {
            thread = previewThread;
            previewThread = null;
            notifyAll();
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void deliverFrames() {
        ByteBuffer frame = null;
        while (true) {
            final FrameCallback callback;
            final Size size;
            synchronized (this) {
                if (previewThread != Thread.currentThread()) {
                    return;
                }
                callback = frameCallback;
                size = sizes.get(sizeIndex);
            }
            final int length = size.width * size.height * 3 / 2;
            if (frame == null || frame.capacity() != length) {
                frame = ByteBuffer.allocateDirect(length);
                for (int i = size.width * size.height; i < length; i++) {
                    frame.put(i, (byte) 0x80);
                }
            }
            if (callback != null) {
                frame.clear();
                callback.onFrame(frame);
            }
            synchronized (this) {
                if (previewThread != Thread.currentThread()) {
                    return;
                }
                try {
                    wait(Math.max(1L, intervals.get(sizeIndex) / 10000L));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}

package com.lanmezo.extras.qos;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Device figures for the hardware step.
 */
final class DeviceInfo {

    private DeviceInfo() {
    }

    static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * The highest frequency of the first core in kHz, as the kernel lists it; 0 when unreadable.
     */
    static long getMaxCpuFreq() {
        try (BufferedReader reader = new BufferedReader(
                new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            return Long.parseLong(reader.readLine().trim());
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /**
     * Total memory in bytes.
     */
    static long getTotalMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }
}

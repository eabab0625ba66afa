/*
 * Gathers CPU, memory and battery figures in probe and grades them in evaluate. cpuResult,
 * memoryResult and batteryResult each return only SUCCESS or WARNING. A DONE step is SUCCESS only
 * when all three succeed and WARNING otherwise, so a finished hardware check never fails. ABORTED
 * gives FAILURE and other states give UNDEFINED.
 */
package com.lanmezo.extras.qos;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

class HardwareStep extends QosStep {

	int cpuCores;
	long cpuFrequency;
	long memoryBytes;
	int batteryLevel;

	/**
	 * Converts bytes to GiB and snaps the result to a size in MiB, so 3.7 GiB gives 4096. The
	 * ranges are open, so exact values fall to the last branch: 4.0 gives ceil(4.0) * 1024 = 4096
	 * and 0.75 gives 1024. Anything over 5 rounds up to whole GiB, so 5.6 gives 6144. At or below
	 * 0.5 the default of 512 stays.
	 */
	private static long roundMemory(long memoryBytes) {
		float totalMemory = memoryBytes / ((float)(1024 * 1024 * 1024));
		long allocation = 512;
		if ((totalMemory > 4) && (totalMemory < 5))
			allocation = 5 * 1024;
		else if ((totalMemory > 3.44F) && (totalMemory < 4))
			allocation = 4 * 1024;
		else if ((totalMemory > 3) && (totalMemory < 3.44F))
			allocation = 3 * 1024 + 512;
		else if ((totalMemory > 2.5) && (totalMemory < 3))
			allocation = 3 * 1024;
		else if ((totalMemory > 2) && (totalMemory < 2.5))
			allocation = 2 * 1024 + 512;
		else if ((totalMemory > 1.5) && (totalMemory < 2))
			allocation = 2 * 1024;
		else if ((totalMemory > 1) && (totalMemory < 1.5))
			allocation = 1024 + 512;
		else if ((totalMemory > 0.75) && (totalMemory < 1))
			allocation = 1024;
		else if ((totalMemory > 0.5) && (totalMemory < 0.75))
			allocation = 768;
		else if (totalMemory > 0.5)
			allocation = (long) (Math.ceil(totalMemory) * 1024);

		return allocation;
	}

	static void probe(Context context, HardwareStep step) {
		step.cpuCores = DeviceInfo.getCpuCount();
		step.cpuFrequency = DeviceInfo.getMaxCpuFreq();
		// The int product 1024 * 1024 is widened to long when multiplied by the long result, so
		// sizes above 2 GiB do not overflow.
		step.memoryBytes = 1024 * 1024 * roundMemory(DeviceInfo.getTotalMemory(context));
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery != null) {
			// Multiplying before dividing keeps integer precision: level 37 on scale 50 gives 74.
			// With no sticky broadcast, batteryLevel stays 0 and grades as WARNING.
			step.batteryLevel = (100 * battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
		}
	}

	@Override
    QosSteps.Result evaluate() {
        switch(getState()) {
            case DONE:
                QosSteps.Result cpu = cpuResult();
                QosSteps.Result memory = memoryResult();
                QosSteps.Result battery = batteryResult();
                if (cpu == QosSteps.Result.SUCCESS
                        && memory == QosSteps.Result.SUCCESS
                        && battery == QosSteps.Result.SUCCESS)
                    return QosSteps.Result.SUCCESS;
                return QosSteps.Result.WARNING;
            case ABORTED:
                return QosSteps.Result.FAILURE;
            default:
		        return QosSteps.Result.UNDEFINED;
        }
	}

	QosSteps.Result cpuResult() {
		// Four or more cores need a frequency of at least 1000000, while two or three cores need
		// 1300000. A single core, or two cores at 1200000, gives WARNING.
		if (cpuCores >= 4 && cpuFrequency >= 1000000)
			return QosSteps.Result.SUCCESS;
		if (cpuCores >= 2 && cpuFrequency >= 1300000)
			return QosSteps.Result.SUCCESS;

		return QosSteps.Result.WARNING;
	}

	QosSteps.Result memoryResult() {
		// Compares against 1 GiB of rounded memory, so 1024 MiB passes and 768 does not.
		return
				memoryBytes >= 1024 * 1024 * 1024 ? QosSteps.Result.SUCCESS : QosSteps.Result.WARNING;
	}

	QosSteps.Result batteryResult() {
		return
				batteryLevel >= 15 ? QosSteps.Result.SUCCESS : QosSteps.Result.WARNING;
	}
}

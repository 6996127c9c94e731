/*
 * Reads the device's current battery charge level from the system battery service.
 */
package com.obmeren.qr.utils;

import android.content.Context;
import android.os.BatteryManager;

public final class BatteryHelper {

    private BatteryHelper() {
    }

    public static int getBatteryPercentage(Context context) {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // -1 signals that the battery service is unavailable.
        if (bm == null) return -1;
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }
}

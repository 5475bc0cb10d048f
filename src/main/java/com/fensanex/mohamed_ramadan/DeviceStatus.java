package com.fensanex.mohamed_ramadan;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

/**
 * The device checks of the podcast screen's cache sync: Wi-Fi switched on, and a battery that
 * is charging or not low. The application Context is given once, by the first activity or
 * service that starts.
 */
public class DeviceStatus {
    private static final int LOW_BATTERY_PERCENT = 15;
    private static Context context;

    static void init(Context context) {
        // Only the application Context is kept, so the static field holds no activity or service.
        DeviceStatus.context = context.getApplicationContext();
    }

    public static boolean isWifiEnabled() {
        WifiManager wifi = context == null ? null : (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.isWifiEnabled();
    }

    public static boolean isBatteryOk() {
        Intent battery = context == null ? null
                : context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            // Before init, or with no battery broadcast, the check passes.
            return true;
        }
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Charging or full always passes. Otherwise level 14 of scale 100 gives 14%, under 15, and
        // fails. A missing level or scale passes.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
                || level < 0 || scale <= 0 || level * 100 / scale >= LOW_BATTERY_PERCENT;
    }
}

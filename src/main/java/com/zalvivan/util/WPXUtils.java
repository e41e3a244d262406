package com.zalvivan.util;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

public class WPXUtils {
    /** Set by WPXMain.init: logging is on only in debug. */
    public static boolean isDebug = false;

    public static void log(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }
    }

    /**
     * @Title: bondDevice
     * @Description: 请求与设备配对
     */
    public static boolean bondDevice(BluetoothDevice device) {
        return device.createBond();
    }
}

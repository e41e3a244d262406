/*
 * Static front door to the Bluetooth library; init must run first to set debug logging and
 * initialise WPXBleControl.Bean. Most calls just forward to that singleton. Searching is the
 * exception: startSearchDevices clears the shared map of unbonded devices and starts a BLE scan
 * with leScanCallback. That callback records each unbonded device by address and reports it to the
 * registered SearchCallBack. A main-looper timer stops the scan after SCAN_PERIOD milliseconds.
 */
package com.zalvivan;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.zalvivan.util.WPXUtils;

import java.util.HashMap;
import java.util.Set;

/**
 * Static entry to the library: every call goes through WPXBleControl.Bean.getInstance().
 */
public class WPXMain {
    /** How long one BLE search runs before it stops by itself. */
    private static final long SCAN_PERIOD = 10000;
    /**
     * Keyed by address, so repeated sightings of one device keep a single entry, the latest.
     * getSearchUnBondDevices hands out this same map, so callers see it fill and get cleared.
     */
    private static final HashMap<String, BluetoothDevice> unBondDevices = new HashMap<String, BluetoothDevice>();
    private static SearchCallBack searchCallBack;

    private static final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Bonded devices are left out; getBondedDevices covers those.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                unBondDevices.put(device.getAddress(), device);
                if (null != searchCallBack) {
                    searchCallBack.searching(device);
                }
            }
        }
    };

    /**
     * @Title: init
     * @Description: 初始化，isDebug为true时打印日志
     */
    public static void init(Application app, boolean isDebug) {
        WPXUtils.isDebug = isDebug;
        WPXBleControl.Bean.getInstance().init(app);
    }

    public static void addSerachDeviceCallBack(SearchCallBack callBack) {
        // A later call replaces the earlier callback; passing null stops per-device notifications.
        searchCallBack = callBack;
    }

    public static boolean isBluetoothEnabled() {
        return WPXBleControl.Bean.getInstance().isBluetoothEnabled();
    }

    public static void openBluetooth() {
        WPXBleControl.Bean.getInstance().openBluetooth();
    }

    public static Set<BluetoothDevice> getBondedDevices() {
        return WPXBleControl.Bean.getInstance().getBondedDevices();
    }

    public static boolean connectDevice(String address) {
        return WPXBleControl.Bean.getInstance().connectDevice(address);
    }

    /**
     * @Title: startSearchDevices
     * @Description: 搜索未绑定的BLE设备，SCAN_PERIOD后自动停止
     */
    public static void startSearchDevices() {
        unBondDevices.clear();
        WPXBleControl.Bean.getInstance().startSearchBleDevices(searchCallBack, leScanCallback);
        // The stop is posted to the main looper, so it runs on the UI thread 10000 ms after the
        // start.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                WPXBleControl.Bean.getInstance().stopSearchBleDevices(searchCallBack, leScanCallback);
            }
        }, SCAN_PERIOD);
    }

    public static HashMap<String, BluetoothDevice> getSearchUnBondDevices() {
        return unBondDevices;
    }

    public interface SearchCallBack {
        void startSearch();

        void searching(BluetoothDevice device);

        void stopSearch();

        void onStateChange();
    }
}

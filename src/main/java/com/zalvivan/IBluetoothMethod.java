/*
 * Contract for a Bluetooth helper: report or end its link, read adapter state, find devices by
 * address.
 */
package com.zalvivan;

import android.bluetooth.BluetoothDevice;

public interface IBluetoothMethod {

    boolean isConnected();

    void disconnectDevice();

    int getAdapterState();

    BluetoothDevice getDeviceByAddress(String address);
}

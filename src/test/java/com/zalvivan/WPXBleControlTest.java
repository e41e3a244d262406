/*
 * Exercises the WPXBleControl instance from Bean.getInstance through its public calls, first with
 * no app or adapter and then on a Robolectric adapter that WPXMain.init hands it. The second test
 * follows one path: enable the adapter, read its state and bonded devices, then start a GATT
 * connection. It ends by disconnecting and switching the adapter off. Connecting is two-step:
 * connectDevice returns at once, and isConnected turns true only after the GATT connection-state
 * callback.
 */
package com.zalvivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.elroto.jptpjapp.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The Bluetooth control library's public calls. */
@RunWith(RobolectricTestRunner.class)
public class WPXBleControlTest {
    /**
     * Taken from Bean.getInstance, not built with new; the tests set its state either through
     * WPXMain.init or by writing its private fields.
     */
    private final WPXBleControl control = WPXBleControl.Bean.getInstance();

    @Test
    public void beforeInitEveryCallFallsBack() {
        // Writing null into the private app and adapter fields puts the control in its state
        // before WPXMain.init, so every call below must take its no-adapter branch.
        ReflectionHelpers.setField(control, "app", null);
        ReflectionHelpers.setField(control, "adapter", null);
        assertFalse(control.isBluetoothEnabled());
        assertNull(control.getBondedDevices());
        // -1 is the value expected with no adapter; it lies outside the BluetoothAdapter STATE_
        // constants.
        assertEquals(-1, control.getAdapterState());
        assertNull(control.getDeviceByAddress("AA:00:00:00:00:01"));
        assertFalse(control.connectDevice("AA:00:00:00:00:01"));
    }

    @Test
    public void controlsAdapterAndConnectsOverGatt() throws Exception {
        Host host = new Host();
        host.pair("00:11:22:33:44:55=GP");
        // The adapter starts disabled, so the later isBluetoothEnabled check shows that
        // openBluetooth turned it on.
        shadowOf(host.adapter).setEnabled(false);
        WPXMain.init(host.app, true);
        control.openBluetooth();
        assertTrue(control.isBluetoothEnabled());
        assertEquals(BluetoothAdapter.STATE_ON, control.getAdapterState());
        // The bonded set must equal the adapter's own, so the device paired through Host comes
        // back unchanged.
        assertEquals(host.adapter.getBondedDevices(), control.getBondedDevices());

        BluetoothDevice device = control.getDeviceByAddress("AA:00:00:00:00:01");
        // connectDevice returns true once the GATT connection is started, while isConnected stays
        // false until the state changes.
        assertTrue(control.connectDevice("AA:00:00:00:00:01"));
        assertFalse(control.isConnected());
        // Robolectric's shadow drives the GATT callback with success and STATE_CONNECTED, and only
        // then does isConnected turn true.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(control.isConnected());
        control.disconnectDevice();
        assertFalse(control.isConnected());
        // The first GATT the device opened must be closed, not just disconnected, after
        // disconnectDevice.
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
        control.closeBluetooth();
        assertFalse(control.isBluetoothEnabled());
    }
}

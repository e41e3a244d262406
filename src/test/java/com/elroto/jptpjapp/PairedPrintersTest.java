/*
 * Runs the same listing check against each of the three printer plugins, with a fresh Host each
 * time. Two printers are paired and listed, then the pairing is emptied and the list is asked for
 * again. The expected results are one OK carrying a JSON array of Name and Address objects, then
 * one ERROR.
 */
package com.elroto.jptpjapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each printer plugin, created by the Cordova host, lists the paired printers. */
@RunWith(RobolectricTestRunner.class)
public class PairedPrintersTest {

    @Test
    public void eachPluginListsPairedPrintersOrErrsWhenNone() throws Exception {
        for (String feature : new String[] {"BluetoothPrinter", "ReceiptPrinter", "BluetoothPrint"}) {
            // A fresh Host resets the results list and the app's singletons for each feature.
            Host host = new Host();
            host.pair("00:11:22:33:44:55=JLP351", "00:11:22:33:44:66=RPP02");
            host.execute(feature, "getJBPariedBluetooth", "[]");
            // Called with no arguments, it leaves the adapter with an empty bonded set.
            host.pair();
            host.execute(feature, "getJBPariedBluetooth", "[]");
            assertEquals(feature, "[OK \"[{\\\"Name\\\":\\\"JLP351\\\",\\\"Address\\\":\\\"00:11:22:33:44:55\\\"},"
                    + "{\\\"Name\\\":\\\"RPP02\\\",\\\"Address\\\":\\\"00:11:22:33:44:66\\\"}]\", "
                    + "ERROR \"没有已配对的设备\"]", host.results.toString());
        }
    }
}

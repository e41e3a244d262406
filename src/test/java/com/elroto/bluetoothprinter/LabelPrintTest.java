/*
 * Drives the label plugin the way Cordova would. Host pairs one printer named JLP351, each test
 * calls JBConnectAPrint with an address and content, and the test reads the GBK text the socket
 * received and the callback results. The cases are four label layouts, content that is not a JSON
 * array, an address that is not a MAC, and an ACL disconnect broadcast for the open printer.
 */
package com.elroto.bluetoothprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.elroto.jptpjapp.Host;
import com.jq.printer.JQPrinter;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Labels drawn through the JQ printer SDK reach the printer's socket; the call is answered. */
@RunWith(RobolectricTestRunner.class)
public class LabelPrintTest {
    private static final String TAIL = "TEXT CENTER,第0行\nTEXT LEFT,第1行\nTEXT LEFT,第2行\nPAGE END\nPAGE PRINT\nFEED NEXT LABEL\n";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.pair("00:11:22:33:44:55=JLP351");
    }

    private String print(String address, String content) throws Exception {
        // Raw args are a JSON array string [address, content], as Cordova passes them.
        host.execute("BluetoothPrinter", "JBConnectAPrint", new JSONArray().put(address).put(content).toString());
        return host.printed();
    }

    @Test
    public void printsEachLayoutInDrawingOrder() throws Exception {
        JSONArray labels = new JSONArray().put(Host.label("1")).put(Host.label("2"))
                .put(Host.label("3").put("line5Height", 30).put("line6Height", 40))
                .put(Host.label("3")); // a layout "3" title without its height stops that label
        // The greedy ",.*," cannot cross a newline, so it works line by line. For example, "TEXT
        // LEFT,3,…,第3行" becomes "TEXT LEFT,第3行".
        String printed = print("00:11:22:33:44:55", labels.toString());
        // Each line shortened to its command, first and last field.
        assertEquals("WAKEUP\nGPL 1000\n"
                + "PAGE START 0,x0\nCODE128 CENTER,A1\nTEXT LEFT,第3行\nTEXT LEFT,第4行\nTEXT LEFT,第5行\n" + TAIL
                + "PAGE START 0,x0\nIMAGE 300,4\nIMG\nTEXT LEFT,第3行\nTEXT LEFT,第4行\nTEXT LEFT,第5行\n" + TAIL
                + "PAGE START 0,x0\nTEXT LEFT,第3行\nTEXT LEFT,第4行\nTEXT LEFT,第5行\nTEXT LEFT,第6行\nIMAGE 300,4\nIMG\n" + TAIL
                + "PAGE START 0,x0\nTEXT LEFT,第3行\nTEXT LEFT,第4行\n", printed.replaceAll(",.*,", ","));
        assertTrue(printed.contains("\nTEXT LEFT,3,560,90,24,true,false,false,false,x1,x1,x90,第3行\n"));
        assertTrue(printed.contains("\nTEXT LEFT,6,560,180,40,true,false,false,false,x1,x1,x0,第6行\n"));
        // One callback only: OK with message "OK".
        assertEquals("[OK \"OK\"]", host.results.toString());
    }

    @Test
    public void contentThatIsNoArrayPrintsNothing() throws Exception {
        // Wake-up and GPL are written before the content is parsed; the error text comes from
        // org.json's JSONArray parsing.
        assertEquals("WAKEUP\nGPL 1000\n", print("00:11:22:33:44:55", "not a label"));
        assertEquals("[ERROR \"Value not of type java.lang.String cannot be converted to JSONArray\"]",
                host.results.toString());
    }

    @Test
    public void malformedAddressShowsOpenFailure() throws Exception {
        // "printer" is not a MAC address, so nothing reaches the socket; the toast and the error
        // carry the same text.
        assertEquals("", print("printer", "[]"));
        assertEquals("打印机Open失败", ShadowToast.getTextOfLatestToast());
        assertEquals("[ERROR \"打印机Open失败\"]", host.results.toString());
    }

    @Test
    public void linkDropClosesPrinter() throws Exception {
        print("00:11:22:33:44:55", "[]");
        // Reads the plugin's private printer field to see its open state.
        JQPrinter printer = ReflectionHelpers.getField(host.plugin("BluetoothPrinter"), "printer");
        assertTrue(printer.isOpen);
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, host.adapter.getRemoteDevice("00:11:22:33:44:55")));
        // Delivers the disconnect broadcast to the plugin's receiver.
        ShadowLooper.idleMainLooper();
        assertFalse(printer.isOpen);
        assertEquals("蓝牙连接已断开", ShadowToast.getTextOfLatestToast());
    }
}

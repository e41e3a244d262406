/*
 * Drives the BluetoothPrint plugin through host.execute with an action name and a JSON argument
 * string, then checks the replies gathered in host.results, each a status and a payload. Every
 * test starts with one paired device, GP, and host.nearby adds devices that a later
 * searchBluetooth or scanNewDevice can find. Order matters: a query made before any search errs,
 * and bondDevice's position indexes the last search's list.
 */
package yubo.cordova.plugin.bluetooth.print;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothDevice;

import com.elroto.jptpjapp.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search, list, bond, connect and scan through the Gprinter plugin. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSearchTest {
    /**
     * The reply listing both unbonded devices, BLE2 before BLE1, and leaving out the already
     * paired GP.
     */
    private static final String BOTH =
            "OK [{\"Address\":\"AA:00:00:00:00:02\",\"Name\":\"BLE2\"},{\"Address\":\"AA:00:00:00:00:01\",\"Name\":\"BLE1\"}]";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.pair("00:11:22:33:44:55=GP");
    }

    @Test
    public void searchRepliesWithUnbondedDevicesThenListsThem() throws Exception {
        // Before any search the unbonded list is empty, which gives the first, error reply.
        host.execute("BluetoothPrint", "getSearchUnBluetooth", "[]");
        host.nearby("AA:00:00:00:00:01=BLE1", "AA:00:00:00:00:02=BLE2", "00:11:22:33:44:55=GP");
        host.execute("BluetoothPrint", "searchBluetooth", "[]");
        host.execute("BluetoothPrint", "getSearchUnBluetooth", "[]");
        // searchBluetooth and the later getSearchUnBluetooth answer with the same list, so three
        // calls give three replies.
        assertEquals("[ERROR \"没有找到未绑定的设备列表！\", " + BOTH + ", " + BOTH + "]", host.results.toString());
    }

    @Test
    public void bondRepliesWithTheDevicesLeft() throws Exception {
        host.nearby("AA:00:00:00:00:01=BLE1", "AA:00:00:00:00:02=BLE2");
        host.execute("BluetoothPrint", "searchBluetooth", "[]");
        // Position 0 picks the first entry of the search list, BLE2 by BOTH's order; the second
        // reply then lists only BLE1.
        host.execute("BluetoothPrint", "bondDevice", "[{\"position\":0}]");
        assertEquals("OK [{\"Address\":\"AA:00:00:00:00:01\",\"Name\":\"BLE1\"}]", host.results.get(1));
        assertEquals(BluetoothDevice.BOND_BONDED, host.adapter.getRemoteDevice("AA:00:00:00:00:02").getBondState());
    }

    @Test
    public void connectRepliesOk() throws Exception {
        host.execute("BluetoothPrint", "connectDevice", "[\"AA:00:00:00:00:01\"]");
        // Connecting answers OK even for an address that was never paired or made nearby.
        assertEquals("[OK \"OK\"]", host.results.toString());
    }

    @Test
    public void scanRepliesWithFoundDeviceOrErrsWhenNone() throws Exception {
        // With nothing nearby the scan errs. Once BLE1 appears, the reply is a JSON string with
        // keys in the order Name then Address, unlike searchBluetooth's array, which gives Address
        // first.
        host.execute("BluetoothPrint", "scanNewDevice", "[]");
        host.nearby("AA:00:00:00:00:01=BLE1");
        host.execute("BluetoothPrint", "scanNewDevice", "[]");
        assertEquals("[ERROR \"没有扫描到新设备\", OK \"[{\\\"Name\\\":\\\"BLE1\\\",\\\"Address\\\":\\\"AA:00:00:00:00:01\\\"}]\"]",
                host.results.toString());
    }
}

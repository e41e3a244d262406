/*
 * Sends labels through the BluetoothPrint plugin's JBConnectAPrint, which goes through
 * GpPrintService to the printer as TSC commands; host.printed returns the text that reached it.
 * Content is a JSON array of label objects from Host.label, and a label with a null key is left
 * out. The first call comes before the service is bound and answers with an error. After that, the
 * same content is expected to print only once, and content that is not an array gives a JSON
 * error.
 */
package yubo.cordova.plugin.bluetooth.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elroto.jptpjapp.Host;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Labels go through GpPrintService to the printer as TSC commands; the call is answered. */
@RunWith(RobolectricTestRunner.class)
public class GprinterTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.pair("00:11:22:33:44:55=GP-2120TU");
    }

    /**
     * Wraps the address and content as the two-element JSON array the action takes.
     */
    private void print(String address, String content) throws Exception {
        host.execute("BluetoothPrint", "JBConnectAPrint", new JSONArray().put(address).put(content).toString());
    }

    @Test
    public void printsEachCompleteLabelAsTsc() throws Exception {
        JSONArray labels = new JSONArray().put(Host.label("0"))
                .put(Host.label("1").put("line6Top", (Object) null)) // missing a key: skipped
                .put(Host.label("1"));
        // The first call's address is not a Bluetooth address, and its content is an empty array.
        print("printer", "[]"); // the first call, before the service is bound; the port doesn't open
        print("00:11:22:33:44:55", labels.toString()); // prints once, though JBConnectAPrint ran twice
        // Two calls give three replies: the first call's error, then two OKs.
        assertEquals("[ERROR \"打印失败\", OK \"\", OK \"\"]", host.results.toString());
        assertTrue(ShadowToast.showedToast("打印机连接中..."));
        assertTrue(ShadowToast.showedToast("连接成功，开始打印"));
        // Splitting on the SOUND line that closes each label, with limit -1, keeps the trailing
        // empty piece, so two printed labels give three parts.
        String[] printed = host.printed().split("SOUND 2,100\r\n", -1);
        assertEquals(3, printed.length);
        for (String label : new String[] {printed[0], printed[1]}) {
            assertTrue(label.startsWith("SIZE 70 mm,50 mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 1,0\r\nREFERENCE 0,0\r\n"
                    + "DENSITY 12\r\nSET TEAR ON\r\nCLS\r\nTEXT 0,0,\"TSS24.BF2\",0,1,1,\"标题\"\r\n"));
            for (int i = 0; i <= 6; i++) {
                // Text line i sits at x=i, y=30*i; for i=3 that is TEXT 3,90 with text 第3行.
                assertTrue(label.contains("TEXT " + i + "," + 30 * i + ",\"TSS24.BF2\",0,1,1,\"第" + i + "行\"\r\n"));
            }
            assertTrue(label.endsWith("PRINT 1,1\r\n"));
        }
        assertFalse(printed[0].contains("QRCODE"));
        // Only the label printed second carries a QR code: at 300,20, error level L, cell width 6,
        // rotation 0, data A1.
        assertTrue(printed[1].contains("QRCODE 300,20,L,6,A,0,\"A1\"\r\n"));
    }

    @Test
    public void contentThatIsNoArrayErrs() throws Exception {
        print("00:11:22:33:44:55", "not a label");
        // The OK comes first, then the JSON parse error for content that is not an array, and
        // nothing is printed.
        assertEquals("[OK \"\", ERROR \"Value not of type java.lang.String cannot be converted to JSONArray\"]",
                host.results.toString());
        assertEquals("", host.printed());
    }
}

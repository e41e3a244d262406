package com.elroto.receiptprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrira.Manaer.PrintfManager;
import com.elroto.jptpjapp.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PrintfManager connects to the address and prints the text as a receipt. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPrintTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.pair("00:11:22:33:44:55=RPP02");
    }

    @Test
    public void printsReceiptInGbkUntilDisconnected() throws Exception {
        host.execute("ReceiptPrinter", "JBConnectAPrint", "[\"00:11:22:33:44:55\",\"小票 Receipt 1\"]");
        assertEquals("\u001b@小票 Receipt 1\u001bd\u0003", host.printed());
        PrintfManager manager = PrintfManager.getInstance(host.app);
        assertTrue(manager.isConnect());
        manager.disConnect("");
        assertFalse(manager.isConnect());
    }

    @Test
    public void malformedAddressPrintsNothing() throws Exception {
        host.execute("ReceiptPrinter", "JBConnectAPrint", "[\"printer\",\"小票\"]");
        assertEquals("", host.printed());
        assertFalse(PrintfManager.getInstance(host.app).isConnect());
    }
}

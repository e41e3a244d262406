/*
 * Stand-in for the JQ label printer SDK's JQPrinter: it stands for the printer's driver and the
 * printer. It opens a Bluetooth RFCOMM (serial port profile) socket to the printer, and every JPL
 * call writes one plain command line to it (the printer's own byte protocol isn't to be had).
 */
package com.jq.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.jq.printer.jpl.JPL;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

public class JQPrinter {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final Printer_define.PRINTER_MODEL model;
    private BluetoothSocket socket;
    public boolean isOpen = false;
    public JPL jpl = new JPL(this);

    public JQPrinter(Printer_define.PRINTER_MODEL model) {
        this.model = model;
    }

    public boolean open(String address) {
        try {
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                    .createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            isOpen = true;
        } catch (IOException | IllegalArgumentException e) {
            close();
        }
        return isOpen;
    }

    public void close() {
        isOpen = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    public boolean wakeUp() {
        return write("WAKEUP");
    }

    public boolean getJPLsupport() {
        return model.jplSupport;
    }

    /** Writes one command line, followed by the raw data, if any; false when the port is closed. */
    public boolean write(String line, byte... data) {
        if (!isOpen) {
            return false;
        }
        try {
            socket.getOutputStream().write((line + "\n").getBytes(Charset.forName("GBK")));
            socket.getOutputStream().write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

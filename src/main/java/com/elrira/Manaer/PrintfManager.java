/*
 * Keeps one process-wide Bluetooth serial link to a receipt printer, held by the instance
 * getInstance creates on its first call. defaultConnection opens an RFCOMM socket to the given
 * address and sends the init bytes, the content encoded as GBK, and the feed bytes. It leaves the
 * socket open afterwards. Any IOException or IllegalArgumentException goes to disConnect, which
 * closes whatever socket is held and clears it, so isConnect then reports false.
 */
package com.elrira.Manaer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The app's one receipt printer link: an RFCOMM (serial port profile) socket that stays open
 * from defaultConnection until disConnect.
 */
public class PrintfManager {
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord to reach the printer's
     * serial port service.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // ESC @: initialise the printer; ESC d 3: print and feed three lines.
    private static final byte[] INIT = {0x1b, 0x40};
    private static final byte[] FEED = {0x1b, 0x64, 3};
    private static PrintfManager instance;
    private final BluetoothAdapter adapter;
    private BluetoothSocket socket;

    private PrintfManager(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static synchronized PrintfManager getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used, and only to look up the adapter. Later
            // calls return the same instance whatever context they pass.
            instance = new PrintfManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isConnect() {
        // True only between a successful connect and a close.
        return socket != null && socket.isConnected();
    }

    public void disConnect(String reason) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            // Clearing the field makes isConnect false and turns a repeat call into a no-op.
            socket = null;
        }
    }

    // 根据地址连接打印机并打印小票
    public void defaultConnection(String address, String content) {
        try {
            // A malformed address makes getRemoteDevice throw IllegalArgumentException before this
            // assignment, so the catch closes the socket left from an earlier call.
            socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            OutputStream out = socket.getOutputStream();
            out.write(INIT);
            // GBK lets Chinese receipt text reach the printer as bytes; an unknown charset name
            // would surface as an IOException.
            out.write(content.getBytes("GBK"));
            out.write(FEED);
            out.flush();
        } catch (IOException | IllegalArgumentException e) {
            disConnect(e.getMessage());
        }
    }

    public interface ConnectSuccess {
    }
}

/*
 * Stand-in for the Gprinter SDK's print service: it stands for the vendor's print service and
 * the printer. Port type 4 is Bluetooth: an RFCOMM (serial port profile) socket to the address.
 * Connection states go out as the broadcast "action.connect.status": 2 connecting, 5 connected,
 * 0 failed.
 */
package com.gprinter.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;

import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;

import java.io.IOException;
import java.util.UUID;

public class GpPrintService extends Service {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket socket;

    private final GpService.Stub binder = new GpService.Stub() {
        @Override
        public int openPort(int printerId, int portType, String address, int port) {
            status(printerId, 2);
            try {
                socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                        .createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
            } catch (IOException | IllegalArgumentException e) {
                closePort(printerId);
                status(printerId, 0);
                return GpCom.ERROR_CODE.FAILED.ordinal();
            }
            status(printerId, 5);
            return GpCom.ERROR_CODE.SUCCESS.ordinal();
        }

        @Override
        public void closePort(int printerId) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                socket = null;
            }
        }

        @Override
        public int sendLabelCommand(int printerId, String b64) {
            if (socket == null) {
                return GpCom.ERROR_CODE.FAILED.ordinal();
            }
            try {
                socket.getOutputStream().write(Base64.decode(b64, Base64.DEFAULT));
                return GpCom.ERROR_CODE.SUCCESS.ordinal();
            } catch (IOException e) {
                return GpCom.ERROR_CODE.FAILED.ordinal();
            }
        }
    };

    private void status(int printerId, int status) {
        sendBroadcast(new Intent("action.connect.status")
                .putExtra("connect.status", status).putExtra("printer.id", printerId));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

/*
 * Cordova plugin that answers two JavaScript actions: one lists the paired Bluetooth devices as a
 * JSON string of Name and Address objects, the other stores print content and hands a device
 * address to PrintfManager to connect and print. Each execute call overwrites the stored callback
 * context, so results go to the most recent caller. The print content is read from args before the
 * connect step because defaultConnection receives it together with the address.
 */
package com.elroto.receiptprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.elrira.Manaer.PrintfManager;

import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothPrintPlugin extends CordovaPlugin {
    /**
     * Callback of the latest execute call; getBondDevice sends its result or error through it.
     */
    CallbackContext returncallbackContext;
    private String jbPrintContent = null;
    private PrintfManager printfManager;
    private BluetoothDevice pDevice = null;
    private BluetoothAdapter mBluetoothAdapter;

    private PrintfManager.ConnectSuccess connectSuccess;


    public void setConnectSuccess(PrintfManager.ConnectSuccess connectSuccess) {
        this.connectSuccess = connectSuccess;
    }


    //SDK版本号
    private final String SDK_VERSION = "3.0";

    /**
     * Returns true for every action, including unknown ones, so Cordova never reports an invalid
     * action. For JBConnectAPrint args[0] is the device address and args[1] the print content; a
     * missing index makes JSONArray.get throw, which is only printed, and nothing is sent back.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        returncallbackContext = callbackContext;
        if ("getJBPariedBluetooth".equals(action)) {
            this.getBondDevice();
        }
        if ("JBConnectAPrint".equals(action)) {
            try {
                jbPrintContent = args.get(1).toString();
                this.connectOrDisConnectToDevice(args.get(0).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;

    }

    private String deviceNo = "";
    private String charsetName = "";

    // 获取绑定的蓝牙
    private void getBondDevice() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        JSONArray arr = new JSONArray();
        // 获取所有与本机绑定的设备，对这些设备进行操作
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // An empty paired set reports an error message instead of an empty array.
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("Name", device.getName());
                    obj.put("Address", device.getAddress());
                    arr.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            returncallbackContext.success(arr.toString());
        } else {
            returncallbackContext.error("没有已配对的设备");
        }

    }

    //连接打印
    void connectOrDisConnectToDevice(String addr) {
        deviceNo = addr;
        printfManager = PrintfManager.getInstance(cordova.getActivity());
        // An existing connection is closed before the new address is used.
        if (printfManager.isConnect()) {
            printfManager.disConnect("");
        }
        Runnable connectTask = new Runnable() {
            @Override
            public void run() {
                //根据地址直接连接
                printfManager.defaultConnection(deviceNo, jbPrintContent);
            }
        };
        // run() is called directly, so the connection runs synchronously on the calling thread,
        // not on a new thread.
        connectTask.run();
    }


}

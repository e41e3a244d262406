/*
 * Exposes two Cordova actions to a web page: one returns the paired Bluetooth devices as a JSON
 * string, the other connects to a JQ label printer by address and prints labels described by a
 * JSON array. execute keeps the callback context in a field, and getBondDevice,
 * connectOrDisConnectToDevice and print all report success or error through it. For printing,
 * execute first saves the label JSON, then connectOrDisConnectToDevice closes and reopens the
 * printer, wakes it and calls print. print parses the saved JSON and lays out one page per array
 * element through the printer's jpl object. A broadcast receiver, registered on the first print
 * request, closes the printer when its own Bluetooth link drops.
 */
package com.elroto.bluetoothprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.jq.printer.JQPrinter;
import com.jq.printer.Printer_define;
import com.jq.printer.jpl.Barcode;
import com.jq.printer.jpl.Image;
import com.jq.printer.jpl.JPL;
import com.jq.printer.jpl.Page;
import com.jq.printer.jpl.Text;

import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothPrintPlugin extends CordovaPlugin {
    /**
     * Created with the plugin and never reassigned in this class, so the null checks on it are
     * always true and the same object is closed and reopened for every print request.
     */
    private JQPrinter printer = new JQPrinter(Printer_define.PRINTER_MODEL.JLP351);
    /**
     * Overwritten at the start of every execute call, so each result goes to the context of the
     * most recent call.
     */
    CallbackContext  returncallbackContext;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Label JSON from the last JBConnectAPrint; print reads it from here rather than from a
     * parameter.
     */
    private String jbPrintContent  = null;
    /**
     * Address of the last successful open, null before that; the disconnect receiver compares
     * against it.
     */
    private String printerAddress;
    /**
     * Prevents registering mReceiver twice and tells onDestroy whether there is anything to
     * unregister.
     */
    private boolean statusReceiverRegistered = false;

    /**
     * Both action checks run in turn with no early return. Any action name returns true, and an
     * unrecognized one gets neither success nor error. For JBConnectAPrint, args[0] is the printer
     * address and args[1] the label JSON as a string.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        returncallbackContext = callbackContext;
        if ("getJBPariedBluetooth".equals(action)) {
            getBondDevice();

        }
        if ("JBConnectAPrint".equals(action)){
            // Registered before connecting, so a disconnect during printing already reaches the
            // receiver.
            registerStatusBrocast();
            try {
                // Stored before connecting because connectOrDisConnectToDevice calls print
                // directly and print reads jbPrintContent. With fewer than two arguments, get(1)
                // throws before anything is stored or connected, and the catch below sends no
                // result.
                jbPrintContent  = args.get(1).toString();
                connectOrDisConnectToDevice(args.get(0).toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

       return true;
    }

    /**
     * Lists bonded devices as a JSON array string, so one paired device gives a one-element array
     * of Name and Address. With no paired devices it sends an error instead of an empty array. A
     * device whose entry fails to build is left out, and the rest are still sent.
     */
    private void getBondDevice() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        JSONArray arr = new JSONArray();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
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
        }else {
            returncallbackContext.error("没有已配对的设备");
        }
    }

    /**
     * Each call closes the current port first, so every print request starts from a fresh open of
     * the requested address. A failed open shows a toast and ends with an error before any
     * wake-up.
     */
    void connectOrDisConnectToDevice(String device){
        if (printer != null) {
            printer.close();
        }
        boolean ret = printer.open(device);
        if (!ret) {
            Toast.makeText(cordova.getActivity(), "打印机Open失败", Toast.LENGTH_SHORT).show();
            returncallbackContext.error("打印机Open失败");
            return;
        }
        // Set only after open succeeds, so the receiver never matches an address that failed to
        // open.
        printerAddress = device;
        // Printing runs only if wakeUp succeeds and the port is still open; otherwise the call
        // ends with an error.
        ret = printer.wakeUp();
        if (ret && printer.isOpen) {
            print();
        } else {
            returncallbackContext.error("打印机唤醒失败");
        }

    }
    /**
     * Reached only after a successful open and wakeUp. The JPL support check follows
     * intoGPL(1000). If the printer reports no JPL support, nothing is parsed or printed and the
     * call ends with an error.
     */
    private void print() {
        printer.jpl.intoGPL(1000);
        if ( !printer.getJPLsupport( ) ) {
            Toast.makeText(cordova.getActivity(), "不支持JPL，请设置正确的打印机型号！", Toast.LENGTH_SHORT).show();
            returncallbackContext.error("不支持JPL，请设置正确的打印机型号！");
            return;
        }

        JSONArray myJsonArray = null;
        try {
            myJsonArray = new JSONArray(jbPrintContent);
        } catch (JSONException e) {
            e.printStackTrace();
            returncallbackContext.error(e.getMessage());
        }
        // Content that does not parse as a JSON array prints nothing and ends with an error.
        if (myJsonArray == null) {
            return;
        }

        // Each array element is one label. A JSONException or ClassCastException inside an element
        // skips the rest of that label only, and the loop moves on to the next element.
        for (int i = 0 ; i < myJsonArray.length() ; i ++){

            try {
                JSONObject myjObject = myJsonArray.getJSONObject(i);

                // These fields must be present JSON strings. A missing key throws JSONException,
                // a number or null ClassCastException; either skips the label.
                String isNeedQrcode = (String) myjObject.get("isNeedQrcode");
                String line0Title = (String) myjObject.get("line0Title");
                String line1Title = (String) myjObject.get("line1Title");
                String line2Title = (String) myjObject.get("line2Title");
                String line3Title = (String) myjObject.get("line3Title");
                String line4Title = "";
                int line4Left= 0;
                int line4Top= 0;
                try {
                    line4Left = myjObject.getInt("line4Left");
                    line4Top = myjObject.getInt("line4Top");
                    line4Title = (String) myjObject.get("line4Title");
                }catch (Exception e){}
                String line5Title = "";
                int line5Left = 0;
                int line5Top = 0;
                try {
                    line5Left = myjObject.getInt("line5Left");
                    line5Top = myjObject.getInt("line5Top");
                    line5Title = (String) myjObject.get("line5Title");
                }catch (Exception e){}
                String line6Title = "";
                int line6Left =0;
                int line6Top =0;
                try {
                    line6Left = myjObject.getInt("line6Left");
                    line6Top = myjObject.getInt("line6Top");
                    line6Title = (String) myjObject.get("line6Title");
                }catch (Exception e){}
                String line7Title = "";
                int line7Left =0;
                int line7Top =0;
                try {
                    line7Left = myjObject.getInt("line7Left");
                    line7Top = myjObject.getInt("line7Top");
                    line7Title = (String) myjObject.get("line7Title");
                }catch (Exception e){}
                String line8Title = "";
                int line8Left =0;
                int line8Top =0;
                try {
                    line8Left = myjObject.getInt("line8Left");
                    line8Top = myjObject.getInt("line8Top");
                    line8Title = (String) myjObject.get("line8Title");
                }catch (Exception e){}
                String line9Title = "";
                int line9Left =0;
                int line9Top =0;
                try {
                    line9Left = myjObject.getInt("line9Left");
                    line9Top = myjObject.getInt("line9Top");
                    line9Title = (String) myjObject.get("line9Title");
                }catch (Exception e){}
                String line10Title = "";
                int line10Left =0;
                int line10Top =0;
                try {
                    line10Left = myjObject.getInt("line10Left");
                    line10Top = myjObject.getInt("line10Top");
                    line10Title = (String) myjObject.get("line10Title");
                }catch (Exception e){}
                String line11Title = "";
                int line11Left =0;
                int line11Top =0;
                try {
                    line11Left = myjObject.getInt("line11Left");
                    line11Top = myjObject.getInt("line11Top");
                    line11Title = (String) myjObject.get("line11Title");
                }catch (Exception e){}
                String line12Title = "";
                int line12Left =0;
                int line12Top =0;
                try {
                    line12Left = myjObject.getInt("line12Left");
                    line12Top = myjObject.getInt("line12Top");
                    line12Title = (String) myjObject.get("line12Title");
                }catch (Exception e){}
                // isNull is true for a missing key or a JSON null, and either gives height 24.
                // Otherwise getInt must parse the value or the label is skipped; printHeight 30
                // uses 30.
                int printHeight = myjObject.isNull("printHeight") ? 24 :  myjObject.getInt("printHeight");
                // These values are required: getInt throws JSONException for a missing or
                // non-numeric value, and the cast throws ClassCastException for a non-string
                // qrcode. Either one skips the label.
                int titleLeft = myjObject.getInt("titleLeft");
                int titleTop = myjObject.getInt("titleTop");
                int line0Left = myjObject.getInt("line0Left");
                int line0Top = myjObject.getInt("line0Top");
                int line1Left = myjObject.getInt("line1Left");
                int line1Top = myjObject.getInt("line1Top");
                int line2Left =myjObject.getInt("line2Left");
                int line2Top = myjObject.getInt("line2Top");
                int line3Left = myjObject.getInt("line3Left");
                int line3Top = myjObject.getInt("line3Top");
                int qrcodeLeft = myjObject.getInt("qrcodeLeft");
                int qrcodeTop = myjObject.getInt("qrcodeTop");
                int qrcodeSize = myjObject.getInt("qrcodeSize");
                String qrcode = (String) myjObject.get("qrcode");

                // The page size falls back to 560 by 400 when paperLong or paperWitdh is missing
                // or not a number.
                int paperLong = 560;
                int paperWitdh =400;
                try {
                    paperLong = myjObject.getInt("paperLong");
                }catch (Exception e){}
                try {
                    paperWitdh = myjObject.getInt("paperWitdh");
                }catch (Exception e){}
                try {
                    myjObject.getInt("barUit");
                }catch (Exception e){}

                // Every label uses the printer's single jpl object, so each page is started,
                // filled and ended before the next element is read.
                JPL jpl = printer.jpl;
                // Once the page has started, an exception later in this label skips page.end and
                // print for it.
                jpl.page.start(0, 0, paperLong, paperWitdh, Page.PAGE_ROTATE.x0);
                if (isNeedQrcode.equals("1")) {
                    jpl.barcode.code128(Printer_define.ALIGN.CENTER, qrcodeLeft, paperLong, qrcodeTop, 90, Barcode.BAR_UNIT.x2, Barcode.BAR_ROTATE.ANGLE_0, qrcode);
                    jpl.text.drawOut(Printer_define.ALIGN.LEFT, line3Left, paperLong, line3Top, line3Title, printHeight, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0);
                    jpl.text.drawOut(Printer_define.ALIGN.LEFT, line4Left, paperLong, line4Top, line4Title, printHeight, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0);
                    jpl.text.drawOut(Printer_define.ALIGN.LEFT, line5Left, paperLong, line5Top, line5Title, printHeight, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0);

                }else if (isNeedQrcode.equals("2")){
                    // base64Str is required in modes 2 and 3; getString throws JSONException when
                    // it is missing, which skips the label.
                    String base64Str = myjObject.getString("base64Str");
                    jpl.image.drawOut(qrcodeLeft,qrcodeTop,base64Str, Image.IMAGE_ROTATE.x0);

                    jpl.text.drawOut(Printer_define.ALIGN.LEFT, line3Left, paperLong, line3Top, line3Title, printHeight, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x90);
                    jpl.text.drawOut(Printer_define.ALIGN.LEFT, line4Left, paperLong, line4Top, line4Title, printHeight, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x90);
                    jpl.text.drawOut(Printer_define.ALIGN.LEFT, line5Left, paperLong, line5Top, line5Title, printHeight, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x90);

                }else if (isNeedQrcode.equals("3")){
                    jpl.text.drawOut(Printer_define.ALIGN.LEFT, line3Left, paperLong, line3Top, line3Title, printHeight, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0);
                    jpl.text.drawOut(Printer_define.ALIGN.LEFT, line4Left, paperLong, line4Top, line4Title, printHeight, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0);

                    int mHeight;
                    if (!line5Title.equals("")){
                        mHeight = myjObject.getInt("line5Height");
                        jpl.text.drawOut(Printer_define.ALIGN.LEFT, line5Left, paperLong, line5Top, line5Title, mHeight, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0);
                    }
                    if (!line6Title.equals("")){
                        mHeight = myjObject.getInt("line6Height");
                        jpl.text.drawOut(Printer_define.ALIGN.LEFT, line6Left, paperLong, line6Top, line6Title, mHeight, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0);
                    }
                    if (!line7Title.equals("")){
                        mHeight = myjObject.getInt("line7Height");
                        jpl.text.drawOut(Printer_define.ALIGN.LEFT, line7Left, paperLong, line7Top, line7Title, mHeight, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0);
                    }
                    if (!line8Title.equals("")){
                        mHeight = myjObject.getInt("line8Height");
                        jpl.text.drawOut(Printer_define.ALIGN.LEFT, line8Left, paperLong, line8Top, line8Title, mHeight, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0);
                    }
                    if (!line9Title.equals("")){
                        mHeight = myjObject.getInt("line9Height");
                        jpl.text.drawOut(Printer_define.ALIGN.LEFT, line9Left, paperLong, line9Top, line9Title, mHeight, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0);
                    }
                    if (!line10Title.equals("")){
                        mHeight = myjObject.getInt("line10Height");
                        jpl.text.drawOut(Printer_define.ALIGN.LEFT, line10Left, paperLong, line10Top, line10Title, mHeight, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0);
                    }
                    if (!line11Title.equals("")){
                        mHeight = myjObject.getInt("line11Height");
                        jpl.text.drawOut(Printer_define.ALIGN.LEFT, line11Left, paperLong, line11Top, line11Title, mHeight, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0);
                    }
                    if (!line12Title.equals("")){
                        mHeight = myjObject.getInt("line12Height");
                        jpl.text.drawOut(Printer_define.ALIGN.LEFT, line12Left, paperLong, line12Top, line12Title, mHeight, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0);
                    }
                    // In this mode the image is drawn after all of the text lines, on the same
                    // page.
                    String base64Str = myjObject.getString("base64Str");
                    jpl.image.drawOut(qrcodeLeft,qrcodeTop,base64Str, Image.IMAGE_ROTATE.x0);
                }
                jpl.text.drawOut(Printer_define.ALIGN.CENTER, line0Left, paperLong, line0Top, line0Title, printHeight, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0);
                jpl.text.drawOut(Printer_define.ALIGN.LEFT, line1Left, paperLong, line1Top, line1Title, printHeight, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0);
                jpl.text.drawOut(Printer_define.ALIGN.LEFT, line2Left, paperLong, line2Top, line2Title, printHeight, true, false, false, false, Text.TEXT_ENLARGE.x1, Text.TEXT_ENLARGE.x1, JPL.ROTATE.x0);

                // Each label is ended, printed and advanced to the next label start before the
                // loop reads the next element.
                jpl.page.end();
                jpl.page.print();
                jpl.feedNextLabelBegin();
            } catch (JSONException | ClassCastException e) {
                e.printStackTrace();
            }
        }
        // Sent once after the loop even when some or all labels were skipped. An empty array
        // prints nothing and still succeeds.
        returncallbackContext.success();
    }


    /**
     * Called on every JBConnectAPrint, but it registers the receiver only once.
     */
    private void registerStatusBrocast() {
        if (statusReceiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        //监听蓝牙断开状态
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered on the activity by the first JBConnectAPrint, until the plugin is destroyed.
        cordova.getActivity().registerReceiver(mReceiver, filter);
        statusReceiverRegistered = true;

    }

    /**
     * Unregisters only when registration happened, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that was never registered.
     */
    @Override
    public void onDestroy() {
        if (statusReceiverRegistered) {
            cordova.getActivity().unregisterReceiver(mReceiver);
        }
    }

    /**
     * Once registered, it receives every ACL disconnect the activity is told about.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Any ACL disconnect triggers this, not only the printer's. The printer is closed
                // only if its own link dropped and it is still open, but the toast shows every time.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // printerAddress is null until an open succeeds, so before then the equals check
                // is false and nothing is closed.
                if ( printer != null && printer.isOpen && device.getAddress().equals(printerAddress) ) {
                    printer.close();
                }
                Toast.makeText(context, "蓝牙连接已断开", Toast.LENGTH_LONG).show();
            }
        }
    };
    
}

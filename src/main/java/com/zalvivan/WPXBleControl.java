/*
 * Wraps the Android Bluetooth adapter and one GATT client connection behind the IBluetoothMethod
 * calls: switching Bluetooth on and off, LE scanning, listing bonded devices, connecting and
 * disconnecting. The methods read and write app, adapter, gatt and the connection flag on the
 * shared instance from Bean.getInstance(), not on this. init must therefore run before the other
 * methods do anything. Until then, the adapter-based methods log a not-initialized message and
 * return false, null or -1, or do nothing. The GATT callback and disconnectDevice keep the
 * connection flag current.
 */
package com.zalvivan;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.zalvivan.util.WPXUtils;

import java.util.Set;

public class WPXBleControl implements IBluetoothMethod {
	public static final String TAG = WPXBleControl.class.getSimpleName();
	private boolean isConnection = false;
	private Application app;
	private BluetoothAdapter adapter;
	private BluetoothGatt gatt;

	/**
	 * Sets the shared flag on every connection state change. It is true only for STATE_CONNECTED,
	 * so disconnecting and any other state read as not connected.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			Bean.getInstance().isConnection = newState == BluetoothProfile.STATE_CONNECTED;
		}
	};

    /**
     * @Title: init
     * @Description: 初始化方法，开启蓝牙设备前调用此方法进行初始化
     * @param app
     * @return void
     */
    public void init(Application app){
        // Stored on the shared instance, so later calls on any instance see this app and adapter.
        Bean.getInstance().app = app;
        BluetoothManager bluetoothManager =
                (BluetoothManager)app.getSystemService(Context.BLUETOOTH_SERVICE);
        Bean.getInstance().adapter = bluetoothManager.getAdapter();
    }
	
	 /**
     * @Title: openBluetooth
     * @Description: 开启蓝牙
     * @param 无
     * @return void 无
     * @throws
     */
    public void openBluetooth(){
    	WPXUtils.log(TAG, "openBluetooth");
    	
        if(null != Bean.getInstance().adapter ){
        	Bean.getInstance().adapter.enable();
        }else{
        	WPXUtils.log(TAG, "未初始化！");
        }
    }

    /**
     * @Title: closeBluetooth
     * @Description: 关闭蓝牙设备
     * @param 无
     * @return void 无
     * @throws
     */
    public void closeBluetooth(){
    	WPXUtils.log(TAG, "closeBluetooth");
    	
        if(null != Bean.getInstance().adapter ){
        	Bean.getInstance().adapter.disable();
        }else {
        	WPXUtils.log(TAG, "未初始化！");
        }
    }

    /**
     * @Title: isBluetoothEnabled
     * @Description: 判断蓝牙是否打开
     * @param 无
     * @return boolean 返回true 表示蓝牙已经开启，返回false表示未开启
     * @throws
     */
    public boolean isBluetoothEnabled(){
    	WPXUtils.log(TAG, "isBluetoothEnabled");
    	
        boolean flag = false;
        if (null != Bean.getInstance().adapter ){
            flag = Bean.getInstance().adapter.isEnabled();
        }else{
        	WPXUtils.log(TAG, "未初始化！");
        }
        return flag;
    }

    /**
     * @Title: startSearchBleDevices
     * @Description: 搜索BLE 蓝牙设备
     * @param scb
     * @param l
     * @return void 无
     * @throws
     */
    public void startSearchBleDevices(
            WPXMain.SearchCallBack scb, BluetoothAdapter.LeScanCallback l){
        
        WPXUtils.log(TAG, "startSearchBleDevices");
        
        if(null != Bean.getInstance().adapter ){
            if(null != scb){
                // The search callback is told before the scan starts; stopSearchBleDevices
                // reverses the order, stopping the scan before notifying.
                scb.startSearch();
            }
            // Scan results arrive on l, and the same l must be passed to stopSearchBleDevices to
            // stop this scan.
            Bean.getInstance().adapter.startLeScan(l);
        }else{
        	WPXUtils.log(TAG, "未初始化！");
        }
    }

    /**
     * @Title: stopSearchBleDevices
     * @Description: 停止搜索BLE 设备
     * @param scb
     * @param l
     * @return void 无
     * @throws
     */
    public void stopSearchBleDevices(
            WPXMain.SearchCallBack scb, BluetoothAdapter.LeScanCallback l){
    	
    	WPXUtils.log(TAG, "stopSearchBleDevices");
    	
        if(null != Bean.getInstance().adapter ){
        	Bean.getInstance().adapter.stopLeScan(l);
            if(null != scb){
                scb.stopSearch();
            }
        }else{
        	WPXUtils.log(TAG, "未初始化！");
        }
    }

    /**
     * @Title: getBondedDevices
     * @Description: 返回已经配对的蓝牙设备列表
     * @param 无
     * @return Set<BluetoothDevice> 已配对的设备列表
     * @throws
     */
    public Set<BluetoothDevice> getBondedDevices(){
    	WPXUtils.log(TAG, "getBondedDevices");

        Set<BluetoothDevice> set = null;
        if(null != Bean.getInstance().adapter ){
            set = Bean.getInstance().adapter.getBondedDevices();
        }else{
			WPXUtils.log(TAG, "未初始化！");
        }
        return set;
    }

    /**
     * @Title: connectDevice
     * @Description: 连接指定的蓝牙设备
     * @param device
     * @return boolean
     * @throws
     */
    public boolean connectDevice(BluetoothDevice device){
    	WPXUtils.log(TAG, "connectDevice");
    	
        boolean flag=false;
        if(null != Bean.getInstance().app && null != device){
        	// The GATT link connects in the background; isConnected turns true once it is up.
        	Bean.getInstance().gatt = device.connectGatt(Bean.getInstance().app, false, gattCallback);
        	// autoConnect false asks for a direct connection. A non-null gatt only means that a
        	// client object was created.
        	flag = null != Bean.getInstance().gatt;
        }else{
        	WPXUtils.log(TAG, "未初始化！");
        }
        return flag;
    }

    /**
     * @Title: connectDevice
     * @Description: 连接指定address的蓝牙设备
     * @param address
     * @return boolean
     * @throws
     */
    public boolean connectDevice(String address){
    	WPXUtils.log(TAG, "connectDevice");
    	
        // Without init, getDeviceByAddress returns null, so the device overload logs and returns
        // false.
        return connectDevice(getDeviceByAddress(address));
    }

	/**
	 * Reads this instance's flag, which the GATT callback and disconnectDevice set on
	 * Bean.getInstance().
	 */
	@Override
	public boolean isConnected() {
		return isConnection;
	}

	@Override
	public void disconnectDevice() {
		WPXUtils.log(TAG, "disconnectDevice");

		// disconnect comes before close, and gatt is then set to null, so a repeated call skips
		// this block and only clears the flag.
		if(null != Bean.getInstance().gatt ){
			Bean.getInstance().gatt.disconnect();
			Bean.getInstance().gatt.close();
			Bean.getInstance().gatt = null;
		}
		Bean.getInstance().isConnection = false;
	}


	@Override
	public int getAdapterState() {
		WPXUtils.log(TAG, "getAdapterState");
		
		// -1 marks a missing adapter; otherwise the value is one of BluetoothAdapter's state
		// constants, such as STATE_ON.
		int status = -1;
		
		if(null != Bean.getInstance().adapter ){
			status = Bean.getInstance().adapter.getState();
		}else{
			WPXUtils.log(TAG, "未初始化！");
		}
		
		return status;
	}

	@Override
	public BluetoothDevice getDeviceByAddress(String address) {
		WPXUtils.log(TAG, "getDeviceByAddress");
		
		BluetoothDevice device = null;
		
		if(null != Bean.getInstance().adapter ){
			// getRemoteDevice throws IllegalArgumentException for a malformed address instead of
			// returning null.
			device = Bean.getInstance().adapter.getRemoteDevice(address);
		}else{
			WPXUtils.log(TAG, "未初始化！");
		}
		
		return device;
	}

    /**
     * Holds one eagerly created instance that carries all the shared state; getInstance is
     * synchronized but only returns that ready object.
     */
    public static final class Bean{
        private static WPXBleControl wblec = new WPXBleControl();
        public static synchronized WPXBleControl getInstance(){
            return wblec;
        }
    }
}

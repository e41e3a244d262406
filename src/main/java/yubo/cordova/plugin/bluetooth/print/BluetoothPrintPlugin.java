/*
 * Cordova plugin that lets JavaScript list, discover, pair and connect Bluetooth devices and print
 * labels through the bound GpService. Every execute call first initialises the WPX library,
 * registers this object for search callbacks, binds the print service once and stores the callback
 * context that all later asynchronous results go to. Device lists come from WPXMain or
 * BluetoothAdapter, are kept in bondDevices and unBondDevices, and go out as JSON arrays of
 * Address and Name. Printing runs in stages: JBConnectAPrint saves the content, registers a status
 * receiver and opens a port, parking the address until the service connects if needed; the status
 * broadcast for a valid printer then builds and sends one label per JSON entry. Discovery uses a
 * separate receiver that sends the growing list of unpaired devices and unregisters itself when
 * discovery finishes.
 */
package yubo.cordova.plugin.bluetooth.print;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.gprinter.aidl.GpService;
import com.gprinter.command.EscCommand;
import com.gprinter.command.GpCom;
import com.gprinter.command.GpUtils;
import com.gprinter.command.LabelCommand;
import com.gprinter.service.GpPrintService;
import com.zalvivan.WPXMain;
import com.zalvivan.util.WPXUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WPXMain.SearchCallBack; of its four callbacks only stopSearch does anything.
 */
public class BluetoothPrintPlugin extends CordovaPlugin implements
		WPXMain.SearchCallBack {
	/**
	 * Bound to the main looper, so the bond polling in bondDevices and the delayed connect in
	 * connectDevice run on the UI thread.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Read by every asynchronous path; a new execute call replaces it, so a late result from an
	 * earlier call goes to the newer caller.
	 */
	CallbackContext returncallbackContext;
	ArrayList<BluetoothDevice> bondDevices = new ArrayList<BluetoothDevice>();
	/**
	 * The position that bondDevices reads from args indexes this list, so it must have been filled
	 * by getSearchUnBluetooth or a finished search before bonding.
	 */
	ArrayList<BluetoothDevice> unBondDevices = new ArrayList<BluetoothDevice>();

	/**
	 * Returns true for every action so Cordova never reports an unknown one; the branches are
	 * separate ifs, but the action strings differ, so at most one runs. For connectDevice a
	 * missing args[0] becomes an empty address through optString.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		// WPXMain.init and the callback registration are repeated on every call, whatever the
		// action.
		Application app = this.cordova.getActivity().getApplication();
		// 初始化WPX库
		WPXMain.init(app, false);
		WPXMain.addSerachDeviceCallBack(this);
		returncallbackContext = callbackContext;
		// Binding before any branch gives the service time to connect; if it has not by the time
		// JBConnectAPrint needs it, the address waits in pendingAddress.
		this.connection();
		if ("getSearchUnBluetooth".equals(action)) {
			this.resetUnBondDevice();
		}
		if ("searchBluetooth".equals(action)) {
			this.searchDevices();
		}
		if ("bondDevice".equals(action)) {
			this.bondDevices(args);
		}
		if ("connectDevice".equals(action)) {
			this.connectDevice(args.optString(0));
		}
		if ("getJBPariedBluetooth".equals(action)) {
			this.getBondDevice();
		}
		if ("scanNewDevice".equals(action)) {
			// The receiver is registered before discovery starts so that no ACTION_FOUND broadcast
			// is missed.
			this.registerDiscorveryBrocast();
			this.discoveryDevice();
		}
		if ("JBConnectAPrint".equals(action)) {
			// Registered before the port is opened so the connect-status broadcasts that trigger
			// printing are received.
			this.registerStatusBrocast();
			try {
				jbPrintContent = args.get(1).toString();
				this.connectOrDisConnectToDevice(args.get(0).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return true;

	}

	/**
	 * Asks WPXUtils to pair the unbonded device at args[0].position, then polls its bond state
	 * every second and, once bonded, removes it and sends the remaining unbonded list. If position
	 * cannot be read it stays 0, so the first device is used; an empty list makes get throw
	 * IndexOutOfBoundsException.
	 */
	private void bondDevices(JSONArray args) {
		int position = 0;
		try {
			position = Integer.parseInt(args.getJSONObject(0).get("position")
					.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		BluetoothDevice device = unBondDevices.get(position);
		// 请求绑定信息
		WPXUtils.bondDevice(device);
		// A copy is needed because position is reassigned, and the anonymous Runnable can capture
		// only effectively final locals.
		int finalPosition = position;
		// 采用handle检测方法，获取最新绑定信息
		handler.postDelayed(new Runnable() {

			// The same Runnable instance is reposted, so this field counts its runs.
			private int count = 0;

			@Override
			public void run() {
				// 轮询，防止无限制循环
				if (count++ >= 5) {
					handler.removeCallbacks(this);
				} else {
					if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
						// finalPosition refers to the list as it was when bonding began; it still
						// matches only if the list was not reloaded meanwhile.
						unBondDevices.remove(finalPosition);
						returncallbackContext.success(set2json(unBondDevices));
						return;
					}
					handler.postDelayed(this, 1000);
				}
			}
		}, 1000);
	}

	private void resetBondDevice() {
		// 获取已绑定的device
		Set<BluetoothDevice> set = WPXMain.getBondedDevices();
		loadBondDevices(set);

	}

	private void resetUnBondDevice() {
		// 获取未绑定的device
		HashMap<String, BluetoothDevice> map = WPXMain.getSearchUnBondDevices();
		loadUnbondDevices(map.values());
	}

	/**
	 * This call sends no result itself; when a search ends, stopSearch reloads and reports the
	 * unbonded list. With Bluetooth off it only calls openBluetooth, and no search starts.
	 */
	private void searchDevices() {
		// 检测蓝牙是否打开
		if (WPXMain.isBluetoothEnabled()) {
			// 查询设备 每次只能一次查询
			WPXMain.startSearchDevices();
		} else {
			// 打开蓝牙
			WPXMain.openBluetooth();
		}
	}

	@Override
	public void startSearch() {
	}

	@Override
	public void searching(BluetoothDevice bluetoothDevice) {
	}

	/**
	 * Reports the devices found by the finished search through the latest callback context.
	 */
	@Override
	public void stopSearch() {
		resetUnBondDevice();

	}

	@Override
	public void onStateChange() {
	}

	/**
	 * Replaces the list contents; an empty collection reports an error instead of an empty array,
	 * and a non-empty one is sent as the array's string form.
	 */
	private void loadBondDevices(Collection<BluetoothDevice> devices) {
		bondDevices.clear();
		bondDevices.addAll(devices);
		if (bondDevices.size() > 0) {
			returncallbackContext.success(set2json(bondDevices).toString());
		} else {
			returncallbackContext.error("没有找到绑定的设备列表！");
		}
	}

	/**
	 * Unlike loadBondDevices, this passes the JSONArray itself, which Cordova delivers as an array
	 * rather than a string.
	 */
	private void loadUnbondDevices(Collection<BluetoothDevice> devices) {
		unBondDevices.clear();
		unBondDevices.addAll(devices);
		if (unBondDevices.size() > 0) {
			returncallbackContext.success(set2json(unBondDevices));
		} else {
			returncallbackContext.error("没有找到未绑定的设备列表！");
		}
	}

	/**
	 * Connects after a 500 ms delay on the main thread and reports success, or an error with an
	 * empty message.
	 */
	private void connectDevice(String address) {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				boolean isConntected = WPXMain.connectDevice(address);
				if (isConntected) {
					returncallbackContext.success();
				} else {
					returncallbackContext.error("");
				}
				handler.removeCallbacks(this);
			}
		}, 500);

	}

	/**
	 * Builds one Address and Name object per device in list order; a JSONException skips only that
	 * device.
	 */
	public static JSONArray set2json(ArrayList<BluetoothDevice> devices) {
		JSONArray arr = new JSONArray();
		for (int i = 0; i < devices.size(); i++) {
			try {
				JSONObject obj = new JSONObject();
				obj.put("Address", devices.get(i).getAddress().toString());
				obj.put("Name", devices.get(i).getName().toString());
				arr.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return arr;

	}

	private BluetoothAdapter mBluetoothAdapter;

	// 获取绑定的蓝牙
	private void getBondDevice() {
		// Reads paired devices straight from the default adapter rather than WPXMain and sends the
		// JSON array's string form; an empty set gives an error.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		JSONArray arr = new JSONArray();
		// 获取所有与本机绑定的设备，对这些设备进行操作
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
				.getBondedDevices();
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

	// 获取未绑定的蓝牙
	private void discoveryDevice() {
		// startDiscovery returns at once; found devices arrive through mFindBlueToothReceiver,
		// which scanNewDevice registers first.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mBluetoothAdapter.startDiscovery();
	}

	/**
	 * Collects the unpaired devices found during one discovery and sends the whole accumulated
	 * array after each find.
	 */
	private final BroadcastReceiver mFindBlueToothReceiver = new BroadcastReceiver() {
		// Devices found since the discovery started.
		private JSONArray arr = new JSONArray();

		public void onReceive(Context context, Intent intent) {
			{
				String action = intent.getAction();
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Paired devices are skipped; only unpaired ones are collected.
					if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
						JSONObject obj = new JSONObject();
						try {
							obj.put("Name", device.getName());
							obj.put("Address", device.getAddress());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						arr.put(obj);
						returncallbackContext.success(arr.toString());
					}
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
						.equals(action)) {
					// An error is sent only when nothing was found; otherwise results already went
					// out in the ACTION_FOUND branch.
					if (arr.length() == 0) {
						returncallbackContext.error("没有扫描到新设备");
					}
					// The receiver object is kept across scans, so its list is reset for the next
					// discovery.
					arr = new JSONArray();
					// Because the receiver unregisters here, each scanNewDevice must register it
					// again.
					cordova.getActivity().unregisterReceiver(this);
				}
			}
		}
	};

	/**
	 * Registers the one receiver under two filters; a single unregisterReceiver call removes it
	 * for both.
	 */
	private void registerDiscorveryBrocast() {
		IntentFilter filter = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);// 注册广播
		this.cordova.getActivity().registerReceiver(mFindBlueToothReceiver,
				filter);
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);// 注册广播
		this.cordova.getActivity().registerReceiver(mFindBlueToothReceiver,
				filter);
	}

	/**
	 * Printer slot passed to every openPort, closePort and sendLabelCommand call; it is never
	 * changed from 0.
	 */
	private int mPrinterIndex = 0;
	private int mTotalCopies = 0;
	/**
	 * Set when the service connection comes up and cleared on disconnect; while null,
	 * connectOrDisConnectToDevice parks the address instead of opening a port.
	 */
	private GpService mGpService;
	/**
	 * Intent extra key holding the connect-status value that PrinterStatusBroadcastReceiver reads.
	 */
	public static final String CONNECT_STATUS = "connect.status";
	private PrinterServiceConnection conn = null;
	private static final int MAIN_QUERY_PRINTER_STATUS = 0xfe;
	private static final int REQUEST_PRINT_LABEL = 0xfd;
	private static final int REQUEST_PRINT_RECEIPT = 0xfc;
	/**
	 * JSON array text of labels taken from args[1] of JBConnectAPrint; sendLabel parses it once
	 * the printer reports a valid connection.
	 */
	private String jbPrintContent = null;
	/**
	 * Address waiting for the service to bind; onServiceConnected consumes and clears it.
	 */
	private String pendingAddress = null;
	/**
	 * Prevents registering the status receiver twice and tells onDestroy whether to unregister it.
	 */
	private boolean statusReceiverRegistered = false;
	private int QR_WIDTH = 300;
	private int QR_HEIGHT = 300;

	/**
	 * On connect, a request that arrived before binding finished is replayed; pendingAddress is
	 * cleared first, so the same address is not replayed again.
	 */
	class PrinterServiceConnection implements ServiceConnection {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i("ServiceConnection", "onServiceDisconnected() called");
			mGpService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mGpService = GpService.Stub.asInterface(service);
			if (pendingAddress != null) {
				String addr = pendingAddress;
				pendingAddress = null;
				connectOrDisConnectToDevice(addr);
			}
		}
	}

	/**
	 * Moves a print through the connect states reported for the printer: connecting keeps the
	 * callback open with an empty OK result, no connection ends it with success, and a valid
	 * printer triggers sendLabel followed by success.
	 */
	private BroadcastReceiver PrinterStatusBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("action.connect.status".equals(action)) {
				int type = intent.getIntExtra(CONNECT_STATUS, 0);
				intent.getIntExtra("printer.id", 0);
				// 2: connecting, 0: no connection, 5: valid printer connected
				if (type == 2) {
					// Kept open for the print's result.
					PluginResult connecting = new PluginResult(PluginResult.Status.OK, "");
					connecting.setKeepCallback(true);
					returncallbackContext.sendPluginResult(connecting);
					Toast.makeText(cordova.getActivity()
							.getApplicationContext(), "打印机连接中...",
							Toast.LENGTH_SHORT).show();
				} else if (type == 0) {
					// A lost connection also ends the call with success and an empty message.
					returncallbackContext.success("");
					Toast.makeText(cordova.getActivity()
							.getApplicationContext(), "", Toast.LENGTH_SHORT)
							.show();
				} else if (type == 5) {
					Toast.makeText(cordova.getActivity()
							.getApplicationContext(), "连接成功，开始打印",
							Toast.LENGTH_SHORT).show();
					// sendLabel runs synchronously in onReceive, so success is sent only after
					// every label has been submitted.
					sendLabel();
					returncallbackContext.success("");
				}
			}
		}
	};

	/**
	 * Parses jbPrintContent as a JSON array and prints one 70 by 50 label per object, with a
	 * title, seven text lines and an optional QR code at the given coordinates. Unparsable content
	 * ends the call with an error; an entry missing a key or holding a wrong type is skipped with
	 * a stack trace, and the remaining entries still print.
	 */
	void sendLabel() {
		JSONArray myJsonArray = null;
		try {
			myJsonArray = new JSONArray(jbPrintContent);
		} catch (JSONException e) {
			e.printStackTrace();
			returncallbackContext.error(e.getMessage());
			return;
		}
		for (int i = 0; i < myJsonArray.length(); i++) {
			try {
				JSONObject myjObject = myJsonArray.getJSONObject(i);
				// The string fields are cast, so a number or JSON null there throws
				// ClassCastException and the entry is skipped instead of converted.
				String title = (String) myjObject.get("title");
				String isNeedQrcode = (String) myjObject.get("isNeedQrcode");
				String line0Title = (String) myjObject.get("line0Title");
				String line1Title = (String) myjObject.get("line1Title");
				String line2Title = (String) myjObject.get("line2Title");
				String line3Title = (String) myjObject.get("line3Title");
				String line4Title = (String) myjObject.get("line4Title");
				String line5Title = (String) myjObject.get("line5Title");
				String line6Title = (String) myjObject.get("line6Title");
				// getInt also accepts numeric strings, so a coordinate may arrive as "10" or 10.
				int titleLeft = myjObject.getInt("titleLeft");
				int titleTop = myjObject.getInt("titleTop");
				int line0Left = myjObject.getInt("line0Left");
				int line0Top = myjObject.getInt("line0Top");
				int line1Left = myjObject.getInt("line1Left");
				int line1Top = myjObject.getInt("line1Top");
				int line2Left = myjObject.getInt("line2Left");
				int line2Top = myjObject.getInt("line2Top");
				int line3Left = myjObject.getInt("line3Left");
				int line3Top = myjObject.getInt("line3Top");
				int line4Left = myjObject.getInt("line4Left");
				int line4Top = myjObject.getInt("line4Top");
				int line5Left = myjObject.getInt("line5Left");
				int line5Top = myjObject.getInt("line5Top");
				int line6Left = myjObject.getInt("line6Left");
				int line6Top = myjObject.getInt("line6Top");
				int qrcodeLeft = myjObject.getInt("qrcodeLeft");
				int qrcodeTop = myjObject.getInt("qrcodeTop");
				int qrcodeSize = myjObject.getInt("qrcodeSize");
				String qrcode = (String) myjObject.get("qrcode");

				LabelCommand tsc = new LabelCommand();
				tsc.addSize(70, 50); // 设置标签尺寸，按照实际尺寸设置
				tsc.addGap(2); // 设置标签间隙，按照实际尺寸设置，如果为无间隙纸则设置为0
				tsc.addDirection(LabelCommand.DIRECTION.BACKWARD, LabelCommand.MIRROR.NORMAL);// 设置打印方向
				tsc.addReference(0, 0);// 设置原点坐标
				tsc.addDensity(LabelCommand.DENSITY.DNESITY12); // 设置打印浓度
				tsc.addTear(EscCommand.ENABLE.ON); // 撕纸模式开启

				tsc.addCls();
				tsc.addText(titleLeft, titleTop, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
						LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
						title);
				tsc.addText(line0Left, line0Top, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
						LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
						line0Title);
				tsc.addText(line1Left, line1Top, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
						LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
						line1Title);
				tsc.addText(line2Left, line2Top, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
						LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
						line2Title);
				tsc.addText(line3Left, line3Top, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
						LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
						line3Title);
				tsc.addText(line4Left, line4Top, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
						LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
						line4Title);
				tsc.addText(line5Left, line5Top, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
						LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
						line5Title);
				tsc.addText(line6Left, line6Top, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
						LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
						line6Title);
				// Any value other than the exact string "0", such as "1" or "no", adds the QR
				// code.
				if (!isNeedQrcode.equals("0")) {
					tsc.addQRCode(qrcodeLeft, qrcodeTop, LabelCommand.EEC.LEVEL_L, qrcodeSize,
							LabelCommand.ROTATION.ROTATION_0, qrcode);
				}
				tsc.addPrint(1, 1);
				tsc.addSound(2, 100);
				Vector<Byte> datas = tsc.getCommand();
				// The command bytes are Base64-encoded because sendLabelCommand takes the label as
				// a string.
				byte[] bytes = GpUtils.ByteTo_byte(datas);
				String base64Label = Base64.encodeToString(bytes, Base64.DEFAULT);
				int rel;
				try {
					rel = mGpService.sendLabelCommand(mPrinterIndex, base64Label);
					// The returned int is used as an ordinal into GpCom.ERROR_CODE.
					GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
					if (r != GpCom.ERROR_CODE.SUCCESS) {
						Toast.makeText(
								cordova.getActivity().getApplicationContext(),
								GpCom.getErrorText(r), Toast.LENGTH_SHORT)
								.show();
						// A failed label sends an error, but the loop still continues with the
						// next entry.
						returncallbackContext.error(GpCom.getErrorText(r));
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			} catch (JSONException | ClassCastException e) {
				e.printStackTrace();
			}
		}
	}

	OutputStream mmOutputStream;

	/**
	 * Any exception is caught, sent as an error with its message and turned into a false return;
	 * success sends "Data Sent".
	 */
	boolean print(CallbackContext callbackContext, String Content)
			throws IOException {
		try {
			mmOutputStream.write(Content.getBytes(""));
			String value = "";
			if (value.length() > 0) {
				byte[] btdata = null;
				try {
					btdata = value.getBytes("ASCII");
				} catch (UnsupportedEncodingException e3) {
					e3.printStackTrace();
				}

				mmOutputStream.write(new byte[] {});
				mmOutputStream.write(new byte[] {});
				mmOutputStream.write(new byte[] {});
				mmOutputStream.write(new byte[] {});
				byte[] qrHead = new byte[] { 0x1d, 0x6b, 0x49,
						(byte) btdata.length };
				byte[] barCodeData = new byte[qrHead.length + btdata.length];
				System.arraycopy(qrHead, 0, barCodeData, 0, qrHead.length);
				System.arraycopy(btdata, 0, barCodeData, qrHead.length,
						btdata.length);
				mmOutputStream.write(barCodeData);
				mmOutputStream.write(new byte[] {});
			}
			mmOutputStream.write(new byte[] {});
			mmOutputStream.write(Content.getBytes(""));
			mmOutputStream.write(new byte[] {});
			callbackContext.success("Data Sent");

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error(e.getMessage());
			return false;
		}
	}

	/**
	 * Closes whatever port the printer slot held and opens a Bluetooth port to addr. Only failure
	 * is reported here; success continues through the connect-status receiver. A RemoteException
	 * on open is mapped to FAILED, so it reports like any other failed open.
	 */
	void connectOrDisConnectToDevice(String addr) {
		if (mGpService == null) {
			// The service binds asynchronously; its connection opens the port.
			pendingAddress = addr;
			return;
		}
		try {
			// A RemoteException while closing is only printed, and the open is still attempted.
			mGpService.closePort(mPrinterIndex);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		int rel = 0;
		try {
			// port type 4: bluetooth
			rel = mGpService.openPort(mPrinterIndex, 4, addr, 0);
		} catch (RemoteException e) {
			e.printStackTrace();
			rel = GpCom.ERROR_CODE.FAILED.ordinal();
		}
		GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
		if (r != GpCom.ERROR_CODE.SUCCESS) {
			returncallbackContext.error(GpCom.getErrorText(r));
		}
	}

	private void registerStatusBrocast() {
		if (statusReceiverRegistered) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.connect.status");
		this.cordova.getActivity().registerReceiver(PrinterStatusBroadcastReceiver,
				filter);
		statusReceiverRegistered = true;
	}

	// The service is bound once, by the first call, until the plugin is destroyed.
	private void connection() {
		if (conn != null) {
			return;
		}
		conn = new PrinterServiceConnection();
		Intent intent = new Intent(cordova.getActivity(), GpPrintService.class);
		// BIND_AUTO_CREATE starts the service if needed; onServiceConnected comes later on the
		// main thread, so the first JBConnectAPrint may find mGpService null and park its address.
		cordova.getActivity().bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Undoes the status receiver registration and the service binding; the discovery receiver is
	 * unregistered only when discovery finishes.
	 */
	@Override
	public void onDestroy() {
		if (statusReceiverRegistered) {
			cordova.getActivity().unregisterReceiver(PrinterStatusBroadcastReceiver);
		}
		if (conn != null) {
			cordova.getActivity().unbindService(conn);
		}
	}
}

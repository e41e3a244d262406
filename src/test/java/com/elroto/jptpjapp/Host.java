package com.elroto.jptpjapp;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.view.TextureView;

import com.elrira.Manaer.PrintfManager;
import com.gprinter.service.GpPrintService;
import com.zalvivan.WPXMain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import yubo.cordova.plugin.flashlightcamera.FlashCameraActivity;

/**
 * Plays what Robolectric doesn't: the Cordova host's calls, the user's Bluetooth grants, the
 * printers' socket pipe, GpPrintService's binder, nearby devices, and the camera's surfaces.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter =
            ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    /** "OK message" or "ERROR message" for each result that reached a callback. */
    public final List<String> results = new ArrayList<>();
    public final List<BluetoothDevice> nearby = new ArrayList<>();
    private final PipedInputStream printed = new PipedInputStream(1 << 20);
    private CordovaWebView appView;

    public Host() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.CAMERA);
        shadowOf(adapter).setEnabled(true);
        // Every RFCOMM socket is the same one under Robolectric: give it room for whole labels.
        shadowOf(adapter.getRemoteDevice("00:00:00:00:00:00").createRfcommSocketToServiceRecord(UUID.randomUUID()))
                .setOutputStream(new PipedOutputStream(printed));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpPrintService.class),
                Robolectric.setupService(GpPrintService.class).onBind(null));
        // The app's singletons outlive a Robolectric test; each run starts as a fresh app would.
        ReflectionHelpers.setStaticField(PrintfManager.class, "instance", null);
        WPXMain.getSearchUnBondDevices().clear();
    }

    /** A label for the label plugins, with layout isNeedQrcode; line i reads 第i行 at (i, 30 i). */
    public static JSONObject label(String layout) throws JSONException {
        JSONObject label = new JSONObject().put("isNeedQrcode", layout).put("title", "标题").put("titleLeft", 0)
                .put("titleTop", 0).put("qrcode", "A1").put("qrcodeLeft", 300).put("qrcodeTop", 20)
                .put("qrcodeSize", 6).put("base64Str", "SU1HCg==");
        for (int i = 0; i <= 6; i++) {
            label.put("line" + i + "Title", "第" + i + "行").put("line" + i + "Left", i).put("line" + i + "Top", 30 * i);
        }
        return label;
    }

    /** Takes "address=name" and returns that device, named. */
    public BluetoothDevice device(String addressAndName) {
        String[] parts = addressAndName.split("=", 2);
        BluetoothDevice device = adapter.getRemoteDevice(parts[0]);
        shadowOf(device).setName(parts.length > 1 ? parts[1] : parts[0]);
        return device;
    }

    public void pair(String... printers) {
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (String printer : printers) {
            BluetoothDevice device = device(printer);
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** Devices that a BLE scan or a discovery finds, and that accept bonding. */
    public void nearby(String... devices) {
        for (String d : devices) {
            BluetoothDevice device = device(d);
            shadowOf(device).setCreatedBond(true);
            nearby.add(device);
        }
    }

    /** Starts the Cordova host once and returns the plugin it created for the feature. */
    public CordovaPlugin plugin(String feature) {
        if (appView == null) {
            appView = ReflectionHelpers.getField(Robolectric.buildActivity(MainActivity.class).setup().get(), "appView");
        }
        return appView.getPluginManager().getPlugin(feature);
    }

    /** Calls the action as Cordova does, plays the devices' part, then lets the main looper run. */
    public void execute(String feature, String action, String rawArgs) throws JSONException {
        plugin(feature).execute(action, rawArgs, new CallbackContext("1", appView) {
            @Override
            public void sendPluginResult(PluginResult r) {
                if (!isFinished()) {
                    results.add((r.getStatus() == PluginResult.Status.OK.ordinal() ? "OK " : "ERROR ") + r.getMessage());
                }
                super.sendPluginResult(r);
            }
        });
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            for (BluetoothDevice device : nearby) {
                scan.onLeScan(device, -60, new byte[0]);
            }
        }
        if (adapter.isDiscovering()) {
            for (BluetoothDevice device : nearby) {
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            }
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    }

    /** What the printers' socket received so far, as GBK text. */
    public String printed() throws IOException {
        byte[] bytes = new byte[printed.available()];
        printed.read(bytes);
        return new String(bytes, Charset.forName("GBK"));
    }

    /** Opens FlashCameraActivity on a back camera; the preview surface becomes available. */
    public FlashCameraActivity camera(Integer quality) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        Intent intent = new Intent(app, FlashCameraActivity.class);
        if (quality != null) {
            intent.putExtra("Quality", quality.intValue());
        }
        FlashCameraActivity activity = Robolectric.buildActivity(FlashCameraActivity.class, intent).setup().get();
        TextureView texture = fragment(activity).getView().findViewById(R.id.texture);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1280, 720);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static Fragment fragment(FlashCameraActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Presses the shutter and returns the still request. The camera's part: Robolectric records
     * no request and its images have no planes, so a recording session takes the capture and a
     * JPEG encoded at the request's quality comes back through the reader's listener.
     */
    public CaptureRequest shoot(FlashCameraActivity activity) {
        Fragment fragment = fragment(activity);
        CameraCaptureSession session = mock(CameraCaptureSession.class);
        ReflectionHelpers.setField(fragment, "mCaptureSession", session);
        fragment.getView().findViewById(R.id.picture).performClick();
        ArgumentCaptor<CaptureRequest> still = ArgumentCaptor.forClass(CaptureRequest.class);
        try {
            verify(session).capture(still.capture(), any(), any());
        } catch (CameraAccessException e) {
            throw new AssertionError(e);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, still.getValue().get(CaptureRequest.JPEG_QUALITY), jpeg);
        Image.Plane plane = mock(Image.Plane.class);
        when(plane.getBuffer()).thenReturn(ByteBuffer.wrap(jpeg.toByteArray()));
        Image image = mock(Image.class);
        when(image.getPlanes()).thenReturn(new Image.Plane[] {plane});
        ImageReader reader = mock(ImageReader.class);
        when(reader.acquireNextImage()).thenReturn(image);
        ReflectionHelpers.<ImageReader.OnImageAvailableListener>getField(fragment, "mOnImageAvailableListener")
                .onImageAvailable(reader);
        return still.getValue();
    }
}

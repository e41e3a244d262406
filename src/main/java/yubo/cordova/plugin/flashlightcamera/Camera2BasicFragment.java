/*
 * Shows the back camera's preview with the flash held on as a torch, and turns one shutter press
 * into a saved JPEG returned as the activity's result. onResume opens the camera as soon as the
 * TextureView's surface exists, either at once or through the surface listener. openCamera asks
 * for the camera permission if needed and retries once it is granted. It then opens the first
 * back-facing camera with a one-image JPEG reader. onOpened builds a session over the preview
 * surface and the reader surface. takePicture sends a still request to the reader, whose listener
 * writes cache/pic.jpg, sets RESULT_OK with its Uri and finishes. Every callback runs on the
 * main-looper handler, the same thread as the lifecycle methods, and onPause releases everything.
 */
package yubo.cordova.plugin.flashlightcamera;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.elrira.Utils.PermissionUtil;
import com.elroto.jptpjapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Back camera preview with the flash on as a torch. The shutter takes one JPEG at the "Quality"
 * argument, saves it in the cache and returns its Uri as the activity's result.
 */
public class Camera2BasicFragment extends Fragment {
    /**
     * The same 1280x720 size sets both the preview buffer and the JPEG reader.
     */
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Read in onCreateView and narrowed to a byte in takePicture; CaptureRequest.JPEG_QUALITY
     * takes 1..100.
     */
    private int mQuality;
    private TextureView mTextureView;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private ImageReader mImageReader;
    private CaptureRequest.Builder mPreviewRequestBuilder;

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // Reached only when onResume found the surface not yet available.
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // Stored before createPreviewSession, which reads mCameraDevice.
            mCameraDevice = cameraDevice;
            createPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // A disconnect releases session, device and reader; the camera reopens only through a
            // later onResume or surface callback.
            closeCamera();
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            closeCamera();
        }
    };

    // 保存照片，把文件的Uri作为结果返回
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Activity activity = getActivity();
            // The fixed name means each picture overwrites the previous one.
            File file = new File(activity.getCacheDir(), "pic.jpg");
            // try-with-resources closes the image, freeing the reader's single slot, and closes
            // the stream even when the write fails.
            try (Image image = reader.acquireNextImage(); FileOutputStream out = new FileOutputStream(file)) {
                // A JPEG image carries the whole compressed file in plane 0; remaining() gives its
                // byte length.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                out.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
                // On a write failure no result is set and the activity stays open, so the shutter
                // can be pressed again.
                return;
            }
            activity.setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            activity.finish();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing "Quality" argument gives 100; getArguments must not be null here.
        mQuality = getArguments().getInt("Quality", 100);
        View view = inflater.inflate(R.layout.fragment_camera2_basic, container, false);
        mTextureView = view.findViewById(R.id.texture);
        view.findViewById(R.id.picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a pause the surface usually still exists and its listener won't fire again, so the
        // camera is opened directly.
        if (mTextureView.isAvailable()) {
            openCamera();
        } else {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        // Releasing on every pause frees the camera; onResume reopens it.
        closeCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only CAMERA is requested, so only the first grant is checked. Without a surface, the
        // listener set in onResume opens the camera later.
        if (requestCode == PermissionUtil.MY_PERMISSIONS_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && mTextureView.isAvailable()) {
            openCamera();
        }
    }

    private void openCamera() {
        if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PermissionUtil.MY_PERMISSIONS_REQUEST_CODE);
            // openCamera runs again from onRequestPermissionsResult once the user grants the
            // permission.
            return;
        }
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            // The first back-facing camera wins; with none, nothing opens and no preview appears.
            for (String cameraId : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    // maxImages 1 allows one still in flight. The reader is rebuilt on each open
                    // because closeCamera closes it.
                    mImageReader = ImageReader.newInstance(WIDTH, HEIGHT, ImageFormat.JPEG, 1);
                    mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mHandler);
                    // The result arrives in mStateCallback on mHandler.
                    manager.openCamera(cameraId, mStateCallback, mHandler);
                    return;
                }
            }
        } catch (CameraAccessException | SecurityException e) {
            e.printStackTrace();
        }
    }

    private void createPreviewSession() {
        try {
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            // Sizes the preview buffer to match the reader.
            texture.setDefaultBufferSize(WIDTH, HEIGHT);
            Surface surface = new Surface(texture);
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(surface);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            // FLASH_MODE applies only while AE mode is ON or OFF, so AE_MODE_ON is needed to keep
            // the torch lit.
            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            // Both surfaces must be declared here; the later still request targets the reader
            // surface, which has to belong to the session.
            mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            mCaptureSession = session;
                            try {
                                // The repeating preview keeps the torch on; no per-frame results
                                // are requested.
                                session.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mHandler);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                        }
                    }, mHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void takePicture() {
        // Null before onConfigured and after closeCamera, so presses before the preview is ready
        // or after a pause are ignored.
        if (mCaptureSession == null) {
            return;
        }
        try {
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(mImageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            // The torch is repeated on the still request so the flash stays on for the captured
            // frame.
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            // Example: the default 100 is sent as (byte) 100.
            builder.set(CaptureRequest.JPEG_QUALITY, (byte) mQuality);
            // The JPEG comes back through mOnImageAvailableListener, not through a capture
            // callback.
            mCaptureSession.capture(builder.build(), null, mHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void closeCamera() {
        // Session first, then device, then reader. Each field is nulled so a second call, such as
        // onPause after onError, is a no-op.
        if (null != mCaptureSession) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (null != mCameraDevice) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (null != mImageReader) {
            mImageReader.close();
            mImageReader = null;
        }
    }
}

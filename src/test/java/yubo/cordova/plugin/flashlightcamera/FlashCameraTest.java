/*
 * Opens FlashCameraActivity through host.camera with a quality of 80 or null. It reads
 * Camera2BasicFragment's private fields by reflection to check that the camera opened and that the
 * preview asks for torch flash. host.shoot then captures and returns the capture request, after
 * which the activity finishes with RESULT_OK and a Uri to pic.jpg in the cache dir. With the
 * CAMERA permission denied, the activity asks for it with PermissionUtil's request code, and a
 * denied result leaves the camera unopened.
 */
package yubo.cordova.plugin.flashlightcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;

import com.elrira.Utils.PermissionUtil;
import com.elroto.jptpjapp.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The flash camera screen previews with the torch on and returns a JPEG at Quality. */
@RunWith(RobolectricTestRunner.class)
public class FlashCameraTest {

    @Test
    public void previewsWithTorchAndReturnsJpegAtQuality() throws Exception {
        Host host = new Host();
        FlashCameraActivity activity = host.camera(80);
        Fragment fragment = Host.fragment(activity);
        assertTrue(fragment instanceof Camera2BasicFragment);
        // A non-null mCameraDevice shows that the camera opened once the permission was held.
        assertNotNull(ReflectionHelpers.getField(fragment, "mCameraDevice"));
        CaptureRequest.Builder preview = ReflectionHelpers.getField(fragment, "mPreviewRequestBuilder");
        // The preview builder must ask for FLASH_MODE_TORCH, which keeps the light on during
        // preview and not only at capture.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) preview.get(CaptureRequest.FLASH_MODE));
        // JPEG_QUALITY is a Byte key, hence the cast; it carries the 80 passed to host.camera.
        assertEquals(80, (byte) host.shoot(activity).get(CaptureRequest.JPEG_QUALITY));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri photo = shadowOf(activity).getResultIntent().getData();
        // Comparing File objects rather than strings matches the result Uri's path against
        // cacheDir/pic.jpg.
        assertEquals(new File(activity.getCacheDir(), "pic.jpg"), new File(photo.getPath()));
        // A non-empty file shows that the JPEG bytes were written to it.
        assertTrue(new File(photo.getPath()).length() > 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void qualityDefaultsTo100() throws Exception {
        Host host = new Host();
        // With no quality given (null), the capture request uses 100.
        assertEquals(100, (byte) host.shoot(host.camera(null)).get(CaptureRequest.JPEG_QUALITY));
    }

    @Test
    public void refusedPermissionOpensNoCamera() throws Exception {
        Host host = new Host();
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        FlashCameraActivity activity = host.camera(80);
        // Robolectric records the permission request as an activity started for result, carrying
        // PermissionUtil's request code.
        assertEquals(PermissionUtil.MY_PERMISSIONS_REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Fragment fragment = Host.fragment(activity);
        // Feeding the fragment a denied result, as when the user refuses, must leave mCameraDevice
        // null.
        fragment.onRequestPermissionsResult(PermissionUtil.MY_PERMISSIONS_REQUEST_CODE,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(ReflectionHelpers.getField(fragment, "mCameraDevice"));
    }
}

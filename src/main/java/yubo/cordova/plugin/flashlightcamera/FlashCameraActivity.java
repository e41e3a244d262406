/*
 * Shows the flash-camera layout and places a Camera2BasicFragment in its container, passing along
 * the launching intent's Quality integer as a fragment argument.
 */
package yubo.cordova.plugin.flashlightcamera;

import android.app.Activity;
import android.os.Bundle;

import com.elroto.jptpjapp.R;

public class FlashCameraActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flashcamera);
        // Falls back to 100 when the intent has no Quality extra.
        int quality = this.getIntent().getIntExtra("Quality", 100);

        Camera2BasicFragment cameraFragment = new Camera2BasicFragment();
        Bundle args = new Bundle();
        args.putInt("Quality", quality); // pass the quality parameter to the fragment
        cameraFragment.setArguments(args);
        // On recreation the fragment manager restores the earlier fragment itself, so the one
        // built above is left unused.
        if (null == savedInstanceState) {
            this.getFragmentManager().beginTransaction()
                    .replace(R.id.container, cameraFragment)
                    .commit();
        }

    }
}

/*
 * Hosts a CropFragment for one image and returns the crop result to the caller. On first creation
 * it builds the fragment and adds it to R.id.container. On recreation it reuses the fragment the
 * fragment manager restored. In both cases the fragment is stored as cropListener and the Done
 * button is wired to saveCrop. The image path comes from the "file_path" intent extra and is
 * passed to the fragment once it is set up, and finishWithResult sends ResultData.newUri back
 * under "new_uri".
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity;

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.analytics.AnalyticsEvent;
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.crop.CropListener;
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.crop.ResultData;
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.fragment.CropFragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R;

import java.util.ArrayList;

public class ActivityCropping extends BaseActivity {
    public CropListener cropListener;

    @Override
    public void getCameraPhoto(String path) {

    }

    @Override
    public void getImagesPaths(ArrayList<String> list) {

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {

        // Back does not call super, so pressing it does not finish this screen through the default
        // path; only the layout's back view calls finish().
        Ads.showAd();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_basic);
            LinearLayout back = findViewById(R.id.back);

            back.setOnClickListener(view -> finish());
            LinearLayout done = findViewById(R.id.done);
            Log.v ("croppingAct", "reached");
            trackEvent(AnalyticsEvent.CROP_SCREEN, false, false);
            // With no saved state the fragment must be created and added here; adding it again
            // after recreation would put a second fragment into the container next to the restored
            // one.
            if (null == savedInstanceState) {
                try {
                    CropFragment cropFragment = new CropFragment();
                    cropListener = cropFragment;
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // op 1 adds the fragment to the container
                    transaction.add(R.id.container, cropFragment);
                    transaction.commit();
                    // The listener captures this fragment instance directly, so Done keeps working
                    // even if cropListener is reassigned later.
                    done.setOnClickListener(v -> {
                        cropFragment.saveCrop();
                    });
                } catch (Exception e) {
                    e.printStackTrace();

                }
            } else {
                // A restored instance finds the fragment restored from saved state.
                CropFragment cropFragment = (CropFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                cropListener = cropFragment;
                done.setOnClickListener(v -> cropFragment.saveCrop());
            }
            try {
                Bundle extras = getIntent().getExtras();
                // Without extras the method stops here and the fragment never receives a path.
                if (extras == null)
                    return;
                // getString gives null when the key is absent, and that null is handed to
                // setFilePath; the cast relies on cropListener being the CropFragment set above.
                String path = extras.getString("file_path");

                ((CropFragment) cropListener).setFilePath(path);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Finish this activity and send a result to the caller
    public void finishWithResult() {
        // Returns early once finishing has started, so setResult and finish run at most once per
        // finish.
        if (isFinishing()) {
            return;
        }
        Intent returnIntent = new Intent();
        // Reads the shared static ResultData.newUri at call time, so whatever it holds at that
        // moment is what the caller receives.
        returnIntent.putExtra("new_uri", ResultData.newUri);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }


}

/*
 * Shows the settings page in its frame when started with the extra pageSet set to 1; any other or
 * missing value leaves the frame empty.
 */
package com.minerex.uaedubaivpn.ui.fragmentDataSet;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.minerex.uaedubaivpn.R;
import com.minerex.uaedubaivpn.ui.itemFragment.SettingsFragment;

/**
 * Hosts the page named by the "pageSet" extra; page 1 is SettingsFragment.
 */
public class FragmentDataActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_data);
        // Skipped on recreation because the fragment manager restores the earlier fragment itself;
        // replacing it would discard the restored one's state.
        if (savedInstanceState == null && getIntent().getIntExtra("pageSet", 0) == 1) {
            getFragmentManager().beginTransaction().replace(R.id.frame_container, new SettingsFragment()).commit();
        }
    }
}

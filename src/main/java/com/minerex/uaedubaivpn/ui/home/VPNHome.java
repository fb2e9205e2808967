/*
 * Home activity that implements DataCommunication: setMode writes the label text and shows it,
 * while setModeVisible only toggles it, using GONE so a hidden label takes no space.
 */
package com.minerex.uaedubaivpn.ui.home;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.minerex.uaedubaivpn.R;

/**
 * Home screen: shows ProfileSettings and the connection mode label, which is hidden at start.
 */
public class VPNHome extends AppCompatActivity implements DataCommunication {

    private TextView txtMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn_home);
        // txtMode is set only here, so the DataCommunication calls work only after onCreate.
        txtMode = findViewById(R.id.txt_mode);
    }

    @Override
    public void setMode(String mode) {
        txtMode.setText(mode);
        txtMode.setVisibility(View.VISIBLE);
    }

    @Override
    public void setModeVisible(boolean visible) {
        txtMode.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}

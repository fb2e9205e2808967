/*
 * Shows the settings screen: a banner ad, a protocol choice between OpenVPN and IPsec, and a
 * fast-mode switch, all backed by SetLocalPreferences. Stored values are applied to the controls
 * before their listeners are attached, so restoring the screen writes nothing back. Picking a
 * protocol only saves it. Flipping the switch returns a "fast" or "def" result to the host
 * activity, closes it and saves the flag.
 */
package com.minerex.uaedubaivpn.ui.itemFragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.minerex.uaedubaivpn.R;
import com.minerex.uaedubaivpn.localData.SetLocalPreferences;

public class SettingsFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflates without attaching, because the fragment framework adds the returned view to
        // container itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        LinearLayout llBack = view.findViewById(R.id.liear_back);
        AdView mAdView = view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // A banner is requested every time this view is created.
        mAdView.loadAd(adRequest);

        RadioButton radioOpenvpn = view.findViewById(R.id.radioOpenvpn);
        RadioButton radioIpsec = view.findViewById(R.id.radioIpsec);

        // One preferences object is shared by the switch and radio listeners below, and they
        // capture it, so it must stay final.
        final SetLocalPreferences setLocalPreferences = new SetLocalPreferences(getActivity());
        // Restores the stored protocol before the group's listener is attached.
        if (setLocalPreferences.getUserSettings()) {
            // A true flag selects IPsec and false selects OpenVPN, the same mapping the radio
            // listener writes back.
            radioIpsec.setChecked(true);
        } else {
            radioOpenvpn.setChecked(true);
        }
        Switch switch_fast = view.findViewById(R.id.switch_fast);

        Log.e("setLocalPreferences", "---" + setLocalPreferences.getFastSwitch());
        if (setLocalPreferences.getFastSwitch()) {


            switch_fast.setChecked(true);
        } else {
            switch_fast.setChecked(false);
        }

        // Every toggle ends the screen: on sends result "fast", off sends "def", and the flag is
        // saved only after finish has been requested.
        switch_fast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    Intent i = new Intent();
                    i.putExtra("result", "fast");
                    // setResult must run before finish for the host to receive the result.
                    getActivity().setResult(Activity.RESULT_OK, i);
                    getActivity().finish();
                    setLocalPreferences.setFastSwitch(true);

                } else {

                    Intent i = new Intent();
                    i.putExtra("result", "def");
                    getActivity().setResult(Activity.RESULT_OK, i);
                    getActivity().finish();
                    setLocalPreferences.setFastSwitch(false);

                }

            }
        });


        RadioGroup radioGroup = view.findViewById(R.id.radioButtonId);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Any id other than the two buttons matches no case and saves nothing.
                switch (checkedId) {

                    case R.id.radioOpenvpn:
                        setLocalPreferences.setUserSettings(false);
                        break;
                    case R.id.radioIpsec:
                        setLocalPreferences.setUserSettings(true);
                        break;
                }

            }
        });


        // Back closes the host activity without setting a result.
        llBack.setOnClickListener(v -> getActivity().finish());

        return view;
    }
}

package com.minerex.uaedubaivpn.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.minerex.uaedubaivpn.core.OpenVpnService;

/**
 * Asks the VPN consent, then starts OpenVpnService for the profile whose UUID it was given under
 * "<package name>.UUID", and ends. Without consent it just ends.
 */
public class GrantPermissionsActivity extends Activity {

    private static final int REQUEST_VPN_CONSENT = 70;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prepare returns null when consent was already given, and the consent result is then
        // handled at once as granted.
        Intent consent = VpnService.prepare(this);
        if (consent == null) {
            // The data argument is never read, so null is fine here.
            onActivityResult(REQUEST_VPN_CONSENT, RESULT_OK, null);
        } else {
            startActivityForResult(consent, REQUEST_VPN_CONSENT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_VPN_CONSENT && resultCode == RESULT_OK) {
            String key = getPackageName() + ".UUID";
            Intent start = new Intent(this, OpenVpnService.class);
            // The UUID is passed on unchanged. A missing one arrives as null, and the service then
            // starts nothing.
            start.putExtra(key, getIntent().getStringExtra(key));
            startService(start);
        }
        // Finishes on every path, refusal included, so this screen never stays open.
        finish();
    }
}

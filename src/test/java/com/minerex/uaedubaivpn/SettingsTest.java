/*
 * Checks the settings screen reached from home through the linear_graph row: the fast switch
 * mirrors the stored flag, toggling it returns home and reconnects in the other mode, the protocol
 * radios persist in vpn_preferences, and the back row leaves with no side effects. One test checks
 * that a dismissed connect dialog's timer and a destroyed screen do not act later.
 */
package com.minerex.uaedubaivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RadioButton;
import android.widget.Switch;

import com.minerex.uaedubaivpn.core.OpenVpnService;
import com.minerex.uaedubaivpn.ui.fragmentDataSet.FragmentDataActivity;
import com.minerex.uaedubaivpn.ui.home.VPNHome;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

public class SettingsTest extends Hosted {

    private boolean fastSwitchOn() {
        return ((Switch) host.find(R.id.switch_fast)).isChecked();
    }

    @Test
    public void fastSwitchShowsTheStoredFlag() {
        host.start(VPNHome.class);
        // Set after home starts but before the settings open, so the switch must show the value
        // read when the screen opens.
        preferences.setFastSwitch(true);
        host.tap(R.id.linear_graph);
        assertTrue(host.top() instanceof FragmentDataActivity);
        assertTrue(fastSwitchOn());
        host.tap(R.id.liear_back);
        preferences.setFastSwitch(false);
        host.tap(R.id.linear_graph);
        assertFalse(fastSwitchOn());
    }

    /**
     * Precondition: connected on home. mode is the profile query type and label the word in the
     * headings, e.g. ("def", "Normal") expects type=def to be asked and txt_mode to read Normal.
     */
    private void switchFastAndReconnect(String mode, String label) {
        host.tap(R.id.linear_graph);
        host.tap(R.id.switch_fast);
        assertTrue(host.top() instanceof VPNHome);
        // The tap first disconnects and returns home before the new connection begins.
        assertEquals(OpenVpnService.STATE_DISCONNECTED, host.vpn.getConnectionState());
        assertEquals("Connecting with " + label + " Mode", text(R.id.txt_head));
        // Cleared so the check below sees only the reconnect's profile request, not the earlier
        // one for the same country.
        StandInServer.requests.clear();
        host.jump(6000);
        assertTrue(host.await(() -> host.vpn.getConnectionState() == OpenVpnService.STATE_CONNECTED));
        assertTrue(asked("/api/profile?type=" + mode + "&country=PAK1"));
        assertEquals(label.equals("Fast") ? "Fast" : "Normal", text(R.id.txt_mode));
        // The stored flag follows the mode: fast stores true, def stores false.
        assertEquals(mode.equals("fast"), preferences.getFastSwitch());
    }

    @Test
    public void fastSwitchReconnectsInFastModeAndBackInNormalMode() {
        toHome();
        host.tap(R.id.img_connect);
        assertTrue(host.await(() -> host.vpn.getConnectionState() == OpenVpnService.STATE_CONNECTED && shows(R.id.btn_state, "Disconnect")));
        switchFastAndReconnect("fast", "Fast");
        assertTrue(host.await(() -> shows(R.id.btn_state, "Disconnect")));
        switchFastAndReconnect("def", "Normal");
    }

    @Test
    public void connectDialogTimersActOnlyOnTheirOwnDialogAndScreen() {
        toHome();
        host.tap(R.id.img_connect);
        assertTrue(host.await(() -> host.vpn.getConnectionState() == OpenVpnService.STATE_CONNECTED && shows(R.id.btn_state, "Disconnect")));
        // Closes the first connect dialog early; its timer must then leave later dialogs alone.
        ShadowDialog.getLatestDialog().onBackPressed();
        host.jump(6000);
        host.tap(R.id.linear_graph);
        host.tap(R.id.switch_fast);
        Dialog newer = ShadowDialog.getLatestDialog();
        host.jump(6000);
        // At 6000 ms the newer dialog is still up, so the older dialog's timer did not close it;
        // by 12000 ms its own timer has.
        assertTrue(newer.isShowing());
        host.jump(6000);
        assertFalse(newer.isShowing());

        assertTrue(host.await(() -> host.vpn.getConnectionState() == OpenVpnService.STATE_CONNECTED && shows(R.id.btn_state, "Disconnect")));
        host.tap(R.id.linear_graph);
        host.tap(R.id.switch_fast);
        // Dialog dismissed and home destroyed before the timer fires; since the switch had already
        // disconnected, the state must stay disconnected with no reconnect.
        ShadowDialog.getLatestDialog().onBackPressed();
        Activity home = host.top();
        home.onBackPressed();
        host.jump(1000);
        assertTrue(home.isDestroyed());
        host.jump(12000);
        assertEquals(OpenVpnService.STATE_DISCONNECTED, host.vpn.getConnectionState());
    }

    private boolean checked(int id) {
        return ((RadioButton) host.find(id)).isChecked();
    }

    @Test
    public void protocolChoiceIsStoredAndShownAgain() {
        host.start(VPNHome.class);
        host.tap(R.id.linear_graph);
        assertTrue(checked(R.id.radioOpenvpn));
        // Read directly to check what the radios write: user_settings is true for IPsec and false
        // for OpenVPN.
        SharedPreferences stored = host.app.getSharedPreferences("vpn_preferences", Context.MODE_PRIVATE);
        host.tap(R.id.radioIpsec);
        // Default false makes a missing key fail, so true must really be written; the later check
        // uses default true for the same reason.
        assertTrue(stored.getBoolean("user_settings", false));
        host.tap(R.id.liear_back);
        host.tap(R.id.linear_graph);
        assertTrue(checked(R.id.radioIpsec));
        assertFalse(checked(R.id.radioOpenvpn));
        host.tap(R.id.radioOpenvpn);
        assertFalse(stored.getBoolean("user_settings", true));
    }

    @Test
    public void backRowClosesTheSettingsWithNoResult() {
        host.start(VPNHome.class);
        host.tap(R.id.linear_graph);
        host.tap(R.id.liear_back);
        assertTrue(host.top() instanceof VPNHome);
        host.jump(6000);
        host.pass(200);
        // A null latest dialog means none was created at all, and no request reached the servers
        // in the 6200 ms after leaving.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(StandInServer.requests.isEmpty());
    }
}

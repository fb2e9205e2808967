/*
 * Robolectric tests that tap the home screen's connect button against StandInServer and check the
 * VPN service state, the button text and image, the requests made and the stored preferences. Taps
 * and waits go through host, which runs the main looper and starts the services and activities the
 * app asks for. await polls in real time because network answers arrive on other threads. Helpers
 * point base URLs at a port where nothing listens, to force each fallback.
 */
package com.minerex.uaedubaivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.minerex.uaedubaivpn.core.OpenVpnService;
import com.minerex.uaedubaivpn.core.ProfileManager;
import com.minerex.uaedubaivpn.ui.home.VPNHome;
import com.minerex.uaedubaivpn.utils.ApplicationConstant;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import standin.StandInServer;

public class ConnectTest extends Hosted {

    /**
     * A base URL on a port where nothing listens, so every request to it fails.
     */
    private static final String NO_SERVER = "http://localhost:1/";

    private boolean connected() {
        // The service state and the button label must both agree, since the label changes only
        // after the service's report runs on the main thread.
        return host.vpn.getConnectionState() == OpenVpnService.STATE_CONNECTED && shows(R.id.btn_state, "Disconnect");
    }

    private void stop() {
        host.vpn.stopVPN();
        // stopVPN reports the disconnected state at once; await lets the posted screen update run.
        assertTrue(host.await(() -> shows(R.id.btn_state, "Connect")));
    }

    /** No server at the base URL nor at the Git base URL, and no cached credentials. */
    private void bothBaseUrlsDown() {
        preferences.setBaseUrl(NO_SERVER);
        preferences.setGitBaseUrl(NO_SERVER);
        preferences.setUserDomain("");
    }

    private int image() {
        // Robolectric records the resource each drawable was created from, so image checks compare
        // resource ids.
        return shadowOf(((ImageView) host.find(R.id.img_connect)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void connectBringsTheTunnelUpWithChangingTraffic() {
        toHome();
        ProfileManager.create("old.example:1194");
        host.tap(R.id.img_connect);
        assertEquals("Connecting with Normal Mode", text(R.id.txt_head));
        assertTrue(host.await(this::connected));
        assertEquals(R.drawable.ic_connect_profile, image());
        // The profile created before the tap is gone: only the profile for the domain the server
        // handed out is left.
        assertEquals(List.of("localhost:8766"), ProfileManager.getProfiles().stream().map(VpnProfile::getName).collect(Collectors.toList()));
        assertEquals("localhost:8766", host.vpn.getReconnectName());

        String download = text(R.id.txt_download_1);
        String upload = text(R.id.txt_upload_1);
        // Both labels must change, which needs at least one of the service's one-second traffic
        // ticks with bytes moving.
        assertTrue(host.await(() -> !text(R.id.txt_download_1).equals(download) && !text(R.id.txt_upload_1).equals(upload)));
        assertTrue(text(R.id.txt_download_2).matches("[KMG]?B"));
        assertTrue(text(R.id.txt_upload_2).matches("[KMG]?B"));
    }

    @Test
    public void sameAddressUsesTheCachedCredentialsElseAFreshProfileIsAsked() {
        toHome();
        StandInServer.requests.clear();
        host.tap(R.id.img_connect);
        assertTrue(host.await(this::connected));
        // With the stored address unchanged, only the address is asked for and the cached
        // credentials are used.
        assertEquals(List.of("/api/myip"), StandInServer.requests);

        stop();
        preferences.setMyIp("10.9.8.7");
        StandInServer.requests.clear();
        host.tap(R.id.img_connect);
        assertTrue(host.await(this::connected));
        // A changed stored address makes the app ask for a new def profile after the address
        // check.
        assertEquals(List.of("/api/myip", "/api/profile?type=def&country=PAK1"), StandInServer.requests);

        stop();
        // An empty cached password also counts as having no credentials.
        preferences.setUserPassword("");
        StandInServer.requests.clear();
        host.tap(R.id.img_connect);
        assertTrue(host.await(this::connected));
        assertEquals(List.of("/api/myip", "/api/profile?type=def&country=PAK1"), StandInServer.requests);
    }

    @Test
    public void profileFallsBackToTheGitBaseUrlThenToTheStartCredentials() {
        toHome();
        preferences.setBaseUrl(NO_SERVER);
        preferences.setUserDomain("");
        host.tap(R.id.img_connect);
        assertTrue(host.await(this::connected));
        // With the base URL dead, the profile request goes to the Git base URL's API path.
        assertTrue(asked("/git-api/profile?type=def&country=PAK1"));
        assertEquals("pak-normal", ApplicationConstant.PROFILE_USERNAME);
        // After the fallback the app stores a working base URL again.
        assertTrue(host.await(() -> "http://localhost:8765/api/".equals(preferences.getBaseUrl())));

        stop();
        bothBaseUrlsDown();
        host.tap(R.id.img_connect);
        assertTrue(host.await(this::connected));
        // With both URLs dead and no cached domain, the start credentials are used, and the Git
        // base URL is stored back.
        assertEquals("start-user", ApplicationConstant.PROFILE_USERNAME);
        assertTrue(host.await(() -> "http://localhost:8765/git-api/".equals(preferences.getGitBaseUrl())));

        stop();
        bothBaseUrlsDown();
        preferences.setStartUserDomain("");
        StandInServer.requests.clear();
        host.tap(R.id.img_connect);
        // With no start domain either, the app only fetches the base file from the Git host and,
        // half a second later, still has not connected.
        assertTrue(host.await(() -> asked("/git/uaedubaivpn/main/base.json")));
        host.pass(500);
        assertEquals(OpenVpnService.STATE_DISCONNECTED, host.vpn.getConnectionState());
        assertEquals("Connect", text(R.id.btn_state));
    }

    @Test
    public void profileNoticeRedirectOpensItsUrlAndErrorConnectsWithTheHeldCredentials() {
        toHome();
        StandInServer.profiles = "profiles-redirect.json";
        preferences.setMyIp("10.9.8.7");
        host.tap(R.id.img_connect);
        // A redirect notice shows a dialog whose button reads Install and opens the notice's url
        // in a viewer without connecting.
        assertTrue(host.await(() -> shows(R.id.btnReconnect, "Install")));
        host.tap(R.id.btnReconnect);
        assertEquals(List.of("http://localhost:8765/git/uaedubaivpn/releases/latest"), host.viewed);
        assertEquals(OpenVpnService.STATE_DISCONNECTED, host.vpn.getConnectionState());

        StandInServer.profiles = "profiles-error.json";
        preferences.setMyIp("10.9.8.7");
        host.tap(R.id.img_connect);
        assertTrue(host.await(() -> shows(R.id.btnReconnect, "Connect")));
        // An error notice shows its log text in the dialog; tapping Connect there then uses the
        // start credentials.
        assertEquals("No def server for PAK1", text(R.id.txt_center));
        assertEquals(OpenVpnService.STATE_DISCONNECTED, host.vpn.getConnectionState());
        host.tap(R.id.btnReconnect);
        assertTrue(host.await(this::connected));
        assertEquals("start-user", ApplicationConstant.PROFILE_USERNAME);
    }

    @Test
    public void anAnswerAfterTheHomeScreenIsLeftIsDropped() throws IOException {
        Activity home = toHome();
        // a server that takes the address request and ends it unanswered once the screen is gone
        try (ServerSocket silent = new ServerSocket(0)) {
            silent.setSoTimeout(10000);
            preferences.setBaseUrl("http://localhost:" + silent.getLocalPort() + "/");
            host.tap(R.id.img_connect);
            Socket asked = silent.accept();
            // Closes the progress dialog, then leaves the home screen while the request is still
            // unanswered.
            ShadowDialog.getLatestDialog().onBackPressed();
            home.onBackPressed();
            host.jump(1000);
            assertTrue(home.isDestroyed());
            // The request ends unanswered only after the home screen is destroyed.
            asked.close();
        }
        host.pass(500);
        // The late failure started no connection once the screen was gone.
        assertNull(host.vpn.getReconnectName());
    }

    @Test
    public void refusedCredentialsEndInState6() {
        toHome();
        preferences.setUserPassword("wrong-secret");
        host.tap(R.id.img_connect);
        // The refused tunnel ends in the disconnected state; the name check proves a profile was
        // started first.
        assertTrue(host.await(() -> host.vpn.getReconnectName() != null && host.vpn.getConnectionState() == OpenVpnService.STATE_DISCONNECTED));
        host.pass(200);
        assertEquals("Connect", text(R.id.btn_state));
        assertEquals(R.drawable.ic_disconnect_profile, image());
    }

    @Test
    public void withoutVpnConsentNoConnectionStarts() {
        toHome();
        // A non-null prepare result makes GrantPermissionsActivity ask for consent, which Host
        // declines.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        List<VpnProfile> before = new ArrayList<>(ProfileManager.getProfiles());
        host.tap(R.id.img_connect);
        // A new profile is still created before the consent step, and the declined consent returns
        // to VPNHome.
        assertTrue(host.await(() -> !before.containsAll(ProfileManager.getProfiles()) && host.top() instanceof VPNHome));
        assertNull(host.vpn.getReconnectName());
    }

    @Test
    public void disconnectDialogCancelKeepsTheVpnAndDisconnectStopsIt() {
        toHome();
        host.tap(R.id.img_connect);
        assertTrue(host.await(this::connected));
        ((VPNHome) host.top()).setMode("Normal");
        // Set here so the test can check that disconnecting clears it.
        preferences.setFastSwitch(true);

        host.tap(R.id.img_connect);
        // Tapping connect while connected opens a dialog; Cancel closes it and keeps the tunnel
        // up.
        host.tap(R.id.btnCancel);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        host.pass(200);
        assertTrue(connected());

        host.tap(R.id.img_connect);
        host.tap(R.id.btnReconnect);
        // Disconnect stops the VPN, clears the fast switch and hides the mode label.
        assertTrue(host.await(() -> shows(R.id.btn_state, "Connect")));
        assertEquals(OpenVpnService.STATE_DISCONNECTED, host.vpn.getConnectionState());
        assertEquals(R.drawable.ic_disconnect_profile, image());
        assertFalse(preferences.getFastSwitch());
        assertEquals(View.GONE, host.find(R.id.txt_mode).getVisibility());
    }
}

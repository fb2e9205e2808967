/*
 * Drives the Launcher splash through its start paths and checks what it stores, which requests
 * reach StandInServer, and where the splash leads: home, a held notice, or nowhere. The timed
 * steps follow Hosted.toHome: await the config, step 4000 for the profile, then step 6000 for the
 * screen change.
 */
package com.minerex.uaedubaivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdView;
import com.minerex.uaedubaivpn.ui.home.VPNHome;
import com.minerex.uaedubaivpn.ui.launcher.Launcher;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class LauncherTest extends Hosted {

    @Test
    public void splashStoresConfigGitUrlAndProfileThenOpensHome() {
        Activity launcher = host.start(Launcher.class);
        ProgressBar progressBar = launcher.findViewById(R.id.progressBar);
        // Progress above zero is polled with the stored values, so the bar must have moved by the
        // time the config checks run.
        assertTrue(host.await(() -> preferences.getBaseUrl() != null && preferences.getGitEnable() && progressBar.getProgress() > 0));
        assertEquals("http://localhost:8765/api/", preferences.getBaseUrl());
        assertEquals("localhost:8766", preferences.getStartUserDomain());
        assertEquals("start-user", preferences.getStartUserName());
        assertEquals("start-secret", preferences.getStartUserPass());
        assertEquals("http://localhost:8765/git-api/", preferences.getGitBaseUrl());

        host.jump(4000);
        assertTrue(host.await(() -> preferences.getUserName() != null));
        // Exact match on the recorded path and query, so any change to the query text breaks it.
        assertTrue(asked("/api/profile?type=def&country=PAK1"));
        assertEquals("pak-normal", preferences.getUserName());
        assertEquals("localhost:8766", preferences.getUserDomain());
        assertEquals("127.0.0.1", preferences.getMyIp());

        host.jump(6000);
        assertTrue(host.top() instanceof VPNHome);
        assertTrue(launcher.isDestroyed());
        // Counts connections on the app's shadow that were unbound; one is expected once the
        // splash is gone.
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
    }

    @Test
    public void backOnTheSplashCancelsTheWayHome() {
        Activity launcher = host.start(Launcher.class);
        assertTrue(host.await(() -> preferences.getBaseUrl() != null && preferences.getGitEnable()));
        // Back comes after the config is stored but before the 4000 step, so the profile request
        // and the start of home must never follow.
        launcher.onBackPressed();
        host.jump(1000);
        assertTrue(launcher.isDestroyed());
        host.jump(10000);
        host.pass(200);
        // After the long jump, the extra 200 ms pass lets any pending work run, so a late start of
        // another screen would show here.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertFalse(asked("/api/profile?type=def&country=PAK1"));
    }

    @Test
    public void gitFileIsFetchedOnlyUntilABaseUrlIsStored() {
        // The git flag is already true before start, yet no /git/ path may be asked while the
        // splash obtains its base URL.
        preferences.setGitEnable(true);
        host.start(Launcher.class);
        assertTrue(host.await(() -> preferences.getBaseUrl() != null));
        host.pass(200);
        assertFalse(StandInServer.requests.stream().anyMatch(request -> request.startsWith("/git/")));
    }

    /**
     * Shared path for profile files that carry a notice: after the profile step the reconnect
     * button shows the given label, and after the 6000 step the splash, not home, is still on top.
     */
    private void noticeOnSplash(String profiles, String button) {
        StandInServer.profiles = profiles;
        host.start(Launcher.class);
        assertTrue(host.await(() -> preferences.getBaseUrl() != null));
        host.jump(4000);
        assertTrue(host.await(() -> shows(R.id.btnReconnect, button)));
        host.jump(6000);
        assertTrue(host.top() instanceof Launcher);
    }

    @Test
    public void redirectNoticeHoldsTheSplashAndInstallOpensItsUrl() {
        noticeOnSplash("profiles-redirect.json", "Install");
        assertEquals("A new version is out", text(R.id.txt_center));
        host.tap(R.id.btnReconnect);
        // host.viewed records URLs handed to a viewer; it must hold only the release URL, and the
        // tap must not leave the splash.
        assertEquals(List.of("http://localhost:8765/git/uaedubaivpn/releases/latest"), host.viewed);
        assertTrue(host.top() instanceof Launcher);
    }

    @Test
    public void errorNoticeConnectOpensHomeAtOnce() {
        noticeOnSplash("profiles-error.json", "Connect");
        assertEquals("No def server for PAK1", text(R.id.txt_center));
        host.tap(R.id.btnReconnect);
        assertTrue(host.top() instanceof VPNHome);
    }

    @Test
    public void withoutNetworkTheSplashToastsAndStays() {
        // Clearing the active network info makes the app see no connection; it is set before start
        // so the very first check fails.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.start(Launcher.class);
        assertEquals("please connect to internet", ShadowToast.getTextOfLatestToast());
        host.jump(10000);
        host.pass(200);
        assertTrue(host.top() instanceof Launcher);
        // No request at all may reach the servers, even after 10000 plus 200 ms.
        assertTrue(StandInServer.requests.isEmpty());
    }

    @Test
    public void bannersLoadOnlyWithTheAdFlag() {
        // The flag is set before each start, so it decides per screen whether loadAd is called;
        // isLoading is true once any request was passed in.
        preferences.setAdEnable(false);
        Activity home = host.start(VPNHome.class);
        assertFalse(((AdView) home.findViewById(R.id.adView)).isLoading());
        assertFalse(((AdView) home.findViewById(R.id.adViewBottom)).isLoading());
        Activity launcher = host.start(Launcher.class);
        assertFalse(((AdView) launcher.findViewById(R.id.adView)).isLoading());
        assertFalse(((AdView) launcher.findViewById(R.id.adViewBottom)).isLoading());

        preferences.setAdEnable(true);
        home = host.start(VPNHome.class);
        assertTrue(((AdView) home.findViewById(R.id.adView)).isLoading());
    }
}

/*
 * Each snapshot printed by show covers the top screen's visible views, the latest dialog if it is
 * still showing, the latest toast, viewed URLs, the VPN state and reconnect profile, and the
 * requests since the last snapshot. The property settings must be applied before Launcher starts,
 * because the splash acts on them right away, while profiles.after is only swapped in once the
 * first 12 s have passed.
 */
package com.minerex.uaedubaivpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.minerex.uaedubaivpn.ui.launcher.Launcher;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The app's start, not a test: surefire runs it only when asked by name (see README). It launches
 * Launcher with the stand-in servers up, lets 12 s pass, then taps the views named in -Dtaps one
 * after another, letting -Dwait ms pass after each, and prints every screen. -Dprofiles picks the
 * profile data file, -Dprofiles.after the one that holds after the splash; -Ddown names the path
 * prefixes of the stand-in servers that are down; -Doffline=true starts with no network.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private Host host;

    @Test
    public void run() throws IOException {
        host = new Host();
        StandInServer.profiles = System.getProperty("profiles", "profiles.json");
        // Blank pieces from an empty or comma-only value are skipped; "a, b" adds "a" and "b"
        // after trimming.
        for (String prefix : System.getProperty("down", "").split(",")) {
            if (!prefix.isBlank()) {
                StandInServer.down.add(prefix.trim());
            }
        }
        // Boolean.getBoolean is true only when the property reads true, ignoring case; any other
        // value leaves the network up.
        if (Boolean.getBoolean("offline")) {
            shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        // Falls back to 8000 ms when -Dwait is absent or not a number.
        long wait = Long.getLong("wait", 8000);
        host.start(Launcher.class);
        show("start");
        host.pass(12000);
        show("after 12 s");
        // Swapped only after the splash has run on the first file; with no -Dprofiles.after the
        // current file stays.
        StandInServer.profiles = System.getProperty("profiles.after", StandInServer.profiles);
        for (String name : System.getProperty("taps", "").split(",")) {
            if (name.isBlank()) {
                continue;
            }
            // getIdentifier returns 0 for an unknown name, and a known id may have no view on the
            // current screen; either way a note is printed and both the tap and the wait are
            // skipped.
            int id = host.app.getResources().getIdentifier(name.trim(), "id", host.app.getPackageName());
            if (id == 0 || host.find(id) == null) {
                System.out.println("== no view named '" + name.trim() + "' on this screen ==");
                continue;
            }
            host.tap(id);
            host.pass(wait);
            show("tap " + name.trim() + ", then " + wait + " ms");
        }
        host.close();
    }

    private void show(String step) {
        Activity top = host.top();
        System.out.println("== " + step + " ==");
        System.out.println("screen: " + (top == null ? "none" : top.getClass().getSimpleName()));
        if (top != null) {
            print(top.getWindow().getDecorView());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only a showing one is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView());
        }
        // Nothing here resets the latest toast, so a toast from an earlier step is printed again
        // in later snapshots.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (String url : host.viewed) {
            System.out.println("opened in a viewer: " + url);
        }
        System.out.println("vpn: state " + host.vpn.getConnectionState() + ", profile " + host.vpn.getReconnectName());
        System.out.println("servers asked: " + StandInServer.requests);
        // Cleared so each snapshot lists only the requests made since the previous one.
        StandInServer.requests.clear();
    }

    private void print(View view) {
        // A hidden or gone view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without a positive id print with no name prefix.
        String name = view.getId() > 0 ? host.app.getResources().getResourceEntryName(view.getId()) + ": " : "";
        // Order matters: CompoundButton is a TextView, so it is tested first to show its on/off
        // state; an empty TextView falls through every later case and prints nothing.
        if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            System.out.println("  " + name + "\"" + button.getText() + "\" " + (button.isChecked() ? "[on]" : "[off]"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + name + "\"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // Names the image by the drawable resource it was created from.
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println("  " + name + "image " + host.app.getResources().getResourceEntryName(image));
        } else if (view instanceof ProgressBar && view.getId() > 0) {
            System.out.println("  " + name + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax());
        } else if (view instanceof AdView) {
            System.out.println("  " + name + (((AdView) view).isLoading() ? "ad requested" : "no ad requested"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

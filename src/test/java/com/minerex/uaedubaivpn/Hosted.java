/*
 * Sets up a fresh Host and a SetLocalPreferences over its app before each test and closes the host
 * after, so every subclass test starts from its own host. The helpers read a view's text, check
 * visible text, and look up the paths recorded by StandInServer.
 */
package com.minerex.uaedubaivpn;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.minerex.uaedubaivpn.localData.SetLocalPreferences;
import com.minerex.uaedubaivpn.ui.launcher.Launcher;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The tests' common part: the app in its host, with the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public abstract class Hosted {

    protected Host host;
    protected SetLocalPreferences preferences;

    @Before
    public void startHost() throws IOException {
        host = new Host();
        // Built on host.app, so it reads what the app itself stores; it must come after the host
        // exists.
        preferences = new SetLocalPreferences(host.app);
    }

    @After
    public void endHost() {
        host.close();
    }

    /** From the splash screen to the home screen, as at a start with the network up. */
    protected Activity toHome() {
        host.start(Launcher.class);
        // Waits for the stored config and git flag before stepping on; assertTrue fails the test
        // when await gives false.
        assertTrue(host.await(() -> preferences.getBaseUrl() != null && preferences.getGitEnable()));
        host.jump(4000);
        assertTrue(host.await(() -> preferences.getUserName() != null));
        host.jump(6000);
        return host.top();
    }

    protected String text(int id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    protected boolean shows(int id, String text) {
        View view = host.find(id);
        // An absent or hidden view yields false instead of throwing, so this can be polled inside
        // host.await.
        return view != null && view.isShown() && ((TextView) view).getText().toString().equals(text);
    }

    protected boolean asked(String request) {
        return StandInServer.requests.contains(request);
    }
}

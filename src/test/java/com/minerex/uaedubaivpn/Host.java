package com.minerex.uaedubaivpn;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.minerex.uaedubaivpn.core.OpenVpnService;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import standin.StandInServer;

/**
 * Plays the system's part around the app in Robolectric, for the start and the tests: it starts
 * the stand-in servers, creates the activities and the VPN service that the app starts, hands the
 * service's binder to whoever binds it, gives the VPN consent, delivers results, taps views and
 * lets app time pass while real network answers come in.
 */
public class Host {

    /**
     * Each step is both a real sleep and a clock advance.
     */
    private static final long STEP_MILLIS = 10;

    public final Application app = RuntimeEnvironment.getApplication();
    public final OpenVpnService vpn;
    /** The addresses that the app opened in a viewer. */
    public final List<String> viewed = new ArrayList<>();
    private final ServiceController<OpenVpnService> vpnController;
    /** The activities, top first. */
    private final Deque<Screen> screens = new ArrayDeque<>();

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final IntentForResult request;

        Screen(ActivityController<? extends Activity> controller, IntentForResult request) {
            this.controller = controller;
            this.request = request;
        }
    }

    public Host() throws IOException {
        StandInServer.start();
        StandInServer.requests.clear();
        StandInServer.profiles = "profiles.json";
        StandInServer.down.clear();
        // A null prepare result means consent is already given.
        ShadowVpnService.setPrepareResult(null);
        Intent bind = new Intent(app, OpenVpnService.class);
        vpnController = Robolectric.buildService(OpenVpnService.class, bind).create();
        vpn = vpnController.get();
        // bindService then hands every binder this service's LocalBinder, since the bind intent
        // has no VpnService action.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class), vpn.onBind(bind));
    }

    public Activity start(Class<? extends Activity> type) {
        // Request code -1 means no result is delivered when this activity finishes.
        return launch(new IntentForResult(new Intent(app, type), -1));
    }

    private Activity launch(IntentForResult request) {
        if (!screens.isEmpty()) {
            // Pauses the previous top, as the system does before showing a new activity.
            screens.peek().controller.pause();
        }
        try {
            Class<? extends Activity> type = Class.forName(request.intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start and resume.
            screens.push(new Screen(Robolectric.buildActivity(type, request.intent).setup(), request));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return top();
    }

    public Activity top() {
        return screens.isEmpty() ? null : screens.peek().controller.get();
    }

    /** Starts what the app asked for and ends the activities that finished. */
    private void system() {
        // Idles first, so posted work runs and queues its starts.
        shadowOf(getMainLooper()).idle();
        IntentForResult started;
        // Loops because a newly launched activity may start more from onCreate.
        while (top() != null && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() != null) {
                launch(started);
            } else if (Intent.ACTION_VIEW.equals(started.intent.getAction())) {
                viewed.add(started.intent.getDataString());
            } else {
                // the VPN consent dialog, when the consent was not given before: declined
                shadowOf(top()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            }
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            // Every start goes to the one service instance, the same one the app is bound to.
            vpnController.withIntent(service).startCommand(0, 1);
        }
        // Iterates over a copy, because screens is changed inside the loop.
        for (Screen screen : new ArrayList<>(screens)) {
            if (screen.controller.get().isFinishing()) {
                // Only the top is still resumed. The lower screens were paused at launch.
                boolean wasTop = screen == screens.peek();
                if (wasTop) {
                    screen.controller.pause();
                }
                screen.controller.stop().destroy();
                screens.remove(screen);
                if (wasTop && !screens.isEmpty()) {
                    // Results go back only for launches made with startActivityForResult, whose
                    // code is 0 or above.
                    if (screen.request.requestCode >= 0) {
                        ShadowActivity ended = shadowOf(screen.controller.get());
                        shadowOf(top()).receiveResult(screen.request.intent, ended.getResultCode(), ended.getResultIntent());
                    }
                    screens.peek().controller.resume();
                }
            }
        }
        // Idles again, so result handlers and resumes run before returning.
        shadowOf(getMainLooper()).idle();
    }

    /** Lets app time pass: the clock moves in small steps beside real time. */
    public void pass(long millis) {
        // Real sleeps let network threads answer while the clock moves 10 ms a step. 500 ms is 50
        // steps.
        for (long passed = 0; passed < millis; passed += STEP_MILLIS) {
            sleep();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            system();
        }
    }

    /** Moves the clock at once. */
    public void jump(long millis) {
        // No real time passes, so network answers can arrive only afterwards.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        system();
    }

    /** Lets real time pass with the clock standing, until the condition holds or 10 s are gone. */
    public boolean await(BooleanSupplier condition) {
        // Gives up after 10 s of real time and returns false instead of throwing.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            system();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(STEP_MILLIS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching cleared.
            Thread.currentThread().interrupt();
        }
    }

    /** The view in the showing dialog, else on the top activity. */
    public View find(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog is skipped, and views not in the dialog come from the top activity.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null ? view : top().findViewById(id);
    }

    public void tap(int id) {
        View view = find(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + app.getResources().getResourceEntryName(id) + " on the screen");
        }
        view.performClick();
        system();
    }

    public void close() {
        // Destroying the service runs onDestroy, which stops the VPN.
        vpnController.destroy();
    }
}

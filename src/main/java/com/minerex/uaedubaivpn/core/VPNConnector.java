package com.minerex.uaedubaivpn.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Locale;

/**
 * Binds to OpenVpnService and calls onUpdate on the main thread once bound and on every change
 * that the service reports.
 */
public abstract class VPNConnector {

    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    public OpenVpnService service;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because this bind's intent has no VpnService action, so onBind
            // returns LocalBinder.
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addConnector(VPNConnector.this);
            onUpdate(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /**
     * @param fromLauncher true when the splash screen binds; nothing here depends on it.
     */
    public VPNConnector(Context context, boolean fromLauncher) {
        this.context = context;
        context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    /** Called by the service on any thread. */
    void serviceUpdated() {
        // service is tested when the post runs on the main thread, so updates that arrive after
        // unbind are dropped.
        handler.post(() -> {
            if (service != null) {
                onUpdate(service);
            }
        });
    }

    public void unbind() {
        if (service != null) {
            service.removeConnector(this);
            service = null;
        }
        // Unbinds even when the service never connected.
        context.unbindService(connection);
    }

    /** The tunnel's byte counts as "down-downUnit-up-upUnit", for example "1.5-KB-0.3-KB". */
    public String getByteCount() {
        // Only while bound. service is null before connecting and after unbind.
        return withUnit(service.getBytesIn()) + "-" + withUnit(service.getBytesOut());
    }

    private static String withUnit(long bytes) {
        double value = bytes;
        int unit = 0;
        // 1536 bytes gives "1.5-KB". The loop stops at GB, so 2^40 bytes gives "1024.0-GB".
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point as ".", whatever the device locale, so the
        // "-"-separated format stays the same.
        return String.format(Locale.US, "%.1f-%s", value, UNITS[unit]);
    }
}

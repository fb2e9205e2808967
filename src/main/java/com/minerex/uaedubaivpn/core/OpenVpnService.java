/*
 * Runs one VPN connection at a time. onStartCommand looks up the profile by the UUID extra, stops
 * any current connection and starts a worker thread that opens a VpnTunnel with the credentials
 * held in ApplicationConstant. The worker publishes the tunnel and the connected state only while
 * it is still the current thread, then wakes each second to notify the bound connectors until the
 * tunnel goes down. The field connection marks the current worker: stopVPN clears it and a newer
 * start replaces it, so a stale worker closes its own tunnel and leaves the shared state alone.
 */
package com.minerex.uaedubaivpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.minerex.uaedubaivpn.VpnProfile;
import com.minerex.uaedubaivpn.utils.ApplicationConstant;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vpnengine.VpnTunnel;

/**
 * The VPN service. It starts the profile whose UUID it is given and connects, through the VPN
 * engine, to the profile's server with ApplicationConstant.PROFILE_USERNAME and PROFILE_PASSWORD.
 * Bound VPNConnectors hear of every change, and of the traffic each second while connected.
 */
public class OpenVpnService extends VpnService {

    private static final int STATE_CONNECTING = 2;
    /** The connection states that the callers test. */
    public static final int STATE_CONNECTED = 5;
    public static final int STATE_DISCONNECTED = 6;
    private static final long TRAFFIC_UPDATE_MILLIS = 1000;

    private final IBinder binder = new LocalBinder();
    private final List<VPNConnector> connectors = new CopyOnWriteArrayList<>();
    private volatile int connectionState = STATE_DISCONNECTED;
    private volatile String reconnectName;
    private volatile VpnTunnel tunnel;
    /** The thread of the connection in use; a stopped or replaced one ends quietly. */
    private Thread connection;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binds from the system with the VpnService action get the platform's binder; any other
        // intent gets the LocalBinder, which VPNConnector casts to reach this service.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as a sticky restart can deliver, or an unknown UUID returns without
        // touching the current connection.
        VpnProfile profile = intent == null ? null : ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        if (profile == null) {
            return START_NOT_STICKY;
        }
        String user = ApplicationConstant.PROFILE_USERNAME;
        String password = ApplicationConstant.PROFILE_PASSWORD;
        // Stopping, renaming and replacing the worker happen under one lock, so an older worker
        // that checks connection afterwards sees it is no longer current.
        synchronized (this) {
            stopVPN();
            reconnectName = profile.getName();
            connection = new Thread(() -> connect(profile, user, password), "vpn-connection");
            setState(STATE_CONNECTING);
            connection.start();
        }
        return START_STICKY;
    }

    private void connect(VpnProfile profile, String user, String password) {
        VpnTunnel opened;
        try {
            opened = new VpnTunnel(profile.getServerHost(), profile.getServerPort(), user, password);
        } catch (IOException e) {
            Log.e("OpenVpnService", "connect: " + e.getMessage());
            // ended acts only if this thread is still current, so a failed open that was already
            // replaced reports nothing.
            ended(null);
            return;
        }
        synchronized (this) {
            // A worker that was stopped or replaced while opening closes the tunnel it just got
            // instead of publishing it.
            if (connection != Thread.currentThread()) {
                opened.close();
                return;
            }
            tunnel = opened;
            setState(STATE_CONNECTED);
        }
        // Traffic is reported once per second; an interrupt leaves the loop in the same way as the
        // tunnel going down.
        while (opened.isUp()) {
            try {
                Thread.sleep(TRAFFIC_UPDATE_MILLIS);
            } catch (InterruptedException e) {
                break;
            }
            notifyConnectors();
        }
        ended(opened);
    }

    /** The connection failed or the server closed it. */
    private synchronized void ended(VpnTunnel opened) {
        if (connection == Thread.currentThread()) {
            connection = null;
            if (opened != null) {
                opened.close();
            }
            tunnel = null;
            setState(STATE_DISCONNECTED);
        }
    }

    public synchronized void stopVPN() {
        // Clearing connection first makes the running worker treat itself as stale at its next
        // check.
        connection = null;
        if (tunnel != null) {
            tunnel.close();
            tunnel = null;
        }
        setState(STATE_DISCONNECTED);
    }

    @Override
    public void onDestroy() {
        stopVPN();
        super.onDestroy();
    }

    public int getConnectionState() {
        return connectionState;
    }

    /** The name of the profile last started, null before. */
    public String getReconnectName() {
        return reconnectName;
    }

    public long getBytesIn() {
        // Read once into a local, so a concurrent stopVPN cannot null it between the check and the
        // call; with no tunnel the count is 0.
        VpnTunnel current = tunnel;
        return current == null ? 0 : current.getBytesIn();
    }

    public long getBytesOut() {
        VpnTunnel current = tunnel;
        return current == null ? 0 : current.getBytesOut();
    }

    void addConnector(VPNConnector connector) {
        connectors.add(connector);
    }

    void removeConnector(VPNConnector connector) {
        connectors.remove(connector);
    }

    private void setState(int state) {
        connectionState = state;
        notifyConnectors();
    }

    private void notifyConnectors() {
        for (VPNConnector connector : connectors) {
            connector.serviceUpdated();
        }
    }
}

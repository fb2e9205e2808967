/*
 * Turns a server domain string into a host and port, gives each entry a random UUID that
 * identifies it for lookups, and orders entries by the full domain string.
 */
package com.minerex.uaedubaivpn;

import java.util.UUID;

/**
 * One VPN server entry, made from a profile's domain: "host" or "host:port". Sorted by name.
 */
public class VpnProfile implements Comparable<VpnProfile> {

    private static final int DEFAULT_PORT = 1194;

    private final UUID uuid = UUID.randomUUID();
    private final String name;
    private final String serverHost;
    private final int serverPort;

    public VpnProfile(String domain) {
        name = domain;
        int colon = domain.lastIndexOf(':');
        serverHost = colon < 0 ? domain : domain.substring(0, colon);
        // The split is at the last colon: "host:443" gives host "host" and port 443, and a bare
        // "host" gets port 1194; a port part that is not a number makes parseInt throw
        // NumberFormatException.
        serverPort = colon < 0 ? DEFAULT_PORT : Integer.parseInt(domain.substring(colon + 1));
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getServerHost() {
        return serverHost;
    }

    public int getServerPort() {
        return serverPort;
    }

    @Override
    public int compareTo(VpnProfile other) {
        return name.compareTo(other.name);
    }
}

/*
 * Keeps created profiles in insertion order, keyed by the string form of each profile's random
 * UUID, the same string OpenVpnService looks up from its start intent; get returns null for
 * unknown or deleted keys.
 */
package com.minerex.uaedubaivpn.core;

import com.minerex.uaedubaivpn.VpnProfile;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the VPN profiles by UUID.
 */
public class ProfileManager {

    private static final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static VpnProfile create(String domain) {
        VpnProfile profile = new VpnProfile(domain);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static Collection<VpnProfile> getProfiles() {
        return profiles.values();
    }

    public static VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }

    public static void delete(String uuid) {
        profiles.remove(uuid);
    }
}

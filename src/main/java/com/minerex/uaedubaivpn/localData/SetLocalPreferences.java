/*
 * Wraps one private SharedPreferences file with a getter and a setter per setting. Each setter
 * writes through commit, so a read right after a set returns the new value. Strings default to
 * null, and the boolean flags default to false except the ad flag.
 */
package com.minerex.uaedubaivpn.localData;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings. Strings are null until set; the ad flag is true until set.
 */
public class SetLocalPreferences {

    private final SharedPreferences preferences;

    public SetLocalPreferences(Context context) {
        // Every instance opens the same file name, so values written through one instance are seen
        // by any other.
        preferences = context.getSharedPreferences("vpn_preferences", Context.MODE_PRIVATE);
    }

    private void putString(String key, String value) {
        // commit, unlike apply, has finished writing to disk when the setter returns, at the cost
        // of blocking the calling thread.
        preferences.edit().putString(key, value).commit();
    }

    private void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public String getBaseUrl() {
        // ConnectTest points this at a server where nothing listens, which makes profile requests
        // fall back to the Git base URL.
        return preferences.getString("base_url", null);
    }

    public void setBaseUrl(String baseUrl) {
        putString("base_url", baseUrl);
    }

    public String getGitBaseUrl() {
        return preferences.getString("git_base_url", null);
    }

    public void setGitBaseUrl(String gitBaseUrl) {
        putString("git_base_url", gitBaseUrl);
    }

    public boolean getGitEnable() {
        return preferences.getBoolean("git_enable", false);
    }

    public void setGitEnable(boolean gitEnable) {
        putBoolean("git_enable", gitEnable);
    }

    public String getStartUserDomain() {
        return preferences.getString("start_user_domain", null);
    }

    public void setStartUserDomain(String domain) {
        putString("start_user_domain", domain);
    }

    public String getStartUserName() {
        return preferences.getString("start_user_name", null);
    }

    public void setStartUserName(String userName) {
        putString("start_user_name", userName);
    }

    public String getStartUserPass() {
        return preferences.getString("start_user_pass", null);
    }

    public void setStartUserPass(String password) {
        putString("start_user_pass", password);
    }

    public boolean getAdEnable() {
        // The stored key is "add_enable"; a different key would leave stored values unread, and
        // the flag would fall back to true.
        return preferences.getBoolean("add_enable", true);
    }

    public void setAdEnable(boolean adEnable) {
        putBoolean("add_enable", adEnable);
    }

    public void setFirebase(boolean firebase) {
        putBoolean("firebase", firebase);
    }

    public String getUserName() {
        return preferences.getString("user_name", null);
    }

    public void setUserName(String userName) {
        putString("user_name", userName);
    }

    public String getUserPassword() {
        return preferences.getString("user_password", null);
    }

    public void setUserPassword(String password) {
        putString("user_password", password);
    }

    public String getUserDomain() {
        return preferences.getString("user_domain", null);
    }

    public void setUserDomain(String domain) {
        putString("user_domain", domain);
    }

    public String getMyIp() {
        // ConnectTest stores a different address here to make the app ask for a new profile
        // instead of using the cached credentials.
        return preferences.getString("my_ip", null);
    }

    public void setMyIp(String myIp) {
        putString("my_ip", myIp);
    }

    public boolean getFastSwitch() {
        return preferences.getBoolean("fast_switch", false);
    }

    public void setFastSwitch(boolean fast) {
        putBoolean("fast_switch", fast);
    }

    /** false for OpenVPN, true for IPsec. */
    public boolean getUserSettings() {
        return preferences.getBoolean("user_settings", false);
    }

    public void setUserSettings(boolean ipsec) {
        putBoolean("user_settings", ipsec);
    }
}

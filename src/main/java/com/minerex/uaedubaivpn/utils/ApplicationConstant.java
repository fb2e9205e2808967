package com.minerex.uaedubaivpn.utils;

public class ApplicationConstant {

    /** The Git host that serves the file holding the second base URL (the stand-in server here). */
    public static final String BASIC_CALL_GIT = "http://localhost:8765/git/";
    /** That file's path on the Git host. */
    public static final String BASIC_CALL = "uaedubaivpn/main/base.json";

    /** The profile in use: its server domain and credentials, set at run time. */
    public static String PROFILE_DOMAIN;
    /**
     * Null until set. OpenVpnService reads both when a start command arrives, so they must be set
     * before it.
     */
    public static String PROFILE_USERNAME;
    public static String PROFILE_PASSWORD;
}

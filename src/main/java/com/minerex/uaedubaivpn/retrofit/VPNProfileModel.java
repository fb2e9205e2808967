package com.minerex.uaedubaivpn.retrofit;

/**
 * A profile answer: the VPN server's domain and credentials, the caller's address, and a notice
 * (redirect with message and url, or error with errorLog).
 */
public class VPNProfileModel {

    /**
     * Gson fills these fields by name, so they must match the JSON keys. Missing strings stay null
     * and missing booleans false.
     */
    private String username;
    private String password;
    private String domain;
    private String myip;
    private boolean redirect;
    private boolean error;
    private String message;
    private String url;
    private String errorLog;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    public String getMyip() {
        return myip;
    }

    public boolean getRedirect() {
        return redirect;
    }

    public boolean getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    public String getErrorLog() {
        return errorLog;
    }
}

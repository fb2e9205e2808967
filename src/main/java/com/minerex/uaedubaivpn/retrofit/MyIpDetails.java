package com.minerex.uaedubaivpn.retrofit;

public class MyIpDetails {

    /** The device's public address as the server sees it. */
    private String youare;

    /**
     * Gson fills youare by field name, so renaming the field breaks parsing. A missing key leaves
     * null.
     */
    public String getYouare() {
        return youare;
    }
}

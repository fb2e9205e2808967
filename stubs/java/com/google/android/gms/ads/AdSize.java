// Stand-in for Google Mobile Ads (not served by the reachable registries): no ad ever loads.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize MEDIUM_RECTANGLE = new AdSize();
}

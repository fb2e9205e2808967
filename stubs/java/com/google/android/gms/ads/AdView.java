// Stand-in for Google Mobile Ads (not served by the reachable registries): no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdRequest request;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Ignored; the SDK would call the listener back.
     */
    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }

    /** True once an ad was asked for: the request stays outstanding. */
    public boolean isLoading() {
        return request != null;
    }
}

// Stand-in for the Google Mobile Ads banner view (not a rebuild of it): an empty View that keeps
// the last request it was asked to load. It shows nothing and makes no network calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }

    /**
     * The library's AdView has no getter for the loaded request.
     */
    public AdRequest getRequest() {
        return this.request;
    }
}

// Stand-in for the AdMob SDK's AdView: an ad service is not rebuilt here. It is an empty view;
// loadAd makes no network call and loads nothing.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

    public AdView(Activity activity, AdSize adSize, String publisherId) {
        super(activity);
    }

    public void loadAd(AdRequest request) {
    }
}

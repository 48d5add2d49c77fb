// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): the callbacks an ad reports to.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}

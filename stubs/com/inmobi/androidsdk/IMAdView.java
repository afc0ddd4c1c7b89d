/*
 * Plain stand-in for the InMobi ad SDK's banner view, a host service that is not rebuilt here:
 * it requests and serves no ad, so its listener is never told that an ad arrived.
 */
package com.inmobi.androidsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class IMAdView extends View {

    public IMAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing here, whereas the SDK sets its ad refresh period.
     */
    public void setRefreshInterval(int seconds) {
    }

    public void setIMAdRequest(IMAdRequest request) {
    }

    public void setIMAdListener(IMAdListener listener) {
    }
}

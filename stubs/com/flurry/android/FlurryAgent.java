/*
 * Plain stand-in for the Flurry analytics SDK, a host service that is not rebuilt here: the app's
 * session calls run and nothing is recorded or sent.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    /**
     * Empty in this stub, whereas the Flurry SDK starts an analytics session here.
     */
    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}

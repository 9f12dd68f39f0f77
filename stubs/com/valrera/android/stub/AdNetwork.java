/*
 * Stand-in for the ad network, whose SDK and servers can't be had here. It knows the placements
 * that the app registered at init; showing one logs "show <placement>" under the tag "AdNetwork",
 * reports play at once and close when the ad's AD_LENGTH has run, on the UI thread. Any other
 * placement, or no activity to show on, is reported as an error.
 */
package com.valrera.android.stub;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdNetwork {
    public interface Listener {
        void onPlay();

        void onClose();

        void onError(String error);
    }

    public static final long AD_LENGTH = 15 * 1000;
    private static final Set<String> placements = new HashSet<>();

    public static synchronized void init(Context context, String appId, String... placementIds) {
        placements.clear();
        placements.addAll(Arrays.asList(placementIds));
    }

    public static synchronized void show(Activity activity, String placementId, Listener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (activity == null || !placements.contains(placementId)) {
            handler.post(() -> listener.onError("no ad for placement " + placementId));
            return;
        }
        Log.i("AdNetwork", "show " + placementId);
        handler.post(listener::onPlay);
        handler.postDelayed(listener::onClose, AD_LENGTH);
    }
}

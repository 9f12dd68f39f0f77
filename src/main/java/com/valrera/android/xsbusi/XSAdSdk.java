/*
 * Plays the SDK's ads on the ad network: the placement comes from ATAdID for the ad's type, and
 * the network's play, close and error reach the caller's VideoRewardCallback on the UI thread.
 * An ad shown within AD_CD of the last one is refused with onAdCD unless it ignores the cooldown.
 */
package com.valrera.android.xsbusi;

import android.os.SystemClock;

import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.mediation.AdVideoHelper;
import com.valrera.android.sdk.mediation.topon.ATAdID;
import com.valrera.android.stub.AdNetwork;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

public class XSAdSdk {
    public interface VideoRewardCallback {
        void onAdPlay();

        void onAdOver();

        void onAdError();

        void onAdCD();
    }

    private static final long AD_CD = 30 * 1000;
    private static long lastShowTime;

    /**
     * Registers the app and its placements with the ad network.
     */
    static void init() {
        AdNetwork.init(XSBusi.context, ATAdID.APPID, ATAdID.getAdID(ATAdID.FULL_VIDEO), ATAdID.getAdID(ATAdID.REWARD_VIDEO), ATAdID.getAdID(ATAdID.INTERSTITIAL));
    }

    public static void showAd(AdData adData, VideoRewardCallback callback) {
        long now = SystemClock.elapsedRealtime();
        if (!adData.isCdIgnor() && lastShowTime != 0 && now - lastShowTime < AD_CD) {
            callback.onAdCD();
            return;
        }
        lastShowTime = now;
        AdNetwork.show(AdVideoHelper.mainActivity.get(), ATAdID.getAdID(adData.getType()), new AdNetwork.Listener() {
            @Override
            public void onPlay() {
                callback.onAdPlay();
            }

            @Override
            public void onClose() {
                callback.onAdOver();
            }

            @Override
            public void onError(String error) {
                XSSDKDebug.onError("AD_ERROR " + error);
                callback.onAdError();
            }
        });
    }

    public static void showInterVideo(String scene) {
        AdNetwork.show(AdVideoHelper.mainActivity.get(), ATAdID.getAdID(ATAdID.INTERSTITIAL), new AdNetwork.Listener() {
            @Override
            public void onPlay() {
                XSSdk.onEvent("inter_show", "{\"scene\":\"" + scene + "\"}");
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onError(String error) {
                XSSDKDebug.onError("AD_ERROR " + scene + " " + error);
            }
        });
    }
}

/*
 * Maps an ad type string to a TopOn placement ID, using per-channel overrides from the static maps
 * when present. Full-video lookups consult hashMapFull and reward lookups hashMapReward under the
 * current channel; interstitial, native and banner have no overrides. The fixed-ID getters bypass
 * both maps and the channel entirely.
 */
package com.valrera.android.sdk.mediation.topon;

import com.valrera.android.sdk.utils.ChannelTools;

import java.util.HashMap;

public class ATAdID {
    public static final String APPID="YOUR_TOPON_APP_ID";
    public static final String APP_SECRET="YOUR_TOPON_APP_KEY";
    public static final String FULL_VIDEO= "full_video";
    public static final String REWARD_VIDEO = "reward_video";
    public static final String BANNER_AD = "banner";
    public static final String NATIVE_AD = "native";
    public static final String INTERSTITIAL = "interstitial";
    private static final String FULL_PLACEMENTID ="b1f20g3a579p48";
    private static final String REWARD_PLACEMENTID = "b1f20g3a579jsp";
    private static final String REWARD_PLACEMENTID2 = "b1f20g3a579mom";
    private static final String INTERSTITIAL_PLACEMENTID = "b1f20g3a579bi9";
    private static final String NATIVE_PLACEMENTID ="b6221b270ef682";
    private static final String BANNER_PLACEMENTID ="b6221b271eda6d";
    public static final String SPLASH_PLACEMENTID = "b1f20g3a579gp7";

    /**
     * Per-channel full-video placement overrides, keyed by the value of ChannelTools.getChannel();
     * nothing here fills it.
     */
    public static HashMap<String,String> hashMapFull = new HashMap<>();
    /**
     * Per-channel reward-video overrides keyed by channel.
     */
    public static HashMap<String,String> hashMapReward = new HashMap<>();

    public static void init(){
    }

    /**
     * The full and reward branches fall back to their built-in placement when the map has no entry
     * for the channel or maps it to null.
     */
    public static String getAdID(String adType){
        String channel = ChannelTools.getChannel();
        if(adType.equals(FULL_VIDEO)){
            return hashMapFull.get(channel)==null?FULL_PLACEMENTID:hashMapFull.get(channel);
        }else if(adType.equals(REWARD_VIDEO)){
            return hashMapReward.get(channel)==null?REWARD_PLACEMENTID:hashMapReward.get(channel);
        }else if(adType.equals(INTERSTITIAL)){
            return INTERSTITIAL_PLACEMENTID;
        }else if(adType.equals(NATIVE_AD)){
            return NATIVE_PLACEMENTID;
        }else if(adType.equals(BANNER_AD)){
            return BANNER_PLACEMENTID;
        }
        // Any type not matched above, such as SPLASH_PLACEMENTID's use, yields null; callers must
        // handle it.
        return null;
    }

    /**
     * Returns the fixed ID without any channel lookup.
     */
    public static String getRewardAdId(){
        return REWARD_PLACEMENTID;
    }

    public static String getReward2AdId(){
        return REWARD_PLACEMENTID2;
    }

    public static String getInterAdId(){
        return INTERSTITIAL_PLACEMENTID;
    }

}

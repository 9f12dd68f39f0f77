/*
 * The game's activity, set at the SDK's start, on which ads and the reward toast are shown.
 */
package com.valrera.android.sdk.mediation;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class AdVideoHelper {
    public static WeakReference<Activity> mainActivity;
}

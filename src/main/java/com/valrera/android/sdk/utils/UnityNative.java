/*
 * What the game's engine side reads of the SDK: the device id shown as the user id, whether the
 * user is bound to Wx, and analytics events.
 */
package com.valrera.android.sdk.utils;

import android.provider.Settings;

import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.XSSdk;

public class UnityNative {
    public static String getTdid() {
        return Settings.Secure.getString(XSBusi.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean hasRegister() {
        return XSBusiSdk.isWXBind();
    }

    public static void OnEvent(String event) {
        XSSdk.onEvent(event, "{}");
    }

    public static void OnEventString(String event, String json) {
        XSSdk.onEvent(event, json);
    }
}

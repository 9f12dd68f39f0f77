/*
 * Logs the SDK's error codes under the tag "XSSDKDebug".
 */
package com.valrera.android.xsbusi.utils;

import android.util.Log;

public class XSSDKDebug {
    public static void onError(String error) {
        Log.e("XSSDKDebug", error);
    }
}

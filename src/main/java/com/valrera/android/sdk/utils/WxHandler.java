/*
 * Wx sign-in results for the screens; XSBusiSdk.wxBind answers on the UI thread.
 */
package com.valrera.android.sdk.utils;

public class WxHandler {
    public interface WXLoginResultCallback {
        void onWxBindSuccess();

        void onWxBindError(String msg);
    }
}

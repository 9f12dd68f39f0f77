/*
 * Stand-in for Wx sign-in, which needs the Wx app and its servers. It answers, as Wx does once
 * the user agrees, a one-time auth code for this device, which the SDK hands to the game server
 * to bind.
 */
package com.valrera.android.stub;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class WxSignIn {
    public interface Listener {
        void onCode(String code);

        void onError(String msg);
    }

    public static void signIn(Context context, Listener listener) {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        listener.onCode(UUID.nameUUIDFromBytes(("" + device + System.nanoTime()).getBytes()).toString());
    }
}

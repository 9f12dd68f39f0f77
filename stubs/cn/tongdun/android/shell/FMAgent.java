/*
 * Stand-in for the device-fingerprint SDK that WithdrawServiceV8 asks for a "blackBox" token
 * before each withdrawal; no registry serves it. After init, onEvent answers a token derived
 * from the device and the app; before init it answers "".
 */
package cn.tongdun.android.shell;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FMAgent {
    public static final String ENV_PRODUCTION = "production";
    private static String blackBox = "";

    public static synchronized void init(Context context, String env) {
        String device = Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.FINGERPRINT + "|"
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "|"
                + context.getPackageName() + "|" + env;
        try {
            StringBuilder token = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(device.getBytes(StandardCharsets.UTF_8))) {
                token.append(String.format("%02x", b));
            }
            blackBox = token.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized String onEvent(Context context) {
        return blackBox;
    }
}

/*
 * Shows toasts that cannot crash the app: on Android 7.1 a toast whose window token is gone
 * throws from the toast's own handler, so hook wraps that handler to drop the exception.
 */
package com.valrera.android.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;

public class SafeToast {
    public static void show(Context context, CharSequence text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        hook(toast);
        toast.show();
    }

    public static void hook(Toast toast) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
            return;
        }
        try {
            Field tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            Object tn = tnField.get(toast);
            Field handlerField = tn.getClass().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
            Handler handler = (Handler) handlerField.get(tn);
            handlerField.set(tn, new Handler(handler.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        handler.handleMessage(msg);
                    } catch (WindowManager.BadTokenException e) {
                        // the toast's window is gone: nothing to show
                    }
                }
            });
        } catch (ReflectiveOperationException e) {
            // a toast without these fields has no such crash
        }
    }
}

/*
 * A click that briefly shrinks the view before its listener runs.
 */
package com.valrera.android.sdk.utils;

import android.view.View;

public class ScaleClicker {
    public static void setView(View view, View.OnClickListener onClickListener) {
        view.setOnClickListener(v -> {
            v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(80)
                    .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(80));
            onClickListener.onClick(v);
        });
    }
}

/*
 * Wraps a view's click listener so that rapid repeat clicks are dropped and each accepted click
 * plays the click sound before the caller's listener runs.
 */
package com.valrera.android.sdk.utils;

import android.view.View;

import com.valrera.android.sdk.R;
import com.valrera.android.xsbusi.utils.Utils;

public class MusicClicker {
    private View.OnClickListener onClickListener;
    private View view;

    /**
     * Each call installs a fresh wrapper, replacing any listener already on the view.
     */
    public static void setView(View view, View.OnClickListener onClickListener){
        new MusicClicker(view,onClickListener).setClickListener();
    }

    private MusicClicker(View view, View.OnClickListener listener){
        this.view=view;
        this.onClickListener=listener;
    }

    private void setClickListener(){
        view.setOnClickListener(v -> {
            if (Utils.isFastClick()){
                return;
            }else{
                // The sound starts before the delegate runs, so it plays even if the delegate
                // throws.
                MediaHelper.getInstance().mediaPlay(view.getContext(),R.raw.click);
                onClickListener.onClick(v);
            }
        });
    }
}

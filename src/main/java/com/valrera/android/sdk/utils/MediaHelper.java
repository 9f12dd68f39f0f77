/*
 * Plays short sounds from raw resources; a sound that cannot be loaded is skipped.
 */
package com.valrera.android.sdk.utils;

import android.content.Context;
import android.media.MediaPlayer;

public class MediaHelper {
    private static final MediaHelper INSTANCE = new MediaHelper();

    public static MediaHelper getInstance() {
        return INSTANCE;
    }

    public void mediaPlay(Context context, int rawRes) {
        MediaPlayer player = MediaPlayer.create(context, rawRes);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}

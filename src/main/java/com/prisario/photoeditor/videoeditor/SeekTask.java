/*
 * Moves a MediaPlayer to a position in milliseconds on a background thread, holding the player's
 * monitor while the seek call runs so that other code synchronizing on the same player waits.
 */
package com.prisario.photoeditor.videoeditor;

import android.media.MediaPlayer;
import android.os.AsyncTask;

/**
 * 视频裁剪快速定位任务
 *
 */

public class SeekTask extends AsyncTask<Void, Void, Void> {
    private final MediaPlayer player;
    private int position;

    public SeekTask(MediaPlayer player, int position) {
        this.player = player;
        this.position = position;
    }

    @Override
    protected Void doInBackground(Void... params) {
        synchronized (player) {
            if (null != player) {
                player.seekTo(position);
            }
        }
        return null;
    }
}

/*
 * Helpers for clip metadata and time display. formatDuration turns a count of seconds into
 * zero-padded hours:minutes:seconds. getVideoInfo reads the rotation from a MediaMetadataRetriever
 * and the frame size from a prepared MediaPlayer. The retriever is a single lazily created static
 * instance shared by every caller, so its data source is whatever was set last.
 */
package com.prisario.photoeditor.videoeditor;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import java.io.IOException;

public class MediaUtils {

    public static MediaMetadataRetriever sharedRetriever;

    /**
     * 格式化时间显示
     */
    public static String formatDuration(int s) {
        if (s <= 0) {
            return "00:00:00";
        }
        // Example for 3725 s: min = 62 and hour = 1, then min becomes 2 and second = 3725 - 3600 -
        // 120 = 5, giving 01:02:05.
        int min = s / 60;
        int hour = min / 60;
        if (hour > 99) {
            return "99:59:59";
        }
        min = min % 60;
        int second = s - hour * 3600 - min * 60;

        return padTwoDigits(hour) + ":" + padTwoDigits(min) + ":" + padTwoDigits(second);
    }


    /**
     * 如果是个位数，前面加0
     */
    public static String padTwoDigits(int digit) {
        // Negative values and values of 10 or more come back without padding.
        return (digit >= 0 && digit < 10) ? "0" + digit : "" + digit;
    }

    public static ClipInfo getVideoInfo(VideoItem item) {
        int rotation = 0;//视频旋转角度
        if (item != null) {
            MediaMetadataRetriever retriever = getRetriever();
            retriever.setDataSource(item.getPath());
            String rot = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (rot != null && !rot.equals("")) {
                rotation = Integer.parseInt(rot);
            }

            MediaPlayer player = new MediaPlayer();
            try {
                player.setDataSource(item.getPath());
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            int width = player.getVideoWidth();
            int height = player.getVideoHeight();
            player.stop();
            player.release();
            return new ClipInfo(width, height, rotation);
        } else {
            // A null item gives a zero size and rotation instead of throwing.
            return new ClipInfo(0, 0, 0);
        }
    }


    public static MediaMetadataRetriever getRetriever() {
        if (sharedRetriever == null) {
            sharedRetriever = new MediaMetadataRetriever();
        }
        return sharedRetriever;
    }
}

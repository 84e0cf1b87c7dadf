/*
 * Static UI and storage helpers for the photo editor. They build a round-capped loading spinner,
 * report free external storage, fill a toolbar item's icon and label, and show the dialog used
 * when the sticker limit is reached.
 */
package com.prisario.photoeditor.photoeditor.util;

import android.content.Context;
import android.graphics.Paint;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisario.photoeditor.R;
import com.lb.library.DensityUtil;

public class PhotoEditorUtils {

    /**
     * Builds a spinner with a 5dp stroke and 20dp radius, converted to pixels for the device,
     * coloured with the app's blue.
     */
    public static CircularProgressDrawable createProgressDrawable(Context context) {
        CircularProgressDrawable drawable = new CircularProgressDrawable(context);
        drawable.setStrokeWidth(DensityUtil.dp2px(context, 5f));
        drawable.setStrokeCap(Paint.Cap.ROUND);
        drawable.setCenterRadius(DensityUtil.dp2px(context, 20f));
        drawable.setColorSchemeColors(context.getResources().getColor(R.color.this_blue));
        return drawable;
    }

    /**
     * Returns the free bytes on external storage when it is mounted. It returns -2 while the media
     * is being checked, -3 if StatFs throws, and -1 for every other state, including read-only
     * mounts.
     */
    public static long getAvailableStorage() {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_CHECKING.equals(status)) {
            return -2;
        }
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            try {
                StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
                // The product is computed as a long so large volumes don't overflow int, e.g. 1000
                // blocks * 4096 = 4096000 bytes.
                long availableBlocks = statFs.getAvailableBlocks();
                return availableBlocks * statFs.getBlockSize();             // 可用大小
            } catch (Exception e) {
                e.printStackTrace();
                return -3;
            }
        }
        return -1;
    }

    /**
     * name is a string resource id; setButtonText below takes the label as a String instead.
     */
    public static void setButton(LinearLayout editToolbarItem, int icon, int name) {
        ((AppCompatImageView) editToolbarItem.findViewById(R.id.btn_icon)).setImageResource(icon);
        ((TextView) editToolbarItem.findViewById(R.id.btn_name)).setText(name);
    }

    public static void setButtonText(LinearLayout editToolbarItem, int icon, String name) {
        ((AppCompatImageView) editToolbarItem.findViewById(R.id.btn_icon)).setImageResource(icon);
        ((TextView) editToolbarItem.findViewById(R.id.btn_name)).setText(name);
    }

    /**
     * Called by the sticker fragment when the canvas is full; the OK button has no listener, so
     * tapping it only dismisses the dialog.
     */
    public static void showStickerTips(Context context) {
        new AlertDialog.Builder(context).setTitle(R.string.photoeditor_sticker_tips_title).
                setMessage(R.string.photoeditor_sticker_tips_msg).
                setPositiveButton(R.string.photoeditor_sticker_tips_ok, null).show();
    }
}

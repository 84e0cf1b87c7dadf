/*
 * Two image helpers: one turns a file or media Uri into a file path, the other is a separable box
 * blur over an int pixel array. The blur copies the pixels out, runs a horizontal pass into a
 * scratch array and a vertical pass back, then writes the result into a new ARGB_8888 bitmap. src
 * is only read.
 */
package com.prisario.photoeditor.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

public class BitmapUtils {

    /**
     * File path of a file:// Uri or of a media content:// Uri; null when it cannot be resolved.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // Any other scheme is looked up through the media DATA column. A resolver error is
            // printed and, like an empty cursor, ends in null.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Box blur of the given radius, horizontal then vertical pass, in plain Java. The result has
     * the size of src.
     */
    public static Bitmap blurBitmap(Context context, Bitmap src, int radius) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] temp = new int[w * h];
        // One routine serves both passes by swapping roles. Here each of the h rows has w pixels 1
        // apart, with rows w apart. The next call treats each of the w columns as h pixels w
        // apart, with columns 1 apart.
        boxBlur(pixels, temp, w, h, 1, w, radius);
        boxBlur(temp, pixels, h, w, w, 1, radius);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Blurs lines of length len (step between pixels) that start lineStep apart, in into out.
     */
    private static void boxBlur(int[] in, int[] out, int len, int lines, int step, int lineStep, int radius) {
        int[] sum = new int[4];
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            sum[0] = sum[1] = sum[2] = sum[3] = 0;
            // Primes the window for output 0. clamp repeats the edge pixel, so with radius 1 a row
            // 0, 30, 60 starts with the sum 0+0+30.
            for (int i = -radius; i <= radius; i++) {
                add(sum, in[base + clamp(i, len) * step], 1);
            }
            int count = 2 * radius + 1;
            for (int i = 0; i < len; i++) {
                // Integer average per channel, repacked as ARGB. Each average is at most 255, so
                // the shifted fields never overlap; in the example, 30/3 gives 10.
                out[base + i * step] = (sum[0] / count) << 24 | (sum[1] / count) << 16 | (sum[2] / count) << 8 | sum[3] / count;
                // Slides the window by one pixel, dropping the one leaving on the left and adding
                // the one entering on the right, so the cost per line does not grow with radius.
                add(sum, in[base + clamp(i - radius, len) * step], -1);
                add(sum, in[base + clamp(i + radius + 1, len) * step], 1);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }

    private static void add(int[] sum, int color, int sign) {
        // >>> keeps alpha unsigned, where >> would carry the top bit into the sum.
        sum[0] += sign * (color >>> 24);
        sum[1] += sign * ((color >> 16) & 0xff);
        sum[2] += sign * ((color >> 8) & 0xff);
        sum[3] += sign * (color & 0xff);
    }
}

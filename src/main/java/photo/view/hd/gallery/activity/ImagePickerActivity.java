/*
 * Sets the picture at the intent's URI as the wallpaper. It decodes the picture twice, first for
 * its bounds only and then down-sampled from them. It turns the bitmap by the orientation in the
 * picture's content row and hands it to WallpaperManager. A toast reports the outcome, RESULT_OK
 * is set only on success, and the activity finishes in either case without showing a screen.
 */
package photo.view.hd.gallery.activity;

import android.app.WallpaperManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import photo.view.hd.gallery.R;
import photo.view.hd.gallery.activity.base.BaseActivity;
import photo.view.hd.gallery.tool.MediaUtils;

/**
 * Takes the picture attached to its intent (ATTACH_DATA) and sets it as the wallpaper.
 */
public class ImagePickerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds the first decode returns no bitmap but fills outWidth and
            // outHeight, which sampleSize reads; each decode opens its own stream because a
            // consumed stream cannot be rewound.
            options.inJustDecodeBounds = true;
            decode(uri, options);
            // Down-sampled to at most twice the screen, as the wallpaper needs no more.
            int max = 2 * Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
            options.inSampleSize = MediaUtils.sampleSize(options, max);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decode(uri, options);
            // decodeStream returns null for data it cannot decode; throwing here routes that case
            // to the same failure toast as any other error.
            if (bitmap == null) {
                throw new IOException("not a picture: " + uri);
            }
            // Turned as the grid shows it: by the orientation of the picture's media store row.
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation(uri));
            // The filter flag smooths the rotated pixels; with an orientation of 0 the matrix is
            // the identity.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            WallpaperManager.getInstance(this).setBitmap(bitmap);
            Toast.makeText(this, R.string.wallpaper_set, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
        } catch (Exception e) {
            Toast.makeText(this, R.string.wallpaper_failed, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * Reads the ORIENTATION column of the URI's row; a null cursor or an empty result gives 0, so
     * such pictures are left as they are.
     */
    private int orientation(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.ORIENTATION}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * Opens a fresh stream for each call and closes it when the decode returns, so the bounds pass
     * and the pixel pass never share a stream.
     */
    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}

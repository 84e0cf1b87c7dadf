package com.prisario.photoeditor.photoeditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bumptech.glide.Glide;
import com.prisario.photoeditor.model.EditorLauncher;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import stubs.media.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/** The editor as the gallery's Edit opens it, on a 400x400 picture of four coloured quadrants. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class EditorTestSupport {
    protected static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE, YELLOW = Color.YELLOW;
    protected File root;
    protected Activity gallery;

    @Before
    public void setUpStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(root, 1 << 16, 1 << 16, 1 << 16);
        MediaStoreProvider.register();
        // the history is process-wide and outlives the previous test's editor
        BitmapCache.getInstance().reset();
    }

    @After
    public void tearDownGlide() {
        Glide.tearDown();
    }

    /** Top-left red, top-right green, bottom-left blue, bottom-right yellow. */
    protected File quadrants() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                bitmap.setPixel(x, y, y < 200 ? (x < 200 ? RED : GREEN) : (x < 200 ? BLUE : YELLOW));
            }
        }
        File file = new File(root, "DCIM/Camera/quad.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The gallery's Edit on the file: the editor with its picture loaded as history step 1. */
    protected ActivityController<PhotoEditorActivity> openEditor(File file) {
        gallery = Robolectric.buildActivity(Activity.class).setup().get();
        EditorLauncher.openEditor(gallery, Uri.parse("file://" + file.getPath()), 0);
        Intent intent = shadowOf(gallery).getNextStartedActivityForResult().intent;
        ActivityController<PhotoEditorActivity> controller = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup();
        waitFor(() -> BitmapCache.getInstance().getStepCount() == 1);
        return controller;
    }

    /** Runs the main looper and waits for background work until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowMainLooper().idle();
                Thread.sleep(5);
            }
            shadowMainLooper().idle();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        shadowMainLooper().idle();
    }

    /** A finger drag across the view, in view coordinates. */
    protected static void drag(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y2, 0));
        shadowMainLooper().idle();
    }

    /** Taps Save and waits for the detail screen; gives the intent that starts it. */
    protected Intent save(PhotoEditorActivity editor) {
        // the started-activity lists are app-wide and keep what the detail screen started (share, set as)
        shadowOf(editor).clearNextStartedActivities();
        click(editor, com.prisario.photoeditor.R.id.main_save);
        waitFor(() -> shadowOf(editor).peekNextStartedActivityForResult() != null);
        return shadowOf(editor).getNextStartedActivityForResult().intent;
    }

    /** The saved picture the media store knows under the detail screen's Uri. */
    protected Bitmap savedPicture(Intent detail) {
        String path = com.prisario.photoeditor.model.BitmapUtils.getRealPathFromUri(gallery, detail.getData());
        assertTrue(path, path.endsWith(".jpg") && new File(path).isFile());
        return BitmapFactory.decodeFile(path);
    }

    protected static void assertColor(int expected, int actual) {
        int d = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(String.format("expected #%08x, got #%08x", expected, actual), d < 60);
    }

    protected static void assertSize(int w, int h, Bitmap bitmap) {
        assertEquals(w + "x" + h, bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}

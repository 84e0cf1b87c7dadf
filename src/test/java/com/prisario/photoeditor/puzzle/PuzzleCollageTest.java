/*
 * Runs the gallery's collage flow end to end under Robolectric with native graphics. setUp writes
 * five JPEGs into two folders of the shadow external storage, with modification times one second
 * apart, and registers a stub media store provider. openSelect launches the selection screen
 * through EditorLauncher from a bare activity, and openEditor taps grid cells and builds
 * PuzzleActivity from the intent the start button fires. Background work is awaited by idleUntil,
 * which idles every looper between short sleeps. Results are read from saved files, the media
 * store, toasts and started intents.
 */
package com.prisario.photoeditor.puzzle;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.prisario.photoeditor.R;
import com.prisario.photoeditor.model.EditorLauncher;
import com.prisario.photoeditor.model.download.DownloadProgressView;
import com.prisario.photoeditor.puzzle.editor.PuzzleActivity;
import com.prisario.photoeditor.puzzle.editor.template.TableLayout;
import com.prisario.photoeditor.puzzle.select.PuzzleSelectActivity;
import com.prisario.photoeditor.puzzle.share.PuzzleShareActivity;
import com.prisario.photoeditor.view.photoview.PhotoView;
import com.prisario.photoeditor.view.sticker.StickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import stubs.download.AssetServer;
import stubs.media.MediaStoreProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/**
 * The collage from the gallery's Collage tool: photos of two folders (all newest first: two, red, green, blue,
 * two2; "two" and "two2" are black on the left half and white on the right).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleCollageTest {
    /**
     * Grid positions in newest-first order; the ages 1 to 5 given in setUp put "two" at 0 and
     * "two2" at 4.
     */
    private static final int TWO = 0, RED = 1, GREEN = 2, BLUE = 3, TWO2 = 4;
    private Context app;
    private File root;
    private Activity gallery;
    private PuzzleSelectActivity select;
    private PuzzleActivity editor;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Mounted storage and large StatFs counts let the save path see free space; the save test
        // lowers them to 100 blocks to get the low-space toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(root, 1 << 16, 1 << 16, 1 << 16);
        photo("DCIM/Camera/two.jpg", 0, 1);
        photo("DCIM/Camera/red.jpg", Color.RED, 2);
        photo("DCIM/Camera/green.jpg", Color.GREEN, 3);
        photo("Pictures/Trip/blue.jpg", Color.BLUE, 4);
        photo("Pictures/Trip/two2.jpg", 0, 5);
        // Registered after the files exist, so the provider can list all five photos.
        MediaStoreProvider.register();
    }

    @After
    public void tearDown() {
        // Drops Glide's global instance so that the next test starts a fresh one with its own
        // application.
        Glide.tearDown();
    }

    /** A 120x120 JPEG of one colour, or (colour 0) black on the left half and white on the right. */
    private void photo(String name, int color, int age) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        // For colour 0, the background is white and the default Paint, which is opaque black,
        // fills columns 0..60, the left half.
        bitmap.eraseColor(color == 0 ? Color.WHITE : color);
        if (color == 0) {
            Paint paint = new Paint();
            new Canvas(bitmap).drawRect(0, 0, 60, 120, paint);
        }
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Each unit of age is one second earlier than a fixed base time, so a larger age sorts
        // later in newest-first lists.
        file.setLastModified(1_600_000_000_000L - age * 1000L);
    }

    private static void idleUntil(BooleanSupplier condition) {
        // Checks once before sleeping, so a condition that already holds costs no wait.
        boolean done = condition.getAsBoolean();
        // At most 1000 rounds of 10 ms, about 10 s plus idling time; if the condition still fails,
        // assertTrue(done) ends the test.
        for (int i = 0; i < 1000 && !done; i++) {
            LockSupport.parkNanos(10_000_000L);
            // The media scanner answers on a background looper.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            done = condition.getAsBoolean();
        }
        assertTrue(done);
    }

    private static Intent nextStarted(Activity activity) {
        // An array holds the intent because the lambda can only capture effectively final locals;
        // getNextStartedActivity consumes the intent, so the captured one is the only copy.
        Intent[] intent = new Intent[1];
        idleUntil(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return intent[0];
    }

    private static void tap(RecyclerView list, int position, int id) {
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        (id == 0 ? item : item.findViewById(id)).performClick();
        shadowMainLooper().idle();
    }

    private static void assertColor(int expected, Bitmap bitmap, float fx, float fy) {
        int pixel = bitmap.getPixel((int) (bitmap.getWidth() * fx), (int) (bitmap.getHeight() * fy));
        // The pixel in hex is the failure message.
        assertTrue(Integer.toHexString(pixel), near(expected, pixel));
    }

    private static boolean near(int a, int b) {
        // Each channel must differ by less than 40, which allows for JPEG compression shifting
        // colours.
        return Math.abs(Color.red(a) - Color.red(b)) < 40 && Math.abs(Color.green(a) - Color.green(b)) < 40
                && Math.abs(Color.blue(a) - Color.blue(b)) < 40;
    }

    private PuzzleSelectActivity openSelect() {
        gallery = Robolectric.buildActivity(Activity.class).setup().get();
        // The bare activity stands in for the gallery; its started intent carries the save folder
        // root/DCIM/Collage/ to the selection screen.
        EditorLauncher.openPuzzleSelect(gallery, null, root + "/DCIM/Collage/", 0);
        select = Robolectric.buildActivity(PuzzleSelectActivity.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
        // Five grid children means every photo of the "All photos" list has loaded.
        idleUntil(() -> grid().getChildCount() == 5);
        return select;
    }

    private RecyclerView grid() {
        return select.findViewById(R.id.puzzle_body_recycler);
    }

    /** Selects the photos at these grid positions and starts the editor as the start button does. */
    private PuzzleActivity openEditor(int... positions) {
        openSelect();
        for (int position : positions) {
            tap(grid(), position, 0);
        }
        select.findViewById(R.id.puzzle_select_view).performClick();
        editor = Robolectric.buildActivity(PuzzleActivity.class, nextStarted(select)).setup().get();
        return editor;
    }

    private TableLayout table() {
        // The TableLayout sits two levels down in the container.
        ViewGroup container = editor.findViewById(R.id.puzzle_table_container);
        TableLayout table = (TableLayout) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
        // A table counts as ready only when every cell has a drawable and the table has been laid
        // out; tests call this again after each change to wait for the reload.
        idleUntil(() -> {
            for (int i = 0; i < table.getChildCount(); i++) {
                if (((PhotoView) table.getChildAt(i)).getDrawable() == null) return false;
            }
            return table.getWidth() > 0;
        });
        return table;
    }

    private static MotionEvent event(int action, float... xy) {
        // Coordinates come in x, y pairs, one per pointer, with pointer ids 0 to count-1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down and event time are both the current uptime; meta and button state, edge flags,
        // source and flags are 0, and both precisions are 1.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** One finger from (x0, y0) to (x1, y1) in five moves. */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x0, y0));
        for (int i = 1; i <= 5; i++) {
            // The i/5 steps move from 0 to 100 in positions 20, 40, 60, 80, 100.
            view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5));
        }
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x1, y1));
        shadowMainLooper().idle();
    }

    /** Two fingers on a horizontal line through (x, y): from distance d0 to d1, the second finger turning by angle. */
    private static void pinch(View view, float x, float y, float d0, float d1, double angle) {
        // Index 1 shifted into the action's pointer-index bits marks the second finger for
        // POINTER_DOWN and POINTER_UP.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | second, x, y, x + d0, y));
        float x1 = x + d0, y1 = y;
        for (int i = 1; i <= 5; i++) {
            // The first finger stays put while the second moves by linear distance and angle; with
            // d0 10, d1 20 and angle π/2, the last move puts it at (x, y + 20).
            float d = d0 + (d1 - d0) * i / 5;
            x1 = x + d * (float) Math.cos(angle * i / 5);
            y1 = y + d * (float) Math.sin(angle * i / 5);
            view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x, y, x1, y1));
        }
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | second, x, y, x1, y1));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
        shadowMainLooper().idle();
    }

    /** Taps save and returns the saved collage's path from the share screen's start intent. */
    private String save() {
        editor.findViewById(R.id.puzzle_save).performClick();
        // The share screen's start intent carries the saved file's path as the extra "path".
        return nextStarted(editor).getStringExtra("path");
    }

    @Test
    public void pickPhotosFromFoldersUpToNine() {
        openSelect();
        TextView title = select.findViewById(R.id.puzzle_title);
        // With no folder chosen, the title shows the list of all photos.
        assertEquals("All photos", title.getText().toString());
        select.findViewById(R.id.puzzle_menu).performClick();
        // The drawer slides open over drawn frames; bucket taps count once it rests.
        View decor = select.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Drawing the decor view each frame drives the drawer animation; the loop stops once the
        // drawer state is idle, or after 40 frames of 50 ms.
        for (int i = 0; i < 40 && select.getDrawerState() != DrawerLayout.STATE_IDLE; i++) {
            shadowMainLooper().idleFor(Duration.ofMillis(50));
            decor.draw(canvas);
        }
        RecyclerView folders = select.findViewById(R.id.puzzle_menu_recycler);
        // Three folder entries are expected; Trip is at position 2.
        idleUntil(() -> folders.getChildCount() == 3);
        TextView trip = folders.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_puzzle_menu_name);
        assertEquals("Trip", trip.getText().toString());
        tap(folders, 2, 0);
        idleUntil(() -> grid().getChildCount() == 2);
        assertEquals("Trip", title.getText().toString());

        tap(grid(), 1, R.id.item_puzzle_body_preview);
        ViewGroup content = select.findViewById(android.R.id.content);
        // The preview pager is added as the last child of the content view.
        ViewPager pager = (ViewPager) content.getChildAt(content.getChildCount() - 1);
        idleUntil(() -> pager.getChildCount() == 2 && pager.getWidth() > 0);
        // The preview opens at the photo tapped, position 1.
        assertEquals(1, pager.getCurrentItem());
        // The page of the second photo lies to the right of the first.
        View page = pager.getChildAt(0).getLeft() > pager.getChildAt(1).getLeft() ? pager.getChildAt(0) : pager.getChildAt(1);
        page.findViewById(R.id.item_puzzle_pager_select).performClick();
        TextView count = select.findViewById(R.id.puzzle_select_count);
        assertEquals("1/9 selected", count.getText().toString());
        for (int i = 0; i < 8; i++) {
            // The same photo can be picked again; each of these eight taps raises the count by
            // one, up to the limit of 9.
            tap(grid(), 0, 0);
        }
        assertEquals("9/9 selected", count.getText().toString());
        tap(grid(), 1, 0);
        // A tenth pick shows the overstep toast and leaves the count unchanged.
        assertEquals(app.getString(R.string.puzzle_select_overstep_tip), ShadowToast.getTextOfLatestToast());
        assertEquals("9/9 selected", count.getText().toString());

        RecyclerView bar = select.findViewById(R.id.puzzle_select_recycler);
        // The bottom bar may bind its ninth item only after layout, so the test waits for it
        // before tapping remove.
        idleUntil(() -> bar.findViewHolderForAdapterPosition(8) != null);
        tap(bar, 8, R.id.item_puzzle_bottom_remove);
        assertEquals("8/9 selected", count.getText().toString());
    }

    @Test
    public void templateSpacingSwapAndZoom() {
        openEditor(RED, GREEN, BLUE);
        RecyclerView templates = editor.findViewById(R.id.puzzle_template_recycler);
        // Three photos give seven templates in this list.
        assertEquals(7, templates.getAdapter().getItemCount());
        // One wide cell on top, two square ones below.
        tap(templates, 2, 0);
        TableLayout table = table();
        assertEquals(3, table.getChildCount());

        editor.findViewById(R.id.puzzle_template_stroke_view).performClick();
        shadowMainLooper().idle();
        // One click on the stroke view stores 9 in preferences; the first cell's left edge then
        // equals 9 dp in pixels.
        assertEquals(9, app.getSharedPreferences("preference_puzzle", 0).getInt("key_puzzle_stroke", 0));
        assertEquals((int) (9 * app.getResources().getDisplayMetrics().density), table.getChildAt(0).getLeft());

        // from and to are the two lower cells; the drag runs between their centres.
        View from = table.getChildAt(1), to = table.getChildAt(2);
        float y = (from.getTop() + from.getBottom()) / 2f;
        float x0 = (from.getLeft() + from.getRight()) / 2f, x1 = (to.getLeft() + to.getRight()) / 2f;
        // A drag let go below the cells ends there, so the next one floats the photo again and swaps.
        drag(table, x0, y, x1, table.getHeight() + 20);
        // A second drag from cell 1 to cell 2 floats the photo; during the move the table's parent
        // holds a second child, the floating view.
        table.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x0, y));
        table.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x1, y));
        assertEquals(2, ((ViewGroup) table.getParent()).getChildCount());
        table.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x1, y));
        shadowMainLooper().idle();
        // The swap reloads the cells, so table waits for them again before saving.
        table = table();
        Bitmap saved = BitmapFactory.decodeFile(save());
        // The saved collage has the table's size, which lets cell bounds serve as pixel positions.
        assertEquals(table.getWidth(), saved.getWidth());
        assertEquals(table.getHeight(), saved.getHeight());
        // The photos were picked red, green, blue; the swap leaves blue in cell 1 and green in
        // cell 2.
        int[] colors = {Color.RED, Color.BLUE, Color.GREEN};
        for (int i = 0; i < 3; i++) {
            // Each photo covers its cell to the corners.
            View cell = table.getChildAt(i);
            for (int corner = 0; corner < 4; corner++) {
                // Corners are probed 3 pixels inside each cell, so the spacing drawn between cells
                // is not sampled.
                int pixel = saved.getPixel(corner % 2 == 0 ? cell.getLeft() + 3 : cell.getRight() - 4,
                        corner < 2 ? cell.getTop() + 3 : cell.getBottom() - 4);
                assertTrue(i + " " + corner + " " + Integer.toHexString(pixel), near(colors[i], pixel));
            }
        }
        // The 9 dp spacing at the top-left corner shows a white background.
        assertColor(Color.WHITE, saved, 0.01f, 0.01f);

        // Fingers spread about a point of the bottom-right cell keep that point of its photo under them.
        PhotoView last = (PhotoView) to;
        // The point is at 0.75 of the cell in the cell's own coordinates, which are also the
        // coordinates the display matrix maps from; x and y are the same point in the table.
        float[] point = {last.getWidth() * 0.75f, last.getHeight() * 0.75f}, moved = point.clone();
        float x = last.getLeft() + point[0];
        y = last.getTop() + point[1];
        int pointer = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        table.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x - 50, y - 50));
        // Fingers start 50 pixels from the point diagonally and spread to 98 in steps of 8, about
        // 1.96 times the distance; the first step puts the second finger down.
        for (int d = 50; d <= 98; d += 8) {
            int action = d == 50 ? MotionEvent.ACTION_POINTER_DOWN | pointer : MotionEvent.ACTION_MOVE;
            table.dispatchTouchEvent(event(action, x - d, y - d, x + d, y + d));
        }
        table.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | pointer, x - 98, y - 98, x + 98, y + 98));
        table.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x - 98, y - 98));
        last.getAttacher().getDisplayMatrix().mapPoints(moved);
        // The point stays within 1 pixel after the pinch because the zoom is centred between the
        // fingers.
        assertArrayEquals(point, moved, 1);
        float[] values = new float[9];
        last.getAttacher().getDisplayMatrix().getValues(values);
        assertTrue(values[Matrix.MSCALE_X] > 1.3f);
        float panned = values[Matrix.MTRANS_X];
        // A 40 pixel drag to the right inside the zoomed cell must raise the x translation by more
        // than 20.
        drag(table, x - 60, y, x - 20, y);
        last.getAttacher().getDisplayMatrix().getValues(values);
        assertTrue(values[Matrix.MTRANS_X] > panned + 20);
    }

    @Test
    public void photoMenuFlipsRotatesReplacesAndHides() {
        openEditor(TWO);
        TableLayout table = table();
        View cell = table.getChildAt(0);
        // The cell is at the table's top-left, so its centre in table coordinates is half its
        // size.
        table.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, cell.getWidth() / 2f, cell.getHeight() / 2f));
        table.dispatchTouchEvent(event(MotionEvent.ACTION_UP, cell.getWidth() / 2f, cell.getHeight() / 2f));
        shadowMainLooper().idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertTrue(cell.isSelected());
        View menu = popup.getContentView();

        menu.findViewById(R.id.puzzle_flip_horizontal).performClick();
        // Each menu action reloads the cell, and table waits for the new drawable before the next
        // step.
        table();
        menu.findViewById(R.id.puzzle_rotate).performClick();
        table();
        Bitmap saved = BitmapFactory.decodeFile(save());
        // The photo starts black on the left and white on the right; after the flip and the
        // rotation, white is on top and black below.
        assertColor(Color.WHITE, saved, 0.5f, 0.25f);
        assertColor(Color.BLACK, saved, 0.5f, 0.75f);

        menu.findViewById(R.id.puzzle_replace).performClick();
        Intent pick = nextStarted(editor);
        // Replace opens the selection screen in pick mode.
        assertEquals("action_pick_image", pick.getAction());
        PuzzleSelectActivity picker = Robolectric.buildActivity(PuzzleSelectActivity.class, pick).setup().get();
        RecyclerView pickGrid = picker.findViewById(R.id.puzzle_body_recycler);
        // The collage saved above is now the newest photo.
        idleUntil(() -> pickGrid.getChildCount() == 6);
        // The shift of one moves two2 to position 5.
        tap(pickGrid, TWO2 + 1, 0);
        assertTrue(picker.isFinishing());
        // The picker's result is handed back to the editor as the framework would on return.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        table();
        // The replacement shows as it is, without the flip and rotation of the photo it replaced.
        saved = BitmapFactory.decodeFile(save());
        assertColor(Color.BLACK, saved, 0.25f, 0.5f);
        assertColor(Color.WHITE, saved, 0.75f, 0.5f);

        // A filter from the strip re-renders the photo through the GL renderer (no pixels under Robolectric).
        RecyclerView filters = menu.findViewById(R.id.puzzle_popup_menu_recycler);
        // Waits for at least two filter items, since item 1 is tapped.
        idleUntil(() -> filters.getChildCount() > 1);
        Drawable before = ((PhotoView) cell).getDrawable();
        tap(filters, 1, 0);
        assertEquals(View.VISIBLE, filters.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.item_puzzle_popup_select).getVisibility());
        // The cell must get a new drawable object, not just keep the one it had before the tap.
        idleUntil(() -> ((PhotoView) cell).getDrawable() != null && ((PhotoView) cell).getDrawable() != before);

        menu.findViewById(R.id.puzzle_hide).performClick();
        shadowMainLooper().idle();
        // Hide closes the popup and clears the cell's selection.
        assertFalse(popup.isShowing());
        assertFalse(cell.isSelected());
    }

    @Test
    public void freeModeMovesScalesAndChangesBackground() throws Exception {
        openEditor(RED, GREEN);
        // Free mode shows the photos as stickers in a StickerView, the first child of the free
        // container.
        editor.findViewById(R.id.puzzle_editor_free).performClick();
        ViewGroup container = editor.findViewById(R.id.puzzle_free_container);
        StickerView stickers = (StickerView) container.getChildAt(0);
        idleUntil(() -> stickers.getWidth() > 0);
        // Red in the left quarter, green in the right and a bluish corner mean both photos and the
        // default background have been drawn.
        idleUntil(() -> {
            Bitmap b = stickers.getStickerBitmap();
            return Color.red(b.getPixel(b.getWidth() / 4, b.getHeight() / 2)) > 200
                    && Color.green(b.getPixel(3 * b.getWidth() / 4, b.getHeight() / 2)) > 200
                    && Color.blue(b.getPixel(2, 2)) > 150;
        });
        int w = stickers.getWidth(), h = stickers.getHeight();
        // The red photo moves from mid height down to 0.8 of the height, clearing the area around
        // 0.35.
        drag(stickers, w / 4f, h / 2f, w / 4f, h * 0.8f);
        // Green spans 0.425 w; spread 1.5 times and turned 30 degrees it reaches 0.3 w below its centre.
        pinch(stickers, 0.65f * w, h / 2f, 0.15f * w, 0.225f * w, Math.PI / 6);

        RecyclerView tiles = editor.findViewById(R.id.puzzle_free_recycler);
        tap(tiles, 2, 0);
        int blue = Color.rgb(0xCF, 0xE8, 0xF5);
        // The corner's red channel dropping below 0xE0 shows that the background from tile 2 has
        // been applied.
        idleUntil(() -> Color.red(stickers.getStickerBitmap().getPixel(2, 2)) < 0xE0);
        Bitmap saved = BitmapFactory.decodeFile(save());
        assertColor(Color.RED, saved, 0.25f, 0.8f);
        assertColor(blue, saved, 0.25f, 0.35f);
        // 0.28 times w/h turns the pixel offset 0.28 w below the centre into a fraction of the
        // height.
        assertColor(Color.GREEN, saved, 0.75f, 0.5f + 0.28f * w / h);
        assertColor(blue, saved, 0.02f, 0.02f);

        AssetServer.start();
        DownloadProgressView progress = tiles.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.download_progress);
        assertEquals(0, progress.getState());
        tap(tiles, 3, 0);
        // The tile's progress view goes from state 0 to 3 when the download completes; a second
        // tap then applies the background.
        idleUntil(() -> progress.getState() == 3);
        tap(tiles, 3, 0);
        int downloaded = BitmapFactory.decodeFile("stubs/device/files/toolcollagebg/free_2.jpg").getPixel(1, 1);
        // The downloaded background must differ from the previous one, or the checks below would
        // pass anyway.
        assertFalse(near(blue, downloaded));
        idleUntil(() -> near(downloaded, stickers.getStickerBitmap().getPixel(2, 2)));
        assertColor(downloaded, BitmapFactory.decodeFile(save()), 0.02f, 0.02f);
    }

    @Test
    public void saveWritesJpegToCollageFolderKnownToMediaStore() {
        openEditor(RED, BLUE);
        table();
        // With 100 blocks, save refuses and shows the low-space toast instead of writing.
        ShadowStatFs.registerStats(root, 100, 100, 100);
        editor.findViewById(R.id.puzzle_save).performClick();
        assertEquals(app.getString(R.string.space_is_running_out_of), ShadowToast.getTextOfLatestToast());

        ShadowStatFs.registerStats(root, 1 << 16, 1 << 16, 1 << 16);
        String path = save();
        File file = new File(path);
        assertEquals(new File(root, "DCIM/Collage"), file.getParentFile());
        // The file name is IMG_, eight digits, an underscore, six digits and .jpg.
        assertTrue(file.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(app.getString(R.string.puzzle_save_success), ShadowToast.getTextOfLatestToast());
        // The saved file must be in the media store with the JPEG mime type.
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"mime_type"}, "_data = ?", new String[]{path}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("image/jpeg", cursor.getString(0));
        }
    }

    @Test
    public void shareSendsContentUriAndHomeReturnsToGallery() throws Exception {
        openEditor(GREEN, BLUE);
        table();
        editor.findViewById(R.id.puzzle_save).performClick();
        Intent start = nextStarted(editor);
        String path = start.getStringExtra("path");
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.ShareActivity");
        // A share activity is registered with a SEND filter for images, so the share screen can
        // list it as a target.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(whatsapp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(whatsapp, filter);
        PuzzleShareActivity share = Robolectric.buildActivity(PuzzleShareActivity.class, start).setup().get();
        RecyclerView targets = share.findViewById(R.id.puzzle_popup_share_recycler);
        // At least four targets are needed, since positions 0, 2 and 3 are tapped.
        idleUntil(() -> targets.getChildCount() >= 4);
        // The expected content URI maps the file under DCIM/Collage through the file provider.
        Uri uri = Uri.parse("content://photo.view.hd.gallery.fileprovider/external/DCIM/Collage/" + new File(path).getName());

        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        tap(targets, 0, 0);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Both read and write grant flags must be set on the send intent.
        assertEquals(grants, send.getFlags() & grants);
        // Reading through the content URI must return the exact bytes of the saved file.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(new File(path).toPath()), in.readAllBytes());
        }

        // Target 3 sends straight to the registered activity, with no chooser.
        tap(targets, 3, 0);
        send = shadowOf(share).getNextStartedActivity();
        assertEquals(whatsapp, send.getComponent());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(grants, send.getFlags() & grants);

        // Target 2 has no installed app, so only the toast appears.
        tap(targets, 2, 0);
        assertEquals(app.getString(R.string.puzzle_no_app), ShadowToast.getTextOfLatestToast());

        share.findViewById(R.id.puzzle_home).performClick();
        // Home finishes the share, editor and selection screens together.
        assertTrue(share.isFinishing() && editor.isFinishing() && select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(path, result.getData().getPath());
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"bucket_id"}, "_data = ?", new String[]{path}, null)) {
            assertTrue(cursor.moveToFirst());
            // The result carries the media store bucket id of the saved collage's folder.
            assertEquals(cursor.getInt(0), result.getIntExtra("bucket_id", 0));
        }
    }
}


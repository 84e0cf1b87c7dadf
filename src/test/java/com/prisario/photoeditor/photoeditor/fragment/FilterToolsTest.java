/*
 * Every test starts from open, which loads the quadrant picture and records its side, then opens
 * one GL tool by its button and drives its sliders, strips or buttons. GL draws nothing here, so
 * tests follow the preview's filter classes, labels and slider values. okAndSave ends most tests
 * by checking that OK added exactly step 2 at the original size and that the saved JPEG has that
 * size too. row scrolls and idles so a strip's holder is bound, and thumbnails rendered in the
 * background are awaited through their bitmap width.
 */
package com.prisario.photoeditor.photoeditor.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.concurrent.BackgroundTask;
import com.prisario.photoeditor.filter.base.FilterGroup;
import com.prisario.photoeditor.filter.util.FilterFactory;
import com.prisario.photoeditor.photoeditor.BitmapCache;
import com.prisario.photoeditor.photoeditor.EditorTestSupport;
import com.prisario.photoeditor.photoeditor.PhotoEditorActivity;
import com.prisario.photoeditor.photoeditor.view.GPUImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/**
 * The OpenGL tools of the editor, opened as the gallery's Edit opens the editor. GL draws nothing
 * here, so the jobs are followed by sizes, history steps, labels and slider values up to the saved
 * picture.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterToolsTest extends EditorTestSupport {
    private PhotoEditorActivity editor;
    /** The loaded picture's size (square). */
    private int side;

    @Before
    public void open() throws Exception {
        editor = openEditor(quadrants()).get();
        side = BitmapCache.getInstance().getCurrentBitmap().getWidth();
    }

    /**
     * Shorthand for the inherited static click, with the editor fixed.
     */
    private void click(int id) {
        click(editor, id);
    }

    private void touch(int id, int action) {
        // A bare event at (1,1) with time 0 is enough for the compare button. It is recycled after
        // dispatch because obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
        editor.findViewById(id).dispatchTouchEvent(event);
        event.recycle();
    }

    private String text(int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    private GPUImageView preview() {
        return editor.findViewById(R.id.gpuimage);
    }

    /** OK records one step of the picture's size and closes the tool; Save writes it. */
    private void okAndSave() {
        click(R.id.ok_btn);
        waitFor(() -> BitmapCache.getInstance().getStepCount() == 2
                && editor.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertSize(side, side, BitmapCache.getInstance().getCurrentBitmap());
        assertSize(side, side, savedPicture(save(editor)));
    }

    /** The row at a position of a tool's strip, laid out. */
    private RecyclerView.ViewHolder row(int listId, int position) {
        RecyclerView list = editor.findViewById(listId);
        // Scrolling and then idling lays the row out. Without this,
        // findViewHolderForAdapterPosition returns null for a position that is off screen.
        list.scrollToPosition(position);
        shadowMainLooper().idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    private static Bitmap shown(ImageView view) {
        // Gives null while the thumbnail has no drawable yet, which lets waitFor poll for it.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void filterStripNamesEveryFilterAndTheChoiceIsSaved() {
        click(R.id.filter_btn);
        RecyclerView list = editor.findViewById(R.id.filter_recyclerview);
        // There are FILTER_COUNT + 1 rows: position 0 is "none", and filter i sits at position i.
        assertEquals(FilterFactory.FILTER_COUNT + 1, list.getAdapter().getItemCount());
        Set<String> names = new HashSet<>();
        for (int i = 0; i <= FilterFactory.FILTER_COUNT; i++) {
            View item = row(R.id.filter_recyclerview, i).itemView;
            String name = ((TextView) item.findViewById(R.id.filter_name)).getText().toString();
            names.add(name);
            assertEquals(i == 0 ? editor.getString(R.string.filter_none)
                    : editor.getString(FilterFactory.createFilter(i, editor).getNameResId()), name);
        }
        // A set as large as the row count shows that no two rows share a name.
        assertEquals(FilterFactory.FILTER_COUNT + 1, names.size());
        // a filtered thumbnail is rendered offscreen: a fifth of the picture's shorter side
        ImageView thumb = row(R.id.filter_recyclerview, 3).itemView.findViewById(R.id.filter_thumb);
        // A fifth of the side, so a 400 side gives an 80-pixel thumbnail.
        waitFor(() -> shown(thumb) != null && shown(thumb).getWidth() == side / 5);
        assertTrue(row(R.id.filter_recyclerview, 3).itemView.performClick());
        // Tapping row 3 puts a filter of the same class as createFilter(3) on the preview.
        assertEquals(FilterFactory.createFilter(3, editor).getClass(), preview().getFilter().getClass());
        okAndSave();
    }

    @Test
    public void fastScrollingLeavesTheFirstRowItsPlainThumbnail() {
        click(R.id.filter_btn);
        // renders wait behind a busy background task while the list goes to its end, middle and back
        CountDownLatch busy = new CountDownLatch(1), done = new CountDownLatch(1);
        // This task holds the background executor until busy opens, so thumbnail renders queued
        // during the scrolling wait behind it.
        BackgroundTask.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        row(R.id.filter_recyclerview, FilterFactory.FILTER_COUNT);
        row(R.id.filter_recyclerview, FilterFactory.FILTER_COUNT / 2);
        ImageView thumb = row(R.id.filter_recyclerview, 0).itemView.findViewById(R.id.filter_thumb);
        busy.countDown();
        // done is queued after those renders, and the test relies on it running after them before
        // the thumbnail is read.
        BackgroundTask.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
        // Row 0 is "none", so its thumbnail must still be the unfiltered picture, red at its
        // top-left, after the rows were rebound for other positions.
        assertColor(RED, shown(thumb).getPixel(0, 0));
    }

    @Test
    public void adjustSlidersShowTheirValuesAndCompareShowsTheOriginal() {
        click(R.id.adjust_btn);
        SeekBar seekBar = editor.findViewById(R.id.adjust_seek_bar);
        int[] buttons = {R.id.brightness_btn, R.id.contrast_btn, R.id.hue_btn, R.id.saturation_btn,
                R.id.exposure_btn, R.id.shadow_btn, R.id.temperature_btn};
        // Centred sliders start at 50 and show the progress minus 50, so 80 reads "30". Hue and
        // shadow start at 0 and show the progress as it is.
        boolean[] centred = {true, true, false, true, true, false, true};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertEquals(centred[i] ? 50 : 0, seekBar.getProgress());
            seekBar.setProgress(80);
            assertEquals(centred[i] ? "30" : "80", text(R.id.adjust_value_txt));
        }
        // each slider keeps its value; reset goes back to the default
        click(R.id.contrast_btn);
        assertEquals(80, seekBar.getProgress());
        click(R.id.btn_reset);
        // Reset puts contrast back to its centre, which reads "0".
        assertEquals("0", text(R.id.adjust_value_txt));
        touch(R.id.adjust_compare, MotionEvent.ACTION_DOWN);
        // While compare is held, the preview's filter is not the FilterGroup of adjustments; on
        // release, the group is back.
        assertFalse(preview().getFilter() instanceof FilterGroup);
        touch(R.id.adjust_compare, MotionEvent.ACTION_UP);
        assertTrue(preview().getFilter() instanceof FilterGroup);
        okAndSave();
    }

    @Test
    public void effectLevelsAreKeptWhenAnEffectIsSelectedAgain() {
        click(R.id.effect_btn);
        SeekBar seekBar = editor.findViewById(R.id.effect_seek_bar);
        int[] buttons = {R.id.vignette_btn, R.id.sharpen_btn, R.id.grain_btn, R.id.fish_eye_btn,
                R.id.color_separation_btn, R.id.edge_glow_btn};
        // colour separation gave back 6 for 7 and edge glow 52 for 53, so re-selecting lost a level
        int[] levels = {20, 100, 33, 61, 7, 53};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            // Each effect starts at 0 the first time it is chosen.
            assertEquals(0, seekBar.getProgress());
            seekBar.setProgress(levels[i]);
            assertEquals("" + levels[i], text(R.id.effect_value_txt));
        }
        // Every button is chosen again in two rounds, and its level must come back unchanged both
        // times, both on the slider and in the label.
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < buttons.length; i++) {
                click(buttons[i]);
                assertEquals(levels[i], seekBar.getProgress());
                assertEquals("" + levels[i], text(R.id.effect_value_txt));
            }
        }
        okAndSave();
    }

    @Test
    public void blurModesKeepTheirOwnSliders() {
        click(R.id.blur_btn);
        BlurFragment fragment = (BlurFragment) editor.getSupportFragmentManager().findFragmentById(R.id.fragment_view);
        SeekBar seekBar = editor.findViewById(R.id.blur_seek_bar);
        int[] buttons = {R.id.blur_round, R.id.blur_linear, R.id.blur_mosaic};
        int[] levels = {10, 70, 95};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertTrue(editor.findViewById(buttons[i]).isSelected());
            // Each blur mode starts at 50 and is marked selected when tapped.
            assertEquals(50, seekBar.getProgress());
            seekBar.setProgress(levels[i]);
            // setProgress reports the change as not from the user, so the fragment's listener is
            // called directly with fromUser true to act as a drag.
            fragment.onProgressChanged(seekBar, levels[i], true);
            assertEquals("" + levels[i], text(R.id.blur_value_txt));
        }
        click(R.id.blur_linear);
        assertEquals(70, seekBar.getProgress());
        // Choosing linear again restores its own 70 and leaves mosaic unselected, so only one mode
        // is selected at a time.
        assertFalse(editor.findViewById(R.id.blur_mosaic).isSelected());
        click(R.id.btn_reset);
        // Reset sets the current mode back to 50, both on the slider and in the label.
        assertEquals(50, seekBar.getProgress());
        assertEquals("50", text(R.id.blur_value_txt));
        okAndSave();
    }

    @Test
    public void everyFrameCanBeChosenAndIsSaved() {
        click(R.id.frame_btn);
        RecyclerView list = editor.findViewById(R.id.frame_recyclerview);
        // The frame strip has 13 rows. Rows 1 to 12 are each tapped in turn, and every tap must be
        // handled.
        assertEquals(13, list.getAdapter().getItemCount());
        for (int i = 1; i < 13; i++) {
            assertTrue(row(R.id.frame_recyclerview, i).itemView.performClick());
            shadowMainLooper().idle();
        }
        // the shader frames' thumbnails are rendered offscreen from the fifth-size square preview
        ImageView thumb = row(R.id.frame_recyclerview, 12).itemView.findViewById(R.id.filter_thumb);
        waitFor(() -> shown(thumb) != null && shown(thumb).getWidth() == side / 5);
        // Frame 4 is the one left chosen when OK is tapped.
        assertTrue(row(R.id.frame_recyclerview, 4).itemView.performClick());
        okAndSave();
    }

    @Test
    public void hdrLevelFollowsTheSlider() {
        click(R.id.hdr_btn);
        SeekBar seekBar = editor.findViewById(R.id.hdr_seek_bar);
        seekBar.setProgress(40);
        assertEquals("40", text(R.id.hdr_value_txt));
        click(R.id.btn_reset);
        assertEquals("0", text(R.id.hdr_value_txt));
        // A non-zero level is left set, so OK applies HDR at 65.
        seekBar.setProgress(65);
        okAndSave();
    }

    @Test
    public void autoFixStaysOffUntilItsStepIsUndone() {
        View autoFix = editor.findViewById(R.id.auto_fix_btn);
        click(R.id.auto_fix_btn);
        // Auto fix adds step 2 at once, without opening a tool screen, and the picture keeps its
        // size.
        waitFor(() -> BitmapCache.getInstance().getStepCount() == 2);
        assertFalse(autoFix.isEnabled());
        assertSize(side, side, BitmapCache.getInstance().getCurrentBitmap());
        click(R.id.main_undo_btn);
        // The button is enabled again straight after the undo click, with no wait.
        assertTrue(autoFix.isEnabled());
    }
}

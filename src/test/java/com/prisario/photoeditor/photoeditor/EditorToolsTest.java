/*
 * Each test opens the editor on a generated picture through the inherited openEditor, and open
 * records the loaded bitmap's size in w and h. The test then taps tool buttons and dispatches
 * drags that stroke places at fractions of that size. okAndWait confirms that a tool's result was
 * recorded, after which save and savedPicture decode the written JPEG, and px samples it at
 * fractions of its size. stroke and the crop geometry read w and h, so open has to run before any
 * drawing.
 */
package com.prisario.photoeditor.photoeditor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.photoeditor.view.doodle.DrawView;
import com.prisario.photoeditor.photoeditor.view.doodle.MosaicTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Crop, doodle and mosaic as a user runs them: gallery, Edit, the tool, OK, Save; checked on the saved JPEG. */
@RunWith(RobolectricTestRunner.class)
public class EditorToolsTest extends EditorTestSupport {
    private PhotoEditorActivity editor;
    /**
     * Width of the picture as the editor loaded it into history step 1, with h as its height.
     * Every stroke position and size check scales by these two values.
     */
    private int w;
    private int h;

    /**
     * Takes the size from the cache's current bitmap rather than from the file, so the checks
     * follow the size the editor actually loaded.
     */
    private void open(File picture) {
        editor = openEditor(picture).get();
        w = BitmapCache.getInstance().getCurrentBitmap().getWidth();
        h = BitmapCache.getInstance().getCurrentBitmap().getHeight();
    }

    /**
     * The step count shows that the tool's result was recorded, and the empty back stack shows
     * that the tool screen has closed before Save is tapped. Expecting step 2 means this helper
     * fits only the first tool applied after opening.
     */
    private void okAndWait() {
        click(editor, R.id.ok_btn);
        waitFor(() -> BitmapCache.getInstance().getStepCount() == 2
                && editor.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    /**
     * The draw view is the first child of the tool's wrap container. Waiting for a width and a
     * size above zero means it is laid out and has a brush size before any stroke is dispatched.
     */
    private DrawView openDrawTool(int button, int wrap) {
        click(editor, button);
        DrawView view = (DrawView) ((ViewGroup) editor.findViewById(wrap)).getChildAt(0);
        waitFor(() -> view.getWidth() > 0 && view.getSize() > 0);
        return view;
    }

    /** Drags over the picture shown in the draw view, from and to fractions of its width and height. */
    private void stroke(DrawView view, float x1, float y1, float x2, float y2) {
        // The picture is taken as shown fit-centred: the smaller ratio scales it and the leftover
        // space is split evenly. For example, a 1080x1500 view on a 400x400 picture gives a scale
        // of 2.7, left 0 and top (1500-1080)/2 = 210.
        float scale = Math.min((float) view.getWidth() / w, (float) view.getHeight() / h);
        float left = (view.getWidth() - w * scale) / 2;
        float top = (view.getHeight() - h * scale) / 2;
        drag(view, left + x1 * w * scale, top + y1 * h * scale, left + x2 * w * scale, top + y2 * h * scale);
    }

    /**
     * Maps fractions from 0 to 1 onto pixel indexes, scaling by the size minus one so that 1f
     * lands on the last column and not one past it. For example, 0.05 on a width of 225 gives
     * round(0.05*224) = 11.
     */
    private int px(Bitmap bitmap, float x, float y) {
        return bitmap.getPixel(Math.round(x * (bitmap.getWidth() - 1)), Math.round(y * (bitmap.getHeight() - 1)));
    }

    @Test
    public void cropAtNineToSixteenRotatedAndFlippedBothWays() throws Exception {
        open(quadrants());
        click(editor, R.id.crop_btn);
        // 1:1 is tapped before 9:16 so that the ratio switch is exercised, and only the ratio
        // chosen last decides the frame.
        click(editor, R.id.btn_crop_1_1);
        click(editor, R.id.btn_crop_9_16);
        click(editor, R.id.r_rotate_btn);
        click(editor, R.id.h_flip_btn);
        click(editor, R.id.v_flip_btn);
        okAndWait();
        Bitmap saved = savedPicture(save(editor));
        // On the square picture the 9:16 frame keeps the full height. A picture 400 high saves
        // round(400*9/16f) = 225 wide and 400 high, so the rotation does not swap these sides.
        assertSize(Math.round(w * 9 / 16f), h, saved);
        // rotated right: blue red / yellow green; flipped across: red blue / green yellow; flipped up: green yellow / red blue
        assertColor(GREEN, px(saved, 0.05f, 0.05f));
        assertColor(YELLOW, px(saved, 0.95f, 0.05f));
        assertColor(RED, px(saved, 0.05f, 0.95f));
        assertColor(BLUE, px(saved, 0.95f, 0.95f));
    }

    @Test
    public void freeCropTakesTheFrameDraggedByItsCorner() throws Exception {
        open(quadrants());
        click(editor, R.id.crop_btn);
        click(editor, R.id.btn_crop_16_9);
        click(editor, R.id.btn_crop_free);
        View view = editor.findViewById(R.id.crop_image_view);
        // The crop view keeps a 16 dp margin on each side, so the picture is fitted into the view
        // less twice that margin and then centred. The density converts dp to pixels.
        float margin = 16 * editor.getResources().getDisplayMetrics().density;
        float scale = Math.min((view.getWidth() - 2 * margin) / w, (view.getHeight() - 2 * margin) / h);
        float left = (view.getWidth() - w * scale) / 2;
        float top = (view.getHeight() - h * scale) / 2;
        // the top-left corner to the middle: the bottom-right quadrant stays
        drag(view, left + 1, top + 1, left + w * scale / 2, top + h * scale / 2);
        okAndWait();
        Bitmap saved = savedPicture(save(editor));
        // The tolerance is a fiftieth of a side, so a picture 400 wide must save between 192 and
        // 208 pixels wide, which allows for the one-pixel grab offset and rounding.
        assertEquals(w / 2f, saved.getWidth(), w / 50f);
        assertEquals(h / 2f, saved.getHeight(), h / 50f);
        // Both the near and the far corner of the result are yellow, so only the bottom-right
        // quadrant is left.
        assertColor(YELLOW, px(saved, 0.1f, 0.1f));
        assertColor(YELLOW, px(saved, 0.9f, 0.9f));
    }

    @Test
    public void doodleShapesColoursSizesEraserAndUndoRedoEndUpInTheSavedPicture() throws Exception {
        open(quadrants());
        DrawView view = openDrawTool(R.id.doodle_btn, R.id.doodle_view_wrap);
        RecyclerView colours = editor.findViewById(R.id.doodle_pen_recycler_view);
        int[] palette = editor.getResources().getIntArray(R.array.photoeditor_color_picker_colors);
        // free hand in the default red over green, thickest size
        ((ViewGroup) editor.findViewById(R.id.pen_size_color_view)).getChildAt(2).performClick();
        // This red stroke crosses the top-right green quadrant at a quarter of the height, from
        // 0.55 to 0.95 of the width.
        stroke(view, 0.55f, 0.25f, 0.95f, 0.25f);
        // Palette entry 10 becomes the colour of every later shape.
        // findViewHolderForAdapterPosition gives only a bound row, so this relies on position 10
        // being laid out.
        colours.findViewHolderForAdapterPosition(10).itemView.performClick();
        click(editor, R.id.pen_rect);
        // The rectangle spans the bottom-left blue quadrant from 0.1 to 0.4 on both axes, and the
        // oval below does the same in the top-left red one.
        stroke(view, 0.1f, 0.6f, 0.4f, 0.9f);
        click(editor, R.id.pen_oval);
        stroke(view, 0.1f, 0.1f, 0.4f, 0.4f);
        click(editor, R.id.pen_line);
        stroke(view, 0.6f, 0.95f, 0.9f, 0.95f);
        click(editor, R.id.doodle_eraser);
        // The eraser covers the start of the red stroke, from 0.55 to 0.7 of the width, leaving
        // its end at 0.9 untouched.
        stroke(view, 0.55f, 0.25f, 0.7f, 0.25f);
        click(editor, R.id.pen_arrow);
        stroke(view, 0.6f, 0.6f, 0.9f, 0.6f);
        // undo the arrow and the eraser, redo the eraser
        click(editor, R.id.doodle_undo_btn);
        click(editor, R.id.doodle_undo_btn);
        click(editor, R.id.doodle_redo_btn);
        // Redo stays enabled because the arrow is still undone; only the eraser stroke came back.
        assertTrue(editor.findViewById(R.id.doodle_redo_btn).isEnabled());
        okAndWait();
        Bitmap saved = savedPicture(save(editor));
        // With the eraser redone, the start of the red stroke shows the green quadrant again,
        // while its end stays red.
        assertColor(GREEN, px(saved, 0.6f, 0.25f));
        assertColor(RED, px(saved, 0.9f, 0.25f));
        // The rectangle and the oval are drawn as outlines. Their left edges at x 0.1 take palette
        // colour 10, while their centres at 0.25 keep the quadrant colour.
        assertColor(palette[10], px(saved, 0.1f, 0.75f));
        assertColor(BLUE, px(saved, 0.25f, 0.75f));
        assertColor(palette[10], px(saved, 0.1f, 0.25f));
        assertColor(RED, px(saved, 0.25f, 0.25f));
        assertColor(palette[10], px(saved, 0.75f, 0.95f));
        // The row at 0.6, where the arrow ran, is still yellow because the arrow was undone.
        assertColor(YELLOW, px(saved, 0.75f, 0.6f));
    }

    @Test
    public void mosaicPixelatesBlursAndTilesThenErasesAndUndoes() throws Exception {
        // 4 px black and white columns
        Bitmap stripes = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                // (x/4)%2 alternates every four columns, so columns 0 to 3 are black, 4 to 7 are
                // white, and so on. An unchanged area therefore never has a same-coloured run
                // longer than four pixels.
                stripes.setPixel(x, y, (x / 4) % 2 == 0 ? Color.BLACK : Color.WHITE);
            }
        }
        File file = new File(root, "DCIM/Camera/stripes.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            stripes.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open(file);
        DrawView view = openDrawTool(R.id.mosaic_btn, R.id.mosaic_view_wrap);
        // largest size, dragged on the seek bar
        View seekBar = editor.findViewById(R.id.pen_size_seek_bar);
        drag(seekBar, seekBar.getWidth() / 2f, seekBar.getHeight() / 2f, seekBar.getWidth() - 1, seekBar.getHeight() / 2f);
        // The first stroke, in the tool's starting mode, runs across the whole width at 0.2 of the
        // height.
        stroke(view, 0f, 0.2f, 1f, 0.2f);
        click(editor, R.id.mosaic_btn1);
        // Mode 1's texture may not be ready at once. Waiting until its bitmap is as wide as the
        // picture makes the next stroke paint with it.
        waitFor(() -> ((MosaicTexture) view.getColor()).getBitmap().getWidth() == w);
        stroke(view, 0f, 0.5f, 1f, 0.5f);
        click(editor, R.id.mosaic_btn2);
        stroke(view, 0f, 0.8f, 1f, 0.8f);
        click(editor, R.id.mosaic_eraser);
        // The eraser takes the left half of the mode 1 stroke at 0.5 back to the source stripes,
        // and the later mode 1 stroke at 0.35 is then undone.
        stroke(view, 0f, 0.5f, 0.5f, 0.5f);
        click(editor, R.id.mosaic_btn1);
        stroke(view, 0f, 0.35f, 1f, 0.35f);
        click(editor, R.id.mosaic_undo_btn);
        okAndWait();
        Bitmap saved = savedPicture(save(editor));
        int y = Math.round(0.2f * (saved.getHeight() - 1));
        int longestRun = 0;
        // run counts neighbouring pairs on the same side of red 127. Stripes 4 wide give runs of
        // at most 3, so a longest run above 12 means wider blocks replaced the stripes.
        for (int x = 1, run = 0; x < saved.getWidth(); x++) {
            run = (Color.red(saved.getPixel(x, y)) > 127) == (Color.red(saved.getPixel(x - 1, y)) > 127) ? run + 1 : 0;
            longestRun = Math.max(longestRun, run);
        }
        assertTrue("blocks wider than the stripes: " + longestRun, longestRun > 12);
        // The right half of the 0.5 row was not erased, so it must be a grey well between black 0
        // and white 255.
        int grey = Color.red(px(saved, 0.75f, 0.5f));
        assertTrue("blurred: " + grey, grey > 80 && grey < 180);
        // On a 400-wide picture these samples fall on columns round(0.255*399) = 102 (white, since
        // 102/4 = 25 is odd) and round(0.265*399) = 106 (black). The restored stripes sum to about
        // 255, and the range leaves room for JPEG error.
        int erased = Color.red(px(saved, 0.255f, 0.5f)) + Color.red(px(saved, 0.265f, 0.5f));
        assertTrue("stripes back: " + erased, erased > 200 && erased < 310);
        boolean pattern = false;
        // Scans 32 rows around the third stroke for any pixel that is strongly red and weakly
        // green. No such colour exists in the black and white source, so finding one shows that
        // mode 2 laid down its own pattern.
        for (int x = 0, y0 = Math.round(0.8f * saved.getHeight()); x < saved.getWidth(); x++) {
            for (int row = y0 - 16; row < y0 + 16; row++) {
                pattern |= Color.red(saved.getPixel(x, row)) > 200 && Color.green(saved.getPixel(x, row)) < 80;
            }
        }
        assertTrue("pattern colour in the third stroke", pattern);
        // On a 400-wide picture these samples fall on column 201 (black) and column 205 (white). A
        // difference above 150 shows that the undone stroke left the stripes there.
        int[] undone = {px(saved, 0.505f, 0.35f), px(saved, 0.515f, 0.35f)};
        assertTrue(Math.abs(Color.red(undone[0]) - Color.red(undone[1])) > 150);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void mosaicOpensOnAPictureCroppedTinyAndTakesItsSizeFromTheKeys() throws Exception {
        open(quadrants());
        // free crops by the top-left corner: to the smallest frame, then to a quarter of its side
        for (float keep : new float[]{0f, 0.25f}) {
            // Each crop produces a new current bitmap, so the wait below compares against this
            // instance to see the crop land.
            Bitmap current = BitmapCache.getInstance().getCurrentBitmap();
            click(editor, R.id.crop_btn);
            click(editor, R.id.btn_crop_16_9);
            click(editor, R.id.btn_crop_free);
            View crop = editor.findViewById(R.id.crop_image_view);
            float margin = 16 * editor.getResources().getDisplayMetrics().density;
            float scale = Math.min((crop.getWidth() - 2 * margin) / current.getWidth(),
                    (crop.getHeight() - 2 * margin) / current.getHeight());
            float left = (crop.getWidth() - current.getWidth() * scale) / 2;
            float top = (crop.getHeight() - current.getHeight() * scale) / 2;
            // Drags the top-left handle toward the opposite corner, stopping short by keep times
            // the side. With keep at 0 the frame shrinks as far as it allows; with 0.25, a quarter
            // of each side is left.
            drag(crop, left + 1, top + 1, crop.getWidth() - left - keep * current.getWidth() * scale,
                    crop.getHeight() - top - keep * current.getHeight() * scale);
            click(editor, R.id.ok_btn);
            waitFor(() -> BitmapCache.getInstance().getCurrentBitmap() != current
                    && editor.getSupportFragmentManager().getBackStackEntryCount() == 0);
        }
        DrawView view = openDrawTool(R.id.mosaic_btn, R.id.mosaic_view_wrap);
        float size = view.getSize();
        // A DPAD_RIGHT key on the seek bar has to raise the brush size, even on the tiny picture
        // with xxhdpi metrics.
        editor.findViewById(R.id.pen_size_seek_bar).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(view.getSize() > size);
    }

    @Test
    public void cancelLeavesThePictureUnchanged() throws Exception {
        open(quadrants());
        click(editor, R.id.crop_btn);
        click(editor, R.id.btn_crop_16_9);
        click(editor, R.id.cancel_btn);
        DrawView doodle = openDrawTool(R.id.doodle_btn, R.id.doodle_view_wrap);
        stroke(doodle, 0.1f, 0.1f, 0.9f, 0.9f);
        click(editor, R.id.cancel_btn);
        DrawView mosaic = openDrawTool(R.id.mosaic_btn, R.id.mosaic_view_wrap);
        stroke(mosaic, 0.1f, 0.9f, 0.9f, 0.1f);
        click(editor, R.id.cancel_btn);
        // Cancel on each tool pops its screen and records nothing, so the step count stays at 1
        // and the main undo stays off.
        assertEquals(0, editor.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(1, BitmapCache.getInstance().getStepCount());
        assertFalse(editor.findViewById(R.id.main_undo_btn).isEnabled());
        Bitmap saved = savedPicture(save(editor));
        assertSize(w, h, saved);
        // The saved picture still has the original size and quadrant layout despite the crop ratio
        // and strokes made before each cancel.
        assertColor(RED, px(saved, 0.25f, 0.25f));
        assertColor(YELLOW, px(saved, 0.75f, 0.75f));
    }
}

/*
 * Tests the text sticker panel. Opening it places one hint sticker. The first test selects that
 * sticker, types into it, moves it up, then adds a second sticker and styles it through the
 * bubble, colour and style sub-panels, closing each with cancel_btn. After OK and Save, it checks
 * the result by counting near-matching pixels in horizontal bands of the saved picture, not by
 * reading single pixels. The second test checks that style and bubble actions with no sticker
 * selected only show a toast. tearDown stops AssetServer and resets the BitmapCache instance,
 * whose step count waitFor polls.
 */
package com.prisario.photoeditor.photoeditor.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.SeekBar;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.model.download.DownloadProgressView;
import com.prisario.photoeditor.photoeditor.BitmapCache;
import com.prisario.photoeditor.photoeditor.EditorTestSupport;
import com.prisario.photoeditor.photoeditor.PhotoEditorActivity;
import com.prisario.photoeditor.photoeditor.sticker.StickerView;
import com.prisario.photoeditor.photoeditor.sticker.TextSticker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.download.AssetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class TextStickerFragmentTest extends EditorTestSupport {
    /**
     * PURPLE and GREEN_500 equal the text and background colours picked in the first test;
     * INDIGO_BUBBLE is counted where the bubble should appear.
     */
    private static final int INDIGO_BUBBLE = 0xFF3F51B5, PURPLE = 0xFF9C27B0, GREEN_500 = 0xFF4CAF50;

    private PhotoEditorActivity editor;

    @After
    public void tearDown() {
        AssetServer.stop();
        BitmapCache.getInstance().reset();
    }

    private void tap(StickerView view, float fx, float fy) {
        // x is scaled by width and y by height, so this tap also works on a view that is not
        // square.
        drag(view, fx * view.getWidth(), fy * view.getHeight(), fx * view.getWidth(), fy * view.getHeight());
    }

    /** Pixels of the picture's part [top, bottom) (fractions of its height) near the colour. */
    private static int count(Bitmap bitmap, int color, float top, float bottom) {
        // A pixel counts when its summed channel differences from the colour stay under 60; for
        // example, (250, 250, 250) differs from white by 15 and counts. With a height of 400, the
        // band 0.3..0.7 covers rows 120 to 279.
        int n = 0;
        for (int y = (int) (top * bitmap.getHeight()); y < bottom * bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                        + Math.abs(Color.blue(p) - Color.blue(color)) < 60) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Colour seek bar position of a colour of photoeditor_color_picker_colors (0 is "none"). */
    private void pickColor(int target, int color) {
        // Opens the target tab first, so the seek bar drives that property of the selected
        // sticker.
        click(editor, target);
        int[] colors = editor.getResources().getIntArray(R.array.photoeditor_color_picker_colors);
        int i = 0;
        // A colour missing from the array runs the index past its end and throws.
        while (colors[i] != color) {
            i++;
        }
        ((SeekBar) editor.findViewById(R.id.color_seek_bar)).setProgress(i + 1);
    }

    @Test
    public void editsStylesAndPlacesTextWithABubbleAndADownloadedFont() throws Exception {
        AssetServer.start();
        editor = openEditor(quadrants()).get();
        click(editor, R.id.sticker_text_btn);
        // The hint sticker is added after a short delay; 100 ms of looper time lets it appear
        // before the count check.
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        StickerView view = editor.findViewById(R.id.sticker_text_view);
        assertEquals(1, view.getStickerCount());
        // tap the hint sticker, type, and move it up
        tap(view, 0.5f, 0.5f);
        assertTrue(editor.findViewById(R.id.edit_text_layout).isShown());
        ((EditText) editor.findViewById(R.id.edit_text)).setText("HELLO");
        TextSticker first = (TextSticker) view.getCurrentSticker();
        assertEquals("HELLO", first.getText());
        // Dragging from the centre to 0.2 of the height moves HELLO into the band 0..0.4 checked
        // at the end.
        drag(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f, view.getHeight() * 0.2f);

        // text_add adds a second sticker and makes it current; the styling below applies to it.
        click(editor, R.id.text_add);
        assertEquals(2, view.getStickerCount());
        TextSticker second = (TextSticker) view.getCurrentSticker();
        click(editor, R.id.bubble_background);
        RecyclerView bubbles = editor.findViewById(R.id.sticker_bg_recycler_view);
        // Bubble 9 may lie off screen, so the list scrolls and idles before its holder can be
        // found.
        bubbles.scrollToPosition(9);
        shadowMainLooper().idle();
        assertTrue(bubbles.findViewHolderForAdapterPosition(9).itemView.performClick());
        click(editor, R.id.cancel_btn);

        click(editor, R.id.sticker_color);
        pickColor(R.id.text_color, 0xFF9C27B0);
        pickColor(R.id.background_color, 0xFF4CAF50);
        pickColor(R.id.shadow_color, 0xFF000000);
        click(editor, R.id.cancel_btn);

        click(editor, R.id.text_style);
        click(editor, R.id.alignment_left);
        click(editor, R.id.underline);
        click(editor, R.id.text_bold);
        click(editor, R.id.text_italic);
        assertTrue(second.isUnderline() && second.isBold() && second.isItalic());
        click(editor, R.id.text_font1);
        DownloadProgressView font = editor.findViewById(R.id.download_progress1);
        // The font download must reach state 3 before cancel, otherwise the font may not be
        // applied to the sticker.
        waitFor(() -> font.getState() == 3);
        assertEquals(editor.getString(R.string.download_succeed), ShadowToast.getTextOfLatestToast());
        click(editor, R.id.cancel_btn);

        click(editor, R.id.ok_btn);
        // Step count 2 and an empty back stack mean the text was applied and the panel closed;
        // saving earlier would miss the stickers.
        waitFor(() -> BitmapCache.getInstance().getStepCount() == 2
                && editor.getSupportFragmentManager().getBackStackEntryCount() == 0);
        Bitmap saved = savedPicture(save(editor));
        // white "HELLO" in the top part, the second sticker in its bubble around the middle
        assertTrue(count(saved, Color.WHITE, 0f, 0.4f) > 20);
        // The bubble needs far more matching pixels than the text colours, since it fills an area
        // around the second sticker.
        assertTrue(count(saved, INDIGO_BUBBLE, 0.3f, 0.7f) > 1000);
        assertTrue(count(saved, GREEN_500, 0.3f, 0.7f) > 200);
        assertTrue(count(saved, PURPLE, 0.3f, 0.7f) > 20);
    }

    @Test
    public void withNoStickerSelectedStylesAndBubblesAskForOne() throws Exception {
        editor = openEditor(quadrants()).get();
        click(editor, R.id.sticker_text_btn);
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        StickerView view = editor.findViewById(R.id.sticker_text_view);
        // A tap near the corner lands outside the centred hint sticker and clears the selection.
        tap(view, 0.05f, 0.05f);
        assertNull(view.getCurrentSticker());
        click(editor, R.id.text_style);
        click(editor, R.id.text_bold);
        assertEquals(editor.getString(R.string.photoeditor_sticker_text_no_selected_text), ShadowToast.getTextOfLatestToast());
        click(editor, R.id.cancel_btn);
        click(editor, R.id.bubble_background);
        RecyclerView bubbles = editor.findViewById(R.id.sticker_bg_recycler_view);
        // the toast shows at most once in 3 s of wall time
        Thread.sleep(3100);
        assertTrue(bubbles.findViewHolderForAdapterPosition(1).itemView.performClick());
        assertEquals(editor.getString(R.string.photoeditor_sticker_text_no_selected_bubble), ShadowToast.getTextOfLatestToast());
        // The bubble tap with nothing selected must not add or remove stickers.
        assertEquals(1, view.getStickerCount());
    }
}

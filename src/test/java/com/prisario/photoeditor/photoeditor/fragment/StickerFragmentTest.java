/*
 * Tests the photo editor's sticker panel under Robolectric. Each test opens the editor on the
 * quadrants picture and presses the sticker button, then taps list items or touches the square
 * sticker view at fractions of its side. A tap is a drag whose start and end points are the same.
 * Results come from the view's sticker count, dialogs and toasts, or pixels of the picture saved
 * after OK and Save. tearDown stops the stub asset server and resets the BitmapCache instance,
 * whose step count the tests assert.
 */
package com.prisario.photoeditor.photoeditor.fragment;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.model.download.DownloadProgressView;
import com.prisario.photoeditor.photoeditor.BitmapCache;
import com.prisario.photoeditor.photoeditor.EditorTestSupport;
import com.prisario.photoeditor.photoeditor.PhotoEditorActivity;
import com.prisario.photoeditor.photoeditor.sticker.StickerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.download.AssetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class StickerFragmentTest extends EditorTestSupport {
    /** Colours of the placeholder stickers 0, 1 and 7 (triangles, apex up). */
    static final int STICKER0 = 0xFF7A28CC, STICKER1 = 0xFFCCAA28, STICKER7 = 0xFF28CC81;

    /**
     * Set by openStickers, which every test calls first; the helpers below read these two fields.
     */
    private PhotoEditorActivity editor;
    private StickerView stickerView;

    @After
    public void tearDown() {
        AssetServer.stop();
        BitmapCache.getInstance().reset();
    }

    /**
     * Must run before item, tap, drag or okAndSave. The square check matters because tap and drag
     * scale both x and y by the width alone.
     */
    private void openStickers() throws Exception {
        editor = openEditor(quadrants()).get();
        click(editor, R.id.sticker_btn);
        stickerView = editor.findViewById(R.id.sticker_view);
        assertEquals(stickerView.getWidth(), stickerView.getHeight());
    }

    /**
     * RecyclerView only binds holders for laid-out positions, so the list scrolls and the looper
     * idles before the lookup; an unbound position would return null here.
     */
    private RecyclerView.ViewHolder item(int position) {
        RecyclerView list = editor.findViewById(R.id.sticker_recyclerview);
        list.scrollToPosition(position);
        shadowMainLooper().idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    private void tapItem(int position) {
        // performClick returns true only when a click listener handled the tap, so an item without
        // a listener fails the test here.
        assertTrue(item(position).itemView.performClick());
        shadowMainLooper().idle();
    }

    /** A tap at a fraction of the sticker view's side. */
    private void tap(float fx, float fy) {
        // A fraction of 0.25 on a view 400 pixels wide presses at pixel 100 on both axes.
        int s = stickerView.getWidth();
        drag(stickerView, fx * s, fy * s, fx * s, fy * s);
    }

    private void drag(float fx1, float fy1, float fx2, float fy2) {
        int s = stickerView.getWidth();
        drag(stickerView, fx1 * s, fy1 * s, fx2 * s, fy2 * s);
    }

    /** OK, then Save: the saved picture. */
    private Bitmap okAndSave() {
        // The stickers are applied in the background; saving before the step count reaches 2 and
        // the fragment leaves the back stack would save the picture without them.
        click(editor, R.id.ok_btn);
        waitFor(() -> BitmapCache.getInstance().getStepCount() == 2
                && editor.getSupportFragmentManager().getBackStackEntryCount() == 0);
        return savedPicture(save(editor));
    }

    private static int at(Bitmap bitmap, float fx, float fy) {
        // Fractions are truncated to pixels, so 1.0 would index one past the last column.
        return bitmap.getPixel((int) (fx * bitmap.getWidth()), (int) (fy * bitmap.getHeight()));
    }

    @Test
    public void placesMovesScalesRotatesAndDeletesStickers() throws Exception {
        openStickers();
        tapItem(0);
        tapItem(1);
        // both sit centred over half the side, 1 on top; 1 goes to the top-left quarter
        drag(0.5f, 0.6f, 0.25f, 0.35f);
        // select 0 where 1 no longer covers it, and tap its delete icon (left-top corner)
        tap(0.6f, 0.7f);
        // Sticker 0 still spans 0.25..0.75 of the side, so its left-top delete icon sits at (0.25,
        // 0.25).
        tap(0.25f, 0.25f);
        assertEquals(1, stickerView.getStickerCount());
        // select 1 and drag its rotate icon (right-bottom corner) through the centre to 0.6 of
        // the distance on the other side: half a turn, scaled 0.6, now over 0.1..0.4 pointing down
        tap(0.25f, 0.4f);
        // From the centre (0.25, 0.25), the icon starts 0.25 down-right and ends 0.15 up-left,
        // which is a ratio of 0.6 on the opposite side; the half side 0.5 becomes 0.3, centred,
        // hence 0.1..0.4.
        drag(0.5f, 0.5f, 0.1f, 0.1f);
        Bitmap saved = okAndSave();
        // Sticker 0 was deleted, so the picture shows here unchanged.
        assertColor(YELLOW, at(saved, 0.6f, 0.7f));
        // Upside down, the triangle is widest along its top edge near y 0.1, so this point falls
        // inside it.
        assertColor(STICKER1, at(saved, 0.15f, 0.14f));
        // Near the lower-left corner of the rotated box, beside the downward apex, the picture
        // shows through.
        assertColor(RED, at(saved, 0.13f, 0.37f));
        assertColor(RED, at(saved, 0.25f, 0.45f));
        assertColor(YELLOW, at(saved, 0.75f, 0.75f));
    }

    @Test
    public void theEighthStickerShowsTheLimit() throws Exception {
        openStickers();
        // i % 7 taps items 0 to 6 and then item 0 again, so only the eighth tap goes past the
        // limit.
        for (int i = 0; i < 8; i++) {
            tapItem(i % 7);
        }
        // The eighth sticker is refused: the count stays 7 and the tips dialog opens.
        assertEquals(7, stickerView.getStickerCount());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(editor.getString(R.string.photoeditor_sticker_tips_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void downloadsAStickerWithProgressAndPlacesIt() throws Exception {
        // The server starts before the panel opens so that item 7's download can reach it.
        AssetServer.start();
        openStickers();
        RecyclerView.ViewHolder item = item(7);
        DownloadProgressView progress = item.itemView.findViewById(R.id.download_progress);
        assertEquals(0, progress.getState());
        assertTrue(item.itemView.performClick());
        // The progress view's state moves from 0 to 1 at the click and is 3 once the sticker is
        // placed.
        assertEquals(1, progress.getState());
        waitFor(() -> stickerView.getStickerCount() == 1);
        assertEquals(3, progress.getState());
        assertEquals(editor.getString(R.string.download_succeed), ShadowToast.getTextOfLatestToast());
        // downloaded once: a second tap places it again at once
        assertTrue(item.itemView.performClick());
        assertEquals(3, progress.getState());
        waitFor(() -> stickerView.getStickerCount() == 2);
        Bitmap saved = okAndSave();
        // Both placements are centred with the apex up, so the point just below the centre is
        // covered by the downloaded sticker.
        assertColor(STICKER7, at(saved, 0.5f, 0.6f));
    }

    @Test
    public void aFailedDownloadShowsTheMessageAndPlacesNothing() throws Exception {
        // The server is started and stopped again, so item 8's download cannot complete.
        AssetServer.start();
        AssetServer.stop();
        openStickers();
        tapItem(8);
        DownloadProgressView progress = item(8).itemView.findViewById(R.id.download_progress);
        // The failed download returns the progress view to state 0 and shows the failure toast.
        waitFor(() -> progress.getState() == 0);
        assertEquals(editor.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, stickerView.getStickerCount());
    }

    @Test
    public void cancelLeavesThePictureUnchanged() throws Exception {
        // Cancel must discard the placed sticker: the back stack empties and only the one step of
        // the opened picture remains.
        openStickers();
        tapItem(0);
        click(editor, R.id.cancel_btn);
        assertEquals(0, editor.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(1, BitmapCache.getInstance().getStepCount());
        Bitmap current = BitmapCache.getInstance().getCurrentBitmap();
        // These two points just left and right of the centre lie where sticker 0 was placed; they
        // must still show the quadrant colours.
        assertColor(BLUE, at(current, 0.45f, 0.55f));
        assertColor(YELLOW, at(current, 0.55f, 0.55f));
    }
}

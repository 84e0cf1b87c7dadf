/*
 * Tests the editor screen as a whole: the launcher's routing, the history of steps in BitmapCache,
 * compare, undo and redo, recreation, and saving through the back dialog. They also cover the
 * detail screen's share, set as, edit again and delete, and the refusal to save on low space. crop
 * applies a ratio and waits for a step count that the caller supplies, so each test tracks how
 * many steps exist. Results from the detail screen are handed back to the editor by hand with
 * receiveResult.
 */
package com.prisario.photoeditor.photoeditor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.model.EditorLauncher;
import com.prisario.photoeditor.model.SaveBitmapTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditorActivityTest extends EditorTestSupport {

    /**
     * Reads the bitmap from the main image view. The cast assumes a BitmapDrawable, so call this
     * only once a picture is shown.
     */
    private static Bitmap shown(Activity editor) {
        return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.photoeditor_main_image)).getDrawable()).getBitmap();
    }

    /** Crop tool at the ratio of the button, OK; waits for the new history step. */
    private static void crop(PhotoEditorActivity editor, int ratio, int step) {
        click(editor, R.id.crop_btn);
        click(editor, ratio);
        click(editor, R.id.ok_btn);
        waitFor(() -> BitmapCache.getInstance().getStepCount() == step
                && editor.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    @Test
    public void launcherSendsPicturesToTheEditorVideosToTheCutterAndCollagesToThePicker() {
        // A bare Activity stands in as the caller, whose started intents are then read back one at
        // a time.
        Activity gallery = Robolectric.buildActivity(Activity.class).setup().get();
        EditorLauncher.openEditor(gallery, Uri.parse("file:///sdcard/DCIM/a.jpg"), 0);
        Intent editor = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PhotoEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("file:///sdcard/DCIM/a.jpg", editor.getDataString());
        EditorLauncher.openEditor(gallery, Uri.parse("file:///sdcard/DCIM/b.mp4"), 0);
        Intent cutter = shadowOf(gallery).getNextStartedActivity();
        assertEquals("com.prisario.photoeditor.videoeditor.VideoCutActivity", cutter.getComponent().getClassName());
        assertEquals("file:///sdcard/DCIM/b.mp4", cutter.getDataString());
        // The video cutter also receives a save folder ending in DCIM/Video.
        assertTrue(cutter.getStringExtra("SAVE_DIR_KEY").endsWith("/DCIM/Video"));
        // The collage picker receives the path list and the save folder unchanged, as the "images"
        // and "save_dir" extras.
        EditorLauncher.openPuzzleSelect(gallery, new ArrayList<>(Arrays.asList("/x.jpg")), "/sdcard/DCIM/Collage/", 0);
        Intent picker = shadowOf(gallery).getNextStartedActivity();
        assertEquals("com.prisario.photoeditor.puzzle.select.PuzzleSelectActivity", picker.getComponent().getClassName());
        assertEquals(Arrays.asList("/x.jpg"), picker.getStringArrayListExtra("images"));
        assertEquals("/sdcard/DCIM/Collage/", picker.getStringExtra("save_dir"));
    }

    @Test
    public void opensOnThePictureAsStepOneWithUndoAndRedoOff() throws Exception {
        PhotoEditorActivity editor = openEditor(quadrants()).get();
        assertEquals(1, BitmapCache.getInstance().getStepCount());
        assertFalse(editor.findViewById(R.id.main_undo_btn).isEnabled());
        assertFalse(editor.findViewById(R.id.main_redo_btn).isEnabled());
        Bitmap bitmap = shown(editor);
        // Red near the top-left and yellow near the bottom-right show the picture is loaded with
        // the same orientation as the file.
        assertColor(RED, bitmap.getPixel(5, 5));
        assertColor(YELLOW, bitmap.getPixel(bitmap.getWidth() - 5, bitmap.getHeight() - 5));
    }

    @Test
    public void holdingCompareShowsTheOriginal() throws Exception {
        PhotoEditorActivity editor = openEditor(quadrants()).get();
        View compare = editor.findViewById(R.id.main_compare_btn);
        long t = SystemClock.uptimeMillis();
        // The touch and its checks run without idling the looper, so the swap between the source
        // view and the edited view has to happen inside the touch handling itself.
        compare.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.photoeditor_main_image_source).getVisibility());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.photoeditor_main_image).getVisibility());
        compare.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.photoeditor_main_image_source).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.photoeditor_main_image).getVisibility());
    }

    @Test
    public void undoAndRedoMoveThroughTheStepsAndSaveTakesThePictureShown() throws Exception {
        PhotoEditorActivity editor = openEditor(quadrants()).get();
        int width = shown(editor).getWidth();
        crop(editor, R.id.btn_crop_9_16, 2);
        crop(editor, R.id.btn_crop_1_1, 3);
        View undo = editor.findViewById(R.id.main_undo_btn);
        View redo = editor.findViewById(R.id.main_redo_btn);
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());
        // After 9:16 and then 1:1, the square's side is the 9:16 width: a 400 side becomes 225x400
        // and then 225x225.
        int once = Math.round(width * 9 / 16f);
        assertEquals(once, shown(editor).getHeight());
        click(editor, R.id.main_undo_btn);
        waitFor(() -> redo.isEnabled());
        // One undo goes back to the 225x400 step, whose height equals the original width.
        assertEquals(width, shown(editor).getHeight());
        click(editor, R.id.main_undo_btn);
        waitFor(() -> !undo.isEnabled());
        assertEquals(width, shown(editor).getWidth());
        click(editor, R.id.main_redo_btn);
        // Redo is checked straight after the click, with only the looper idled, and it restores
        // the 9:16 picture.
        assertEquals(once, shown(editor).getWidth());
        assertEquals(width, shown(editor).getHeight());
        // the next tool and Save work on the 9:16 picture shown, not on the undone square
        crop(editor, R.id.btn_crop_9_16, 3);
        assertFalse(redo.isEnabled());
        Bitmap saved = savedPicture(save(editor));
        assertEquals(once, saved.getWidth());
        assertEquals(width, saved.getHeight());
    }

    @Test
    public void rotatingKeepsTheEditsAndUndoAndWithoutAPictureTheEditorCloses() throws Exception {
        ActivityController<PhotoEditorActivity> controller = openEditor(quadrants());
        int width = shown(controller.get()).getWidth();
        crop(controller.get(), R.id.btn_crop_9_16, 2);
        // recreate rebuilds the activity. Because the history is process-wide, the new instance
        // must show step 2 with undo still on.
        PhotoEditorActivity editor = controller.recreate().get();
        shadowMainLooper().idle();
        assertEquals(2, BitmapCache.getInstance().getStepCount());
        assertEquals(Math.round(width * 9 / 16f), shown(editor).getWidth());
        assertTrue(editor.findViewById(R.id.main_undo_btn).isEnabled());
        // opened with neither a Uri nor a handed-over bitmap
        assertTrue(Robolectric.buildActivity(PhotoEditorActivity.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void backWithEditsAsksThenSavesAJpegTheMediaStoreKnows() throws Exception {
        PhotoEditorActivity editor = openEditor(quadrants()).get();
        crop(editor, R.id.btn_crop_9_16, 2);
        editor.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With an edit in history, back shows a dialog instead of closing. Its positive button
        // saves and starts the detail screen.
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(editor).peekNextStartedActivityForResult() != null);
        Intent detail = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(PhotoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("content", detail.getData().getScheme());
        Bitmap saved = savedPicture(detail);
        assertColor(RED, saved.getPixel(5, 5));
        // Reads the media store row behind the Uri. The folder of its _data path must be
        // SaveBitmapTask.saveDir, and its mime type must be image/jpeg.
        try (Cursor cursor = editor.getContentResolver().query(detail.getData(), new String[]{"_data", "mime_type"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(new File(SaveBitmapTask.saveDir), new File(cursor.getString(0)).getParentFile());
            assertEquals("image/jpeg", cursor.getString(1));
        }
    }

    @Test
    public void detailScreenSharesSetsAsEditsAgainAndReturnsToTheGallery() throws Exception {
        PhotoEditorActivity editor = openEditor(quadrants()).get();
        crop(editor, R.id.btn_crop_9_16, 2);
        Intent start = save(editor);
        Uri uri = start.getData();
        // The detail screen is built from the very intent the editor started, so it sees the saved
        // picture's content Uri.
        PhotoDetailActivity detail = Robolectric.buildActivity(PhotoDetailActivity.class, start).setup().get();
        click(detail, R.id.photoeditor_share);
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
        click(detail, R.id.photoeditor_set_as);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Set as goes through a chooser that wraps an ATTACH_DATA intent carrying the same Uri.
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals(uri, setAs.getData());
        // edit again: the editor reloads on the saved picture
        click(detail, R.id.photoeditor_edit);
        assertTrue(detail.isFinishing());
        // Results are not routed between these activities here, so the detail screen's result code
        // and intent are passed to the editor with receiveResult.
        shadowOf(editor).receiveResult(start, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        waitFor(() -> BitmapCache.getInstance().getStepCount() == 1);
        // The reloaded picture is the saved 9:16 one: a height of 400 gives a width of
        // round(400*9/16f) = 225.
        assertEquals(Math.round(shown(editor).getHeight() * 9 / 16f), shown(editor).getWidth());
        // save again, back from the detail screen: the gallery gets the picture and its folder
        start = save(editor);
        detail = Robolectric.buildActivity(PhotoDetailActivity.class, start).setup().get();
        detail.onBackPressed();
        shadowOf(editor).receiveResult(start, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(start.getData(), shadowOf(editor).getResultIntent().getData());
        // bucket_id is the lower-cased save folder's String hashCode, so the gallery can open that
        // folder.
        assertEquals(SaveBitmapTask.saveDir.toLowerCase().hashCode(), shadowOf(editor).getResultIntent().getIntExtra("bucket_id", 0));
    }

    @Test
    public void deleteOnTheDetailScreenRemovesFileAndRowAndTheEditorReturnsNoPicture() throws Exception {
        PhotoEditorActivity editor = openEditor(quadrants()).get();
        Intent start = save(editor);
        String path = com.prisario.photoeditor.model.BitmapUtils.getRealPathFromUri(editor, start.getData());
        PhotoDetailActivity detail = Robolectric.buildActivity(PhotoDetailActivity.class, start).setup().get();
        click(detail, R.id.photoeditor_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion finishes on the main looper, so it is idled before the file, the row and the
        // toast are checked.
        shadowMainLooper().idle();
        assertFalse(new File(path).exists());
        try (Cursor cursor = editor.getContentResolver().query(start.getData(), null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
        assertEquals(editor.getString(R.string.photoeditor_delete_success), ShadowToast.getTextOfLatestToast());
        shadowOf(editor).receiveResult(start, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertTrue(editor.isFinishing());
        // After a delete, the editor closes with a result intent that carries no Uri.
        assertNull(shadowOf(editor).getResultIntent().getData());
    }

    @Test
    public void deleteOfAPictureWithoutAFileTellsItFailed() {
        // No picture was saved in this test, so nothing in the stub store lies behind id 999. The
        // delete has to report failure and keep the screen open.
        Intent start = new Intent().setData(Uri.parse("content://media/external/images/media/999"));
        PhotoDetailActivity detail = Robolectric.buildActivity(PhotoDetailActivity.class, start).setup().get();
        click(detail, R.id.photoeditor_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        assertEquals(detail.getString(R.string.photoeditor_delete_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());
    }

    @Test
    public void refusesToSaveWithTooLittleFreeSpace() throws Exception {
        PhotoEditorActivity editor = openEditor(quadrants()).get();
        // Re-registers the stats with 12000 free and available blocks instead of 65536 after the
        // editor is open, so only the save check sees the shortage.
        ShadowStatFs.registerStats(root, 1 << 16, 12000, 12000);
        click(editor, R.id.main_save);
        assertEquals(editor.getString(R.string.space_is_running_out_of), ShadowToast.getTextOfLatestToast());
        // Refusing gives only the toast and never starts the detail screen.
        assertNull(shadowOf(editor).getNextStartedActivityForResult());
    }
}

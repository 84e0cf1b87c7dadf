/*
 * Drives MainActivity end to end under Robolectric, using the helpers of GallerySupport. Each test
 * starts the activity, waits for the folder grid to settle, then taps, long-presses or presses
 * buttons and checks the MediaFolder cells of the grid adapter. Loading finishes asynchronously,
 * so most checks wait through waitUntil or waitForFolder instead of asserting right after an
 * action. Returns from the editors are acted out in order: first the media files are written and
 * scanned, then the activity result is delivered, so the gallery finds the new media when it
 * reacts.
 */
package photo.view.hd.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import photo.view.hd.gallery.mediaset.SetState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GalleryMainTest extends GallerySupport {

    @Test
    public void startShowsFoldersWithCountsAndCovers() throws Exception {
        // The setup leaves three pictures in DCIM/Pics and one clip in Movies, which the grid
        // shows as Pics with 3 and Video with 1.
        startMain();
        waitForFolder("Pics", 3);
        waitForFolder("Video", 1);
        // The pinned Video folder comes first.
        assertEquals(0, find("Video"));
        // getChildAt takes child indexes, which match adapter positions only while the grid is
        // unscrolled. The wait makes sure both cells exist as views before they are read.
        waitUntil("cells drawn", () -> grid().getChildCount() >= 2);
        TextView name = grid().getChildAt(find("Pics")).findViewById(R.id.media_name);
        TextView count = grid().getChildAt(find("Pics")).findViewById(R.id.media_count);
        assertEquals("Pics", name.getText().toString());
        assertEquals("3", count.getText().toString());
        ImageView cover = grid().getChildAt(find("Pics")).findViewById(R.id.media_cover);
        // The cover image arrives after the text, so the test waits for a drawable instead of
        // asserting on it at once.
        waitUntil("cover", () -> cover.getDrawable() != null);
    }

    @Test
    public void tapOpensFolderAndBackReturns() throws Exception {
        startMain();
        openFolder("Pics", 3);
        assertEquals("Pics", ((TextView) main.findViewById(R.id.main_title)).getText().toString());
        // The setup dates p0, p1 and p2 zero, one and two minutes ago, so p0 is the newest and
        // sits first.
        assertEquals(new File(pics, "p0.jpg").getPath(), cell(0).getItems().get(0).path);
        // The first back returns from the open folder to the folder list. The second back on the
        // list finishes the activity.
        main.onBackPressed();
        waitUntil("folders again", () -> find("Pics") >= 0 && find("Video") >= 0);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void layoutGroupsAndSlidesBack() throws Exception {
        // 3 * 24 * 60 minutes is 4320 minutes, three days, which makes Pics hold four pictures
        // with one far older than the rest.
        scanned(new File(pics, "old.jpg"), 0xFF808080, 3 * 24 * 60);
        startMain();
        openFolder("Pics", 4);
        // Choice 1 groups by date. The three recent pictures form one ItemState with a count of 3,
        // and old.jpg sits alone, which gives 2 cells.
        pickLayout(1);
        waitUntil("grouped", () -> count() == 2 && cell(0) instanceof SetState.ItemState);
        assertEquals(3, ((SetState.ItemState) cell(0)).getCount());
        pickLayout(0);
        // Choice 0 restores one cell per picture, 4 in all.
        waitUntil("plain grid", () -> count() == 4 && !(cell(0) instanceof SetState.ItemState));
    }

    /**
     * Opens the layout chooser through its button and clicks entry which in the newest
     * AlertDialog. The idle lets the choice take effect.
     */
    private void pickLayout(int which) {
        press(R.string.layout);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(which);
        idle();
    }

    @Test
    public void newMediaShowsWhenEditorReturns() throws Exception {
        startMain();
        openFolder("Pics", 3);
        // The long press selects picture 0, so the edit button for a selection can be shown.
        longPress(0);
        press(R.string.edit);
        // Robolectric records the started activity instead of running it, so the test reads the
        // intent and answers it later.
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals("com.prisario.photoeditor.photoeditor.PhotoEditorActivity", editor.getComponent().getClassName());
        // The editor saved a new picture into Pics and one into a new folder.
        scanned(new File(pics, "p3.jpg"), 0xFFFFFF00, 0);
        File saved = new File(root, "DCIM/Edited/e.jpg");
        scanned(saved, 0xFF00FFFF, 0);
        // The result names the new folder by the hash of its lower-cased directory path, here
        // DCIM/Edited.
        shadowOf(main).receiveResult(editor, Activity.RESULT_OK,
                new Intent().putExtra("bucket_id", saved.getParent().toLowerCase().hashCode()));
        // p3 is dated zero minutes ago, so it becomes the newest of the four and takes cell 0.
        waitUntil("new picture first", () -> count() == 4 && cell(0).getItems().get(0).path.endsWith("p3.jpg"));
        main.onBackPressed();
        // The new Edited folder is only checked once the list of folders is back.
        waitForFolder("Edited", 1);
    }

    @Test
    public void aCutVideoShowsInTheOneVideoFolder() throws Exception {
        startMain();
        openFolder("Video", 1);
        longPress(0);
        press(R.string.edit);
        Intent cutter = shadowOf(main).getNextStartedActivity();
        assertEquals("com.prisario.photoeditor.videoeditor.VideoCutActivity", cutter.getComponent().getClassName());
        // The cutter saved its clip into DCIM/Video.
        File cut = new File(root, "DCIM/Video/cut.mp4");
        // The copy comes from the 64-byte clip in Movies, so the Video folder then holds two clips
        // in two directories.
        cut.getParentFile().mkdirs();
        Files.copy(new File(root, "Movies/clip.mp4").toPath(), cut.toPath());
        // The scan call indexes the new file before the cutter's result arrives.
        main.getContentResolver().call(MediaStore.AUTHORITY, "scan_file", cut.getPath(), null);
        shadowOf(main).receiveResult(cutter, 4, null);
        main.onBackPressed();
        waitForFolder("Video", 2);
        // An extra second of main-looper time lets any later reload pass finish, so a second Video
        // cell would show up before the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int videoFolders = 0;
        // The two clips sit in Movies and DCIM/Video, yet exactly one cell may carry the name
        // Video.
        for (int i = 0; i < count(); i++) {
            videoFolders += "Video".equals(cell(i).name) ? 1 : 0;
        }
        assertEquals(1, videoFolders);
    }
}

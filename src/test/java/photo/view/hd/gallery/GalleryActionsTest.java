/*
 * Robolectric tests of the gallery's actions on selected pictures, built on GallerySupport's
 * helpers (startMain, openFolder, longPress, tap, press, waitUntil, cell, find) and its fields
 * main, root and pics. Most tests open the Pics folder of three pictures and select by a long
 * press followed by taps. They pick an action by its string id, then check files on disk, media
 * store rows and the grid. Results of actions are awaited through waitUntil polling. Started
 * intents are read from the shadow activity and results are handed back with receiveResult, so no
 * other activity runs unless a test builds it itself.
 */
package photo.view.hd.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import photo.view.hd.gallery.activity.ImagePickerActivity;
import photo.view.hd.gallery.activity.PasteActivity;
import photo.view.hd.gallery.activity.SlideShowActivity;
import photo.view.hd.gallery.tool.SettingsStore;

import stubs.wallpaper.WallpaperShadow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GalleryActionsTest extends GallerySupport {

    /** Opens Pics and selects the pictures at those positions (newest first: p0, p1, p2). */
    private void selectInPics(int... positions) throws Exception {
        // The first position is long-pressed to enter selection mode and the rest are tapped to
        // add to it; at least one position is needed or positions[0] throws. openFolder expects
        // Pics to show 3 items.
        startMain();
        openFolder("Pics", 3);
        longPress(positions[0]);
        for (int i = 1; i < positions.length; i++) {
            tap(positions[i]);
        }
    }

    /** The media store rows whose file lies in dir. */
    private int rows(File dir) {
        // bucket_id is matched as the hash of the lowercased folder path, the media store's bucket
        // id for files in that folder; the cursor closes with the try block.
        try (Cursor cursor = main.getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{"_data"},
                "bucket_id=?", new String[]{String.valueOf(dir.getPath().toLowerCase().hashCode())}, null)) {
            return cursor.getCount();
        }
    }

    private int files(File dir) {
        // A missing folder lists as null and counts as 0, so waits can run before a target folder
        // exists.
        String[] names = dir.list();
        return names == null ? 0 : names.length;
    }

    @Test
    public void detailsListsTheSelectedPicture() throws Exception {
        selectInPics(0);
        press(R.string.details);
        CharSequence[] lines = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        String text = Arrays.toString(lines);
        // p0 is 40 x 30 pixels, and the folder line must show the full Pics path.
        assertTrue(text, text.contains("Name: p0.jpg") && text.contains("Dimensions: 40 x 30") && text.contains("Folder: " + pics.getPath()));
    }

    @Test
    public void moveAndCopyGoThroughPasteActivity() throws Exception {
        selectInPics(0, 1);
        press(R.string.move);
        Intent paste = shadowOf(main).getNextStartedActivity();
        // Operation 4 marks a move; the copy below uses 3.
        assertEquals(4, paste.getIntExtra("operation", 0));
        PasteActivity picker = Robolectric.buildActivity(PasteActivity.class, paste).setup().get();
        ListView list = picker.findViewById(R.id.paste_grid);
        // The picker is navigated by folder names: first the storage root, then DCIM.
        enter(list, root.getName());
        enter(list, "DCIM");
        newFolder(picker, "");
        // An empty folder name is refused with the new-folder error toast.
        assertEquals(main.getString(R.string.new_folder_error), ShadowToast.getTextOfLatestToast());
        newFolder(picker, "Target");
        enter(list, "Target");
        picker.findViewById(R.id.paste_here).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is handed back by hand, since no real activity result is delivered
        // here.
        shadowOf(main).receiveResult(paste, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        File target = new File(root, "DCIM/Target");
        // After the move: 2 files in Target, 1 left in Pics, 2 media rows under Target and 1 cell
        // in the grid.
        waitUntil("moved", () -> files(target) == 2 && files(pics) == 1 && rows(target) == 2 && count() == 1);

        longPress(0);
        press(R.string.copy);
        paste = shadowOf(main).getNextStartedActivity();
        assertEquals(3, paste.getIntExtra("operation", 0));
        // The copy result is built directly with the target path and operation 3, skipping the
        // picker.
        shadowOf(main).receiveResult(paste, Activity.RESULT_OK, new Intent().putExtra("path", target.getPath()).putExtra("operation", 3));
        // A copy leaves Pics at 1 file and 1 row while Target reaches 3.
        waitUntil("copied", () -> files(target) == 3 && files(pics) == 1 && rows(target) == 3 && rows(pics) == 1);
        main.onBackPressed();
        waitForFolder("Target", 3);
    }

    private void enter(ListView list, String name) {
        // Clicks the first entry whose File name matches; with none, an AssertionError names the
        // missing folder.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + name);
    }

    private void newFolder(PasteActivity picker, String name) {
        // Opens the new-folder dialog, types the name into its R.id.edit field, confirms with the
        // positive button and idles so the result is shown.
        picker.findViewById(R.id.new_folder).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void deleteRemovesFilesAndRows() throws Exception {
        // Positions 0 and 2 are p0 and p2, so only p1 must remain.
        selectInPics(0, 2);
        press(R.string.delete);
        waitUntil("deleted", () -> files(pics) == 1 && rows(pics) == 1 && count() == 1);
        assertTrue(new File(pics, "p1.jpg").exists());
    }

    @Test
    public void favoriteAndUnfavoriteMoveThereAndBack() throws Exception {
        File home = new File(root, "DCIM/Home");
        // A second folder, Home, so un-favorite can be checked to send each picture back to its
        // own folder.
        scanned(new File(home, "h.jpg"), 0xFF808080, 5);
        selectInPics(1, 2);
        press(R.string.favorite);
        File favorite = new File(root, "DCIM/Favorite");
        waitUntil("favorite", () -> files(favorite) == 2 && rows(favorite) == 2 && count() == 1);
        // The settings entry keyed "id" plus the file name holds the folder the picture came from.
        assertEquals(pics.getPath(), SettingsStore.getString("idp1.jpg", ""));
        main.onBackPressed();
        openFolder("Home", 1);
        longPress(0);
        press(R.string.favorite);
        waitUntil("favorite from Home", () -> files(favorite) == 3);
        main.onBackPressed();
        openFolder("Favorite", 3);
        longPress(0);
        tap(1);
        tap(2);
        press(R.string.un_favorite);
        // Each picture is back in its own folder, and each folder lists each of its files once.
        waitUntil("back", () -> files(favorite) == 0 && files(pics) == 3 && rows(pics) == 3 && files(home) == 1 && rows(home) == 1);
        // The emptied folder is gone and the screen is back at the folders ("delete_finish").
        waitForFolder("Pics", 3);
        // find returns -1 when no folder of that name is on screen.
        assertEquals(-1, find("Favorite"));
        tap(find("Pics"));
        waitUntil("Pics open", () -> count() == 3);
        java.util.Set<String> names = new java.util.HashSet<>();
        for (int i = 0; i < 3; i++) {
            // The names form a set, so a picture listed twice or missing fails the equality below.
            names.add(new File(cell(i).getItems().get(0).path).getName());
        }
        assertEquals(new java.util.HashSet<>(Arrays.asList("p0.jpg", "p1.jpg", "p2.jpg")), names);
        main.onBackPressed();
        // A whole folder is offered Favorite, never Unfavorite.
        waitForFolder("Home", 1);
        // Long-pressing the Pics folder selects the whole folder, and favorite then moves its 3
        // pictures.
        longPress(find("Pics"));
        press(R.string.favorite);
        waitUntil("folder favorite", () -> files(favorite) == 3);
    }

    @Test
    public void rotateRightWritesExifAndRowAndKeepsTheLocation() throws Exception {
        File file = new File(pics, "p1.jpg");
        // Geotagged first so the test can check that rotation keeps the GPS tags.
        geotag(file);
        selectInPics(1);
        press(R.string.rotate_right);
        // Rotate right must set both the EXIF tag to ROTATE_90 and the media row's orientation to
        // 90.
        waitUntil("rotated", () -> exifOrientation(file) == ExifInterface.ORIENTATION_ROTATE_90 && rowOrientation(file) == 90);
        assertTrue(new ExifInterface(file.getPath()).getLatLong(new float[2]));
        // No reselection: the test relies on the selection staying after a rotation.
        press(R.string.rotate_left);
        waitUntil("back", () -> exifOrientation(file) == ExifInterface.ORIENTATION_NORMAL && rowOrientation(file) == 0);
    }

    private int rowOrientation(File file) {
        try (Cursor cursor = main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"orientation"}, "_data=?", new String[]{file.getPath()}, null)) {
            // -1 when no media row has that path.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    private static int exifOrientation(File file) {
        try {
            // The tag reads 0 when missing, and -1 is returned when the file cannot be read.
            return new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Writes a GPS location of 48.5 N, 2.25 E into the picture's EXIF. */
    private static void geotag(File file) throws Exception {
        ExifInterface exif = new ExifInterface(file.getPath());
        // Degrees, minutes, seconds as rationals: 48° 30' is 48.5 and, below, 2° 15' is 2.25.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "2/1,15/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        // saveAttributes writes the changed tags back into the file.
        exif.saveAttributes();
    }

    @Test
    @Config(shadows = WallpaperShadow.class)
    public void setAsWallpaperAndGifMessage() throws Exception {
        File gif = new File(root, "DCIM/Gifs/a.gif");
        gif.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(gif)) {
            // Only the GIF89a header, enough for the file to count as a GIF.
            out.write("GIF89a".getBytes());
        }
        main = null;
        scannedFile(gif);
        selectInPics(0);
        // p0 is turned first, so the wallpaper must come out turned as well: 40 x 30 becomes 30 x
        // 40.
        press(R.string.rotate_right);
        File p0 = new File(pics, "p0.jpg");
        waitUntil("rotated", () -> rowOrientation(p0) == 90);
        press(R.string.set_as_wallpaper);
        Intent attach = shadowOf(main).getNextStartedActivity();
        assertEquals(ImagePickerActivity.class.getName(), attach.getComponent().getClassName());
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // Building the picker with the attach intent is what sets the wallpaper through
        // WallpaperShadow.
        Robolectric.buildActivity(ImagePickerActivity.class, attach).setup();
        // Turned as the grid shows it.
        assertEquals(30, WallpaperShadow.wallpaper.getWidth());
        assertEquals(40, WallpaperShadow.wallpaper.getHeight());
        assertEquals(main.getString(R.string.wallpaper_set), ShadowToast.getTextOfLatestToast());

        main.onBackPressed();
        // Two backs leave the selection and then the Pics folder, returning to the folder list.
        main.onBackPressed();
        openFolder("Gifs", 1);
        longPress(0);
        press(R.string.set_as);
        // A GIF gets the no_gif toast and starts nothing.
        assertEquals(main.getString(R.string.no_gif), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void setAsSharesAFileOutsideTheMediaStoreThroughItsProvider() throws Exception {
        selectInPics(0);
        // A copy the media store did not take has no id.
        cell(0).getItems().get(0).id = -1;
        press(R.string.set_as);
        // The started intent wraps the attach intent in EXTRA_INTENT.
        Intent attach = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", attach.getData().getScheme());
        try (InputStream in = main.getContentResolver().openInputStream(attach.getData())) {
            // Reading the content uri must give back exactly the bytes of p0 on disk.
            assertArrayEquals(Files.readAllBytes(new File(pics, "p0.jpg").toPath()), in.readAllBytes());
        }
    }

    private static void scannedFile(File file) {
        // Calls the media store provider's scan_file method with the path, adding a row for the
        // file.
        org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().call(MediaStore.AUTHORITY, "scan_file", file.getPath(), null);
    }

    @Test
    public void detailsAndMapShowThePicturesOwnLocation() throws Exception {
        geotag(new File(pics, "p1.jpg"));
        selectInPics(1);
        press(R.string.details);
        String text = Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        // Details shows the location as decimal degrees from the EXIF rationals.
        assertTrue(text, text.contains("Name: p1.jpg") && text.contains("Location: 48.5, 2.25"));
        longPress(1);
        press(R.string.show_on_map);
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map intent carries the same coordinates both as the geo point and as the query.
        assertEquals("geo:48.5,2.25?q=48.5,2.25", map.getDataString());
    }

    @Test
    public void editAndCollageStartOnceEach() throws Exception {
        selectInPics(0);
        // Four rounds: each edit must start exactly one editor on p0's file uri, and the long
        // press selects p0 again for the next round.
        for (int i = 0; i < 4; i++) {
            press(R.string.edit);
            Intent editor = shadowOf(main).getNextStartedActivity();
            assertEquals("file://" + new File(pics, "p0.jpg").getPath(), editor.getDataString());
            assertNull(shadowOf(main).getNextStartedActivity());
            longPress(0);
        }
        main.onBackPressed();
        // With nothing selected, edit offers a list whose item 0 starts the collage picker.
        press(R.string.edit);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        Intent collage = shadowOf(main).getNextStartedActivity();
        assertEquals("com.prisario.photoeditor.puzzle.select.PuzzleSelectActivity", collage.getComponent().getClassName());
        // The collage save folder is DCIM/Collage under the storage root, ending with a slash.
        assertEquals(root.getPath() + "/DCIM/Collage/", collage.getStringExtra("save_dir"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void slideShowDrawsThePictures() throws Exception {
        startMain();
        press(R.string.slide_show);
        Intent slides = shadowOf(main).getNextStartedActivity();
        assertEquals(SlideShowActivity.class.getName(), slides.getComponent().getClassName());
        SlideShowActivity show = Robolectric.buildActivity(SlideShowActivity.class, slides).setup().get();
        idle();
        View view = ((android.view.ViewGroup) show.findViewById(android.R.id.content)).getChildAt(0);
        // Samples the centre pixel, then again after 3 s of looper time, long enough for the slide
        // show to move on.
        int first = centre(view);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        int second = centre(view);
        // p0 (newest) is shown first, then p1: 0x50 in blue, then in green.
        assertTrue(Integer.toHexString(first), (first & 0xFF) > 0x30 && (first >> 8 & 0xFF) < 0x20);
        assertTrue(Integer.toHexString(second), (second >> 8 & 0xFF) > 0x30 && (second & 0xFF) < 0x20);
    }

    private static int centre(View view) {
        // Draws the view into a bitmap of its own size; a view of zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }
}

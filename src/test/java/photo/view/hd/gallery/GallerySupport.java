/*
 * Sets up and tears down the shared Robolectric setting for the gallery tests. Before each test it
 * mounts external storage, writes the sample files and registers the media store provider. After
 * each test it tears down the activity and Glide. Subclasses call startMain, then drive the grid
 * with tap, longPress, press and openFolder. Loading finishes asynchronously, so checks go through
 * waitUntil: it runs the main looper until a condition holds or a minute passes, and on failure
 * its message lists every grid cell.
 */
package photo.view.hd.gallery;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import photo.view.hd.gallery.activity.MainActivity;
import photo.view.hd.gallery.model.MediaFolder;
import stubs.media.MediaStoreProvider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start command's setting: DCIM/Pics with three pictures, one video, the media store stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class GallerySupport {
    /**
     * The external storage root that Robolectric reports. Every sample file lives below it.
     */
    protected File root;
    protected File pics;
    /**
     * Set only by startMain. It stays null in tests that never start the activity, and tearDown
     * checks for that.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void setUpStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
        // Registers 1 << 20 blocks for the storage root, of which 1 << 19 (half) are free and
        // available.
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 19, 1 << 19);
        pics = new File(root, "DCIM/Pics");
        for (int i = 0; i < 3; i++) {
            // p0, p1 and p2 are dated 0, 1 and 2 minutes ago, so p0 is the newest.
            picture(new File(pics, "p" + i + ".jpg"), 0xFF000000 | (0x50 << (8 * i)), i);
        }
        File movies = new File(root, "Movies");
        movies.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(movies, "clip.mp4"))) {
            // The clip holds 64 zero bytes: a file with an .mp4 name, not an encoded video.
            out.write(new byte[64]);
        }
        MediaStoreProvider.register();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Runs the rest of the lifecycle in order (pause, stop, destroy) so the activity is
            // finished before the next test.
            controller.pause().stop().destroy();
        }
        // Clears Glide's singleton so no loader or cache carries over to the next test.
        Glide.tearDown();
    }

    /** A picture the media scanner indexed. */
    protected static void scanned(File file, int color, int minutesAgo) throws Exception {
        picture(file, color, minutesAgo);
        // The scan_file call goes to the media store authority with the file path, which the
        // registered provider handles.
        RuntimeEnvironment.getApplication().getContentResolver().call(MediaStore.AUTHORITY, "scan_file", file.getPath(), null);
    }

    /** A small JPEG of one colour, taken minutesAgo minutes ago. */
    protected static void picture(File file, int color, int minutesAgo) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Back-dates the file's modified time. The 60000L keeps the product in long, since large
        // minute counts would overflow int.
        file.setLastModified(System.currentTimeMillis() - minutesAgo * 60000L);
    }

    protected void startMain() {
        // Both media permissions are granted before setup, so the activity may read media from its
        // first start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO);
        // setup takes the activity through create, start and resume in one call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    protected void idle() {
        // Advances the main looper's clock by 20 ms and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    protected void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        // The state that ended the wait is the one judged: a pass that read the open folder before
        // the user left it may still empty the other folders for a moment.
        boolean met;
        // The condition's result is kept in met. Each round runs the looper and sleeps 30 ms of
        // real time so background loading can progress.
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(30);
        }
        // After one more idle, the message lists each cell as name total/loaded, or null for an
        // empty cell.
        idle();
        StringBuilder cells = new StringBuilder(what);
        for (int i = 0; i < count(); i++) {
            cells.append(" | ").append(cell(i) == null ? null : cell(i).name + " " + cell(i).getTotalCount() + "/" + cell(i).getNumItems());
        }
        assertTrue(cells.toString(), met);
    }

    protected GridView grid() {
        return main.findViewById(R.id.main_grid);
    }

    protected MediaFolder cell(int position) {
        return (MediaFolder) grid().getAdapter().getItem(position);
    }

    protected int count() {
        return grid().getAdapter().getCount();
    }

    /** The position of the grid cell of that name, or -1. */
    protected int find(String name) {
        for (int i = 0; i < count(); i++) {
            // Null cells are skipped, so a grid that is partly filled still answers -1 for a name
            // it doesn't hold.
            if (cell(i) != null && name.equals(cell(i).name)) {
                return i;
            }
        }
        return -1;
    }

    protected void waitForFolder(String name, int items) throws InterruptedException {
        // Both the total and the loaded count must equal items, so a folder that is counted but
        // not yet loaded doesn't pass.
        waitUntil(name + " with " + items, () -> find(name) >= 0 && cell(find(name)).getTotalCount() == items
                && cell(find(name)).getNumItems() == items);
    }

    protected void tap(int position) {
        // Clicks position as an item with no view, passing the position as the id too.
        grid().performItemClick(null, position, position);
        idle();
    }

    protected void longPress(int position) {
        // Calls the long-click listener directly, with no view, for the cell at position.
        grid().getOnItemLongClickListener().onItemLongClick(grid(), null, position, position);
        idle();
    }

    protected void openFolder(String name, int items) throws InterruptedException {
        waitForFolder(name, items);
        tap(find(name));
        // The grid then lists the folder's items, so its count must equal the folder's item count.
        waitUntil("open " + name, () -> count() == items);
    }

    /** Taps the button of that title in the action strip or the toolbar. */
    protected void press(int titleRes) {
        // Idles first so that button visibility matches the state left by the last action.
        idle();
        String title = main.getString(titleRes);
        // The action strip is searched before the toolbar. The first visible button whose text
        // matches is clicked, and every child is read as a TextView.
        for (int id : new int[]{R.id.main_actions, R.id.main_tools}) {
            ViewGroup bar = main.findViewById(id);
            for (int i = 0; i < bar.getChildCount(); i++) {
                View button = bar.getChildAt(i);
                if (button.isShown() && title.contentEquals(((TextView) button).getText())) {
                    button.performClick();
                    idle();
                    return;
                }
            }
        }
        // No visible button had the title in either bar.
        throw new AssertionError("no button " + title);
    }
}

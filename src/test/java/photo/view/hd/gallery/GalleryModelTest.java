/*
 * Tests the gallery model classes directly, without starting the activity: MediaUtils transfers,
 * SetState date grouping, MediaSelector single-item lookup and MediaFolder counts. Only the
 * transfer test touches the storage and media store that GallerySupport prepares. The other tests
 * build MediaItem objects in memory with the item helper.
 */
package photo.view.hd.gallery;

import android.database.Cursor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import photo.view.hd.gallery.mediaset.MediaSelector;
import photo.view.hd.gallery.mediaset.SetState;
import photo.view.hd.gallery.model.MediaFolder;
import photo.view.hd.gallery.model.MediaGroup;
import photo.view.hd.gallery.model.MediaItem;
import photo.view.hd.gallery.tool.MediaUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class GalleryModelTest extends GallerySupport {
    /**
     * The L makes DAY a long, so products such as 40 * 365 * DAY (about 1.26e12 ms) are computed
     * in long and don't overflow int.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Sets only path, date taken and a JPEG mime type. Every other field keeps its default.
     */
    private static MediaItem item(String path, long date) {
        MediaItem item = new MediaItem();
        item.path = path;
        item.dateTaken = date;
        item.mimeType = "image/jpeg";
        return item;
    }

    @Test
    public void copyTakesAFreeNameAndAddsARowWhileMoveInPlaceIsRefused() {
        MediaItem p0 = item(new File(pics, "p0.jpg").getPath(), 0);
        // Moving p0 into the folder it already sits in is refused, while copying it there is
        // allowed. A source file that doesn't exist (gone.jpg) can't be transferred at all.
        assertFalse(MediaUtils.canTransfer(p0, pics.getPath(), true));
        assertTrue(MediaUtils.canTransfer(p0, pics.getPath(), false));
        assertFalse(MediaUtils.canTransfer(item(new File(pics, "gone.jpg").getPath(), 0), root.getPath(), false));
        // p0.jpg already exists in Pics, so the copy takes the first free suffixed name, p0_1.jpg.
        MediaItem copy = MediaUtils.transfer(RuntimeEnvironment.getApplication().getContentResolver(), p0, pics.getPath(), false);
        assertEquals(new File(pics, "p0_1.jpg").getPath(), copy.path);
        // The copy's content URI must resolve to a media store row whose _data column holds the
        // new path.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                android.net.Uri.parse(copy.contentUri), new String[]{"_data"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(copy.path, cursor.getString(0));
        }
    }

    @Test
    public void groupsByDayWithinAMonthElseByMonthIgnoringRepeats() {
        // now lies half a day past a UTC day boundary, so b, one hour earlier, still falls on the
        // same UTC day as a.
        long now = 40 * 365 * DAY + DAY / 2;
        MediaItem a = item("a", now), b = item("b", now - 3600 * 1000L), c = item("c", now - 3 * DAY);
        SetState state = new SetState(0);
        // After update(3 * DAY, 3), a and b share a day group and c, three days older, gets its
        // own. The repeated a is not counted again, which gives 2 groups with 2 items in the
        // first.
        state.update(3 * DAY, 3);
        for (MediaItem item : Arrays.asList(a, b, c, a)) {
            state.add(item);
        }
        assertEquals(2, state.getItemStates().size());
        assertEquals(2, state.getItemStates().get(0).getCount());
        // After update(60 * DAY, 4), adding d sixty days back regroups the items so that a, b and
        // c share one group of 3 and d forms a group of 1.
        state.update(60 * DAY, 4);
        state.add(item("d", now - 60 * DAY));
        assertEquals(Arrays.asList(3, 1), Arrays.asList(state.getItemStates().get(0).getCount(), state.getItemStates().get(1).getCount()));
    }

    @Test
    public void singleItemCountsWholeFolders() {
        MediaFolder folder = new MediaFolder();
        MediaItem only = item("x", 0);
        folder.addItem(only);
        ArrayList<MediaGroup> groups = new ArrayList<>();
        // A group with a null item list stands for its whole folder. With one item in that folder,
        // the single item is that item.
        groups.add(new MediaGroup(folder, null));
        assertSame(only, MediaSelector.getSingleItem(groups));
        // The extra group adds y, which makes two items in all, so there is no single item. An
        // empty list of groups also gives null.
        groups.add(new MediaGroup(folder, new ArrayList<>(Arrays.asList(item("y", 0)))));
        assertNull(MediaSelector.getSingleItem(groups));
        assertNull(MediaSelector.getSingleItem(new ArrayList<>()));
    }

    @Test
    public void countsFollowItemsMovedInAndOut() {
        MediaFolder folder = new MediaFolder();
        // A new, uncounted folder counts as valid and reports a total above 100, which marks it as
        // one still to load.
        assertTrue("not counted yet: valid, and to be loaded", folder.isValid() && folder.getTotalCount() > 100);
        folder.addItem(item("a", 0));
        // The total is set to 5 after a is added. Adding b and recounting then gives 5 + 1 = 6.
        folder.setTotalCount(5);
        folder.addItem(item("b", 0));
        folder.updateCounts();
        assertEquals(6, folder.getTotalCount());
        // Removing one loaded item and recounting brings the total back to 5.
        folder.removeItem(folder.getItems().get(0));
        folder.updateCounts();
        assertEquals(5, folder.getTotalCount());
        // clear drops the loaded items (numLoaded 0) but keeps the total of 5.
        folder.clear();
        assertEquals(0, folder.numLoaded);
        assertEquals(5, folder.getTotalCount());
        // A new destination folder emptied by the loader while a move still attaches to it.
        MediaFolder target = new MediaFolder();
        target.addItem(item("c", 0));
        // c still counts after the clear, so adding d and recounting gives a total of 2.
        target.clear();
        target.addItem(item("d", 0));
        target.updateCounts();
        assertEquals(2, target.getTotalCount());
    }
}

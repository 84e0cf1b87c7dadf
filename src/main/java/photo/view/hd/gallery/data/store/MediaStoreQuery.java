package photo.view.hd.gallery.data.store;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

public class MediaStoreQuery {
    /** True only while the scanner reports the external volume; false when the store refuses. */
    public static boolean isMediaScannerScanning(ContentResolver resolver) {
        try (Cursor cursor = resolver.query(MediaStore.getMediaScannerUri(), new String[]{MediaStore.MEDIA_SCANNER_VOLUME}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() && "external".equals(cursor.getString(0));
        } catch (Exception e) {
            return false;
        }
    }
}

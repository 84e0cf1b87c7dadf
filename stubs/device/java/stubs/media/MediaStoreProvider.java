/*
 * Stand-in for the device's media store (the system provider of authority "media"), which Robolectric does not
 * have. It keeps one SQLite table of the media files under the emulated external storage, answers the images,
 * video and files content URIs of the external volume with the caller's projection, selection, arguments and sort
 * order, and answers the media scanner's "scan_file" call. Used by the start command and the tests only.
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
            + " title TEXT, mime_type TEXT, media_type INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
            + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, _size INTEGER, width INTEGER,"
            + " height INTEGER, orientation INTEGER DEFAULT 0, duration INTEGER, latitude REAL, longitude REAL,"
            + " description TEXT, is_pending INTEGER DEFAULT 0";

    private SQLiteDatabase db;

    /** Registers a new, empty store for authority "media" and indexes the files already on external storage. */
    public static MediaStoreProvider register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        MediaStoreProvider provider = Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
        provider.indexTree(Environment.getExternalStorageDirectory());
        return provider;
    }

    @Override
    public boolean onCreate() {
        // An in-memory database, so the rows are lost with the provider, unlike the device's
        // store, which keeps its table from one run to the next.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (" + COLUMNS + ")");
        return true;
    }

    private void indexTree(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                indexTree(file);
            } else if (mediaType(mimeType(file.getPath())) != MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) {
                scan(file);
            }
        }
    }

    /** Indexes one file (a new row, or the row of its path updated) and gives back its content URI. */
    private Uri scan(File file) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_size", file.length());
        values.put("date_modified", file.lastModified() / 1000);
        values.put("datetaken", file.lastModified());
        String mime = mimeType(file.getPath());
        if (mime != null && mime.startsWith("image/")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            values.put("width", options.outWidth);
            values.put("height", options.outHeight);
            values.put("orientation", orientation(file));
        } else if (mime != null && mime.startsWith("video/")) {
            values.put("duration", durationMs(file));
        }
        Long id = idOf(file.getAbsolutePath());
        if (id == null) {
            return insert(MediaStore.Files.getContentUri("external"), values);
        }
        db.update("files", values, "_id = ?", new String[]{String.valueOf(id)});
        return contentUri(mediaType(mime), id);
    }

    /** The length of an MP4 file in milliseconds (its longest track), 0 when it can't be read. */
    private static long durationMs(File file) {
        try {
            return Mp4Extractor.durationMs(file);
        } catch (Exception e) {
            return 0;
        }
    }

    private static int orientation(File file) {
        try {
            switch (new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private Long idOf(String path) {
        try (Cursor cursor = db.rawQuery("SELECT _id FROM files WHERE _data = ?", new String[]{path})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return null;
        }
        File file = new File(arg);
        Bundle result = new Bundle();
        if (file.isFile()) {
            result.putParcelable(Intent.EXTRA_STREAM, scan(file));
        } else {
            Long id = idOf(file.getAbsolutePath());
            if (id != null) {
                db.delete("files", "_id = ?", new String[]{String.valueOf(id)});
            }
        }
        return result;
    }

    private static String mimeType(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase());
    }

    private static int mediaType(String mime) {
        if (mime == null) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        }
        if (mime.startsWith("image/")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        }
        if (mime.startsWith("video/")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }
        return mime.startsWith("audio/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
                : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    }

    private static Uri contentUri(int mediaType, long id) {
        Uri base = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Files.getContentUri("external");
        return ContentUris.withAppendedId(base, id);
    }

    /** The media type a URI stands for (-1: all files), or null for a URI that this store doesn't keep. */
    private static Integer uriType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Only the volume named external is kept: a URI of another volume, such as
        // external_primary or internal, gives null here and so no rows, where the device's store
        // answers it.
        if (segments.size() < 2 || !"external".equals(segments.get(0))) {
            return null;
        }
        if ("file".equals(segments.get(1))) {
            return -1;
        }
        if (segments.size() < 3 || !"media".equals(segments.get(2))) {
            return null;
        }
        switch (segments.get(1)) {
            case "images":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case "video":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            case "audio":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
            default:
                return null;
        }
    }

    /** The WHERE clause of a URI (its media type and row id) and the caller's selection, with their arguments. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        Integer type = uriType(uri);
        StringBuilder where = new StringBuilder("1");
        if (type != null && type >= 0) {
            where.append(" AND media_type = ?");
            args.add(String.valueOf(type));
        }
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            where.append(" AND _id = ?");
            args.add(last);
        }
        if (selection != null && !selection.isEmpty()) {
            where.append(" AND (").append(selection).append(")");
            if (selectionArgs != null) {
                java.util.Collections.addAll(args, selectionArgs);
            }
        }
        return where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uriType(uri) == null) {
            return null;
        }
        List<String> args = new ArrayList<>();
        // Projection and sort order go into the SQL as given, and the table has only the columns
        // of COLUMNS, so a column the device's store has but this table lacks, such as
        // relative_path, makes the query fail here.
        String sql = "SELECT " + (projection == null ? "*" : String.join(", ", projection)) + " FROM files WHERE "
                + where(uri, selection, selectionArgs, args) + (sortOrder == null ? "" : " ORDER BY " + sortOrder);
        return db.rawQuery(sql, args.toArray(new String[0]));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Integer type = uriType(uri);
        // A row is made only from an _data path: values with just a display name and
        // relative_path, as apps give on Android 10 and later, yield null here, while the device's
        // store creates the row for them.
        if (type == null || values.getAsString("_data") == null) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        File file = new File(values.getAsString("_data"));
        String mime = row.containsKey("mime_type") ? row.getAsString("mime_type") : mimeType(file.getPath());
        row.put("mime_type", mime);
        row.put("media_type", type >= 0 ? type : mediaType(mime));
        String name = file.getName();
        putIfAbsent(row, "_display_name", name);
        putIfAbsent(row, "title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        File parent = file.getParentFile();
        putIfAbsent(row, "bucket_id", parent.getAbsolutePath().toLowerCase().hashCode());
        putIfAbsent(row, "bucket_display_name", parent.getName());
        putIfAbsent(row, "_size", file.length());
        putIfAbsent(row, "date_added", System.currentTimeMillis() / 1000);
        putIfAbsent(row, "date_modified", file.lastModified() / 1000);
        putIfAbsent(row, "datetaken", file.lastModified());
        long id = db.insert("files", null, row);
        return id < 0 ? null : contentUri(row.getAsInteger("media_type"), id);
    }

    private static void putIfAbsent(ContentValues values, String key, Object value) {
        if (!values.containsKey(key)) {
            values.put(key, String.valueOf(value));
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (uriType(uri) == null) {
            return 0;
        }
        List<String> args = new ArrayList<>();
        ContentValues row = new ContentValues(values);
        String path = values.getAsString("_data");
        if (path != null) {
            File parent = new File(path).getParentFile();
            putIfAbsent(row, "_display_name", new File(path).getName());
            putIfAbsent(row, "bucket_id", parent.getAbsolutePath().toLowerCase().hashCode());
            putIfAbsent(row, "bucket_display_name", parent.getName());
        }
        return db.update("files", row, where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
    }

    /** Removes the rows and, as the device does, their files. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uriType(uri) == null) {
            return 0;
        }
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        String[] whereArgs = args.toArray(new String[0]);
        try (Cursor cursor = db.rawQuery("SELECT _data FROM files WHERE " + where, whereArgs)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        return db.delete("files", where, whereArgs);
    }

    /** A column of the row that a URI names by its id; null for a URI that names no row, as a table's. */
    private String rowValue(Uri uri, String column) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) {
            return null;
        }
        try (Cursor cursor = query(uri, new String[]{column}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = rowValue(uri, "_data");
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return rowValue(uri, "mime_type");
    }
}

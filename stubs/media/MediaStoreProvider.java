package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the device's media provider (MediaStore, authority "media"), which Robolectric does
 * not have. Tests register it. It keeps its rows in memory and their files under the app's files
 * folder, and does only what MediaStoreHelper and the download use: insert, query of a whole
 * collection, update of a row, and openFile.
 */
public class MediaStoreProvider extends ContentProvider {

    private final Map<Uri, ContentValues> rows = new LinkedHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri collection, ContentValues values) {
        long id = rows.size() + 1;
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns._ID, id);
        Uri uri = ContentUris.withAppendedId(collection, id);
        rows.put(uri, row);
        return uri;
    }

    @Override
    public Cursor query(Uri collection, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unlike MediaStore, this ignores selection, its arguments and sortOrder, and returns
        // every row of the collection in insert order.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map.Entry<Uri, ContentValues> row : rows.entrySet()) {
            if (row.getKey().toString().startsWith(collection + "/")) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.getValue().get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(uri);
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!rows.containsKey(uri)) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(getContext().getFilesDir(), "media" + uri.getPath());
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing, unlike MediaStore.
        return 0;
    }
}

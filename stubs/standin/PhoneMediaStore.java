// Stands in for the phone's media store (content://media), which Robolectric does not have, for the tests:
// the rows inserted, each naming a real file on the phone (_data); _id and date_modified are given at insert.
// Queries on the images table answer the columns asked for, all rows or the one "_id = N" names; other tables are empty.
// Register it with Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY).
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhoneMediaStore extends ContentProvider {
	private final List<ContentValues> rows = new ArrayList<ContentValues>();

	@Override public boolean onCreate() { return true; }
	@Override public String getType(Uri uri) { return null; }
	@Override public int delete(Uri uri, String where, String[] args) { return 0; }
	@Override public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }

	@Override
	public Uri insert(Uri uri, ContentValues v) {
		v.put(MediaStore.MediaColumns._ID, rows.size() + 1L);
		v.put(MediaStore.MediaColumns.DATE_MODIFIED, new File(v.getAsString(MediaStore.MediaColumns.DATA)).lastModified() / 1000);
		rows.add(v);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
		MatrixCursor c = new MatrixCursor(columns);
		if (!uri.getPath().contains("/images/")) return c;
		for (ContentValues v : rows) {
			if (where != null && !where.equals("_id = " + v.getAsLong(MediaStore.MediaColumns._ID))) continue;
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) row[i] = v.get(columns[i]);
			c.addRow(row);
		}
		return c;
	}
}

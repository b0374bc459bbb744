// Stands in for the phone's media store (content://media), which Robolectric does not have, for the tests:
// the rows inserted, each naming a real file on the phone (_data); _id and date_modified are given at insert.
// Queries on a table (images, video) answer the columns asked for, of the rows inserted there: all, the one the row Uri
// (table/N) names, or the one "_id = N" names. An insert tells the observers of the row Uri, as the phone does.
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
	private final List<String> tables = new ArrayList<String>();

	@Override public boolean onCreate() { return true; }
	@Override public String getType(Uri uri) { return null; }
	@Override public int delete(Uri uri, String where, String[] args) { return 0; }
	@Override public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }

	@Override
	public Uri insert(Uri uri, ContentValues v) {
		v.put(MediaStore.MediaColumns._ID, rows.size() + 1L);
		v.put(MediaStore.MediaColumns.DATE_MODIFIED, new File(v.getAsString(MediaStore.MediaColumns.DATA)).lastModified() / 1000);
		rows.add(v);
		tables.add(uri.getPath());
		Uri row = ContentUris.withAppendedId(uri, rows.size());
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	@Override
	public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
		MatrixCursor c = new MatrixCursor(columns);
		for (int n = 0; n < rows.size(); n++) {
			ContentValues v = rows.get(n);
			if (!uri.getPath().equals(tables.get(n)) && !uri.getPath().equals(tables.get(n) + "/" + (n + 1))) continue;
			if (where != null && !where.equals("_id = " + v.getAsLong(MediaStore.MediaColumns._ID))) continue;
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) row[i] = v.get(columns[i]);
			c.addRow(row);
		}
		return c;
	}
}

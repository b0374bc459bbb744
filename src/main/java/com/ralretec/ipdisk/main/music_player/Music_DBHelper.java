/*
 * Keeps a SQLite record of music files cached under the app's local music folder, along with play
 * counts, a recently played list and a favorites list. initialize must run first: it builds the
 * shared helper in mMusicDB and derives app_local_music_path, which the static methods rely on.
 * AccessDB works on the mapping table (lookup, checking rows against disk, insert, delete, freeing
 * space), write_play_list edits play counts and the two lists, and read_play_list returns list
 * contents while pruning entries whose files are gone. All three are synchronized on the class,
 * and mMusicDB plus mTotalDownloadedSize are static state shared between them.
 */
package com.ralretec.ipdisk.main.music_player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralretec.ipdisk.publicfunc.Global;

import java.io.File;
import java.util.ArrayList;

public class Music_DBHelper extends SQLiteOpenHelper
{
	/**
	 * Operation codes: 0–6 are handled by AccessDB, 7–12 by write_play_list and 13–16 by
	 * read_play_list.
	 */
	public static final int DB_QUERY					= 0;
	public static final int DB_VERIFYING					= 1;
	public static final int DB_INSERT					= 2;
	public static final int DB_UPDATE					= 3;
	public static final int DB_DELETE					= 4;
	public static final int DB_CLOSE					= 5;
	public static final int DB_MAKE_SPACE				= 6;
	public static final int DB_INCREASE_PLAY_COUNT		= 7;
	public static final int DB_UPDATE_RECENT			= 8;
	public static final int DB_ADD_FAVORITE			= 9;
	public static final int DB_DELETE_RECENT			= 10;
	public static final int DB_DELETE_HIT100			= 11;
	public static final int DB_DELETE_FAVORITE			= 12;
	public static final int DB_READ_RECENT				= 13;
	public static final int DB_READ_HIT100				= 14;
	public static final int DB_READ_FAVORITE			= 15;
	public static final int DB_QUERY_FAVORITE			= 16;

	public static final String TABLE_MUSIC_NETWORK_TO_LOCAL_MAPPING	= "MUSIC_MAPPING_TABLE";
	public static final String TABLE_MUSIC_FAVORITE					= "FAVORITE_TABLE";
	public static final String TABLE_MUSIC_RECENT						= "RECENTLY_PLAYED_TABLE";

	/**
	 * 1024*1024*30 = 31,457,280 bytes, i.e. 30 MB.
	 */
	public static final int mQuestionSize	= 1024*1024*30;
	public static Music_DBHelper mMusicDB 	= null;
	/**
	 * Running byte total of cached files: rebuilt from zero by DB_VERIFYING, raised by DB_INSERT
	 * and lowered by DB_MAKE_SPACE; DB_DELETE does not touch it.
	 */
	public static long mTotalDownloadedSize	= 0;
	public static int mMusicFileCacheOptionIndex		= -1;
	
	public static int mLimitDownloadedSize = 0;
	public static String app_local_file_path		= "";
	public static String app_local_music_path		= "";

	/**
	 * Ordering by _id puts the earliest inserted rows first, which is the order DB_MAKE_SPACE
	 * considers files for deletion.
	 */
	public static final String SQL_MUSIC_SELECT_ALL		= "select * from MUSIC_MAPPING_TABLE order by _id"; 

	public static int MUSIC_DB_VERSION = 2;
	public static boolean mbPlay30MB_Over = true;
	public static String setting_display = "";

	/**
	 * Resets the static cache state and opens the helper on the application context, so it holds
	 * no Activity; the static access methods dereference mMusicDB and need this to have run first.
	 */
	public static void initialize(Context context)
	{
		mMusicDB					= null;
		mbPlay30MB_Over				= true;
		mTotalDownloadedSize		= 0;
		mLimitDownloadedSize		= 0;
		mMusicFileCacheOptionIndex	= -1;
		
		mMusicDB					= new Music_DBHelper(context.getApplicationContext());
		app_local_file_path			= Global.get_external_storage_path(context.getApplicationContext());
		app_local_music_path		= app_local_file_path + "/ipdisk/MusicDownloaded";

	}
	
	public Music_DBHelper(Context context)
	{
		super(context, "music_mapping_table.db", null, MUSIC_DB_VERSION);
	}
	
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE MUSIC_MAPPING_TABLE ( _id integer primary key autoincrement,filePath text,fileSize long, playCount long, ppath text,textData text,numData long)");
		db.execSQL("CREATE TABLE RECENTLY_PLAYED_TABLE ( _id integer primary key autoincrement, filePath text)");
		db.execSQL("CREATE TABLE FAVORITE_TABLE ( _id integer primary key autoincrement, filePath text)");
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Only the 1→2 step drops the mapping table; onCreate then issues its CREATE TABLE
		// statements.
		if (oldVersion == 1 && newVersion == 2)
		{
			db.execSQL("drop table if exists MUSIC_MAPPING_TABLE");
		}
		
		onCreate(db);
	}

	/**
	 * Runs one mapping-table operation chosen by sqlOperation; only DB_QUERY returns a non-null
	 * result, while DB_MAKE_SPACE reports through musicData.filePath and the rest work by side
	 * effect. The finally block closes whichever handle was opened.
	 */
	public synchronized static Music_Info AccessDB(int sqlOperation, String filePath, Music_Info musicData)
	{
		boolean doRead = false;	
		
		
		Music_Info resultData 			= null;
		SQLiteDatabase db				= null;
		
		// DB_VERIFYING counts as a read but still gets a writable handle below, because it deletes
		// stale rows.
		if (sqlOperation == DB_QUERY || sqlOperation == DB_VERIFYING)
			doRead = true;

		try
		{
			if (sqlOperation == DB_CLOSE)
			{
				if (mMusicDB != null)
				{
					mMusicDB.close();
					mMusicDB = null;
				}
				return null;
			}

			if (sqlOperation == DB_QUERY)
				db = mMusicDB.getReadableDatabase();
			else
				db = mMusicDB.getWritableDatabase();

			if (doRead)
			{
				if (sqlOperation == DB_QUERY)
				{
					String MUSIC_QUERY_BY_FILEPATH = new String("filePath=?");

					Cursor dbCursor = db.query(TABLE_MUSIC_NETWORK_TO_LOCAL_MAPPING,
							new String[]
                            { "filePath", "fileSize", "playCount", "ppath" },
					        MUSIC_QUERY_BY_FILEPATH, new String[]{ filePath }, null, null, null, null);
					if (dbCursor != null)
					{
						// No matching row gives null; finally still closes the handle.
						if (dbCursor.getCount() <= 0)
						{
							dbCursor.close();
							return null;
						}

						dbCursor.moveToFirst();
						resultData = new Music_Info();
						resultData.setData(dbCursor);
						// The cached copy always sits directly under the music folder, named by
						// the stored filePath.
						resultData.local_mapping_path = app_local_music_path + "/" +  filePath;
						dbCursor.close();
					}
				}
				else
				{
					Cursor dbCursor = null;	
					dbCursor = db.rawQuery(SQL_MUSIC_SELECT_ALL, null);
					if (dbCursor != null)
					{
						// The total is rebuilt from scratch: only rows whose file exists with
						// exactly the recorded size add to it.
						mTotalDownloadedSize = 0;
						if (dbCursor.getCount() > 0)
						{
							dbCursor.moveToFirst();
							// A single Music_Info is reused for every row; resultData stays an
							// empty object and is what this branch returns.
							musicData = new Music_Info();
							resultData = new Music_Info();							
							
							do
							{
								String localPath;
								musicData.setData(dbCursor);

								localPath = app_local_music_path + "/" + musicData.filePath;
								File file = new File(localPath);
								if (file.exists())
								{
									// E.g. a row recording 4,000,000 bytes whose file is 4,000,000
									// bytes is kept and counted; a file of 1,500,000 bytes is
									// treated as partial.
									if (file.length() == musicData.fileSize)
									{
										mTotalDownloadedSize += musicData.fileSize;
										continue;
									}
									
									// The partial file is removed, then control falls through so
									// its row is deleted as well.
									file.delete();
								}

								/* delete due to dangling */
								db.delete(TABLE_MUSIC_NETWORK_TO_LOCAL_MAPPING, "filePath=?", new String[]{musicData.filePath});
								continue;
							} while (dbCursor.moveToNext());
						}
						dbCursor.close();
					}
				}
			}
			else
			{
				ContentValues mMusicMappingTableCV = new ContentValues();

				switch (sqlOperation)
				{
					case DB_INSERT:
					{
						String MUSIC_QUERY_BY_FILEPATH = new String("filePath=?");
						Cursor cursor = db.query(TABLE_MUSIC_NETWORK_TO_LOCAL_MAPPING, new String[]{"filePath", "fileSize"}, MUSIC_QUERY_BY_FILEPATH, new String[]{musicData.filePath}, null, null, null, null);
						// A row already present for the path is updated rather than duplicated.
						boolean cursorMoved = cursor != null && cursor.getCount() > 0;
						if (cursorMoved)
						{
							cursor.moveToFirst();
							long originalSize = cursor.getLong(cursor.getColumnIndex("fileSize"));
							
							cursor.close();

							if (musicData.fileSize != originalSize)
							{
								mMusicMappingTableCV.put("fileSize", musicData.fileSize);
								db.update(TABLE_MUSIC_NETWORK_TO_LOCAL_MAPPING, 
											mMusicMappingTableCV,
											MUSIC_QUERY_BY_FILEPATH,
											new String[]{musicData.filePath});
								// E.g. stored size 3,000,000 and new size 5,000,000 raise the
								// total by 2,000,000; equal sizes change nothing.
								mTotalDownloadedSize += musicData.fileSize - originalSize;
							}
						}
						else
						{
							if (cursor != null)
								cursor.close();
							mMusicMappingTableCV.put("filePath", musicData.filePath);
							mMusicMappingTableCV.put("fileSize", musicData.fileSize);
							mMusicMappingTableCV.put("ppath", musicData.ppath);
							
							db.insert(TABLE_MUSIC_NETWORK_TO_LOCAL_MAPPING, null, mMusicMappingTableCV);
							mTotalDownloadedSize += musicData.fileSize;
						}
						break;
					}
					case DB_UPDATE:
					{
						break;
					}
					
					case DB_DELETE:
					{
						String WHERE_CLAUSE = new String("filePath=?");
						String[] whereArgs = new String[]{filePath};
						db.delete(TABLE_MUSIC_NETWORK_TO_LOCAL_MAPPING, WHERE_CLAUSE, whereArgs);
						break;
					}

					case DB_MAKE_SPACE:
					{
						// free at least musicData.fileSize bytes of cached files, skipping favorites and the current file
						Cursor dbCursor = null;	
						// Rows are visited oldest first, so the earliest cached files are freed
						// first.
						dbCursor = db.rawQuery(SQL_MUSIC_SELECT_ALL, null);
						if (dbCursor != null)
						{
							if (dbCursor.getCount() > 0)
							{
								dbCursor.moveToFirst();
								Music_Info cachedData = new Music_Info();
								long deleteThreshold 	= musicData.fileSize;
								long deletedSize		= 0;
								
								do
								{
									cachedData.setData(dbCursor);
									// The threshold is checked before each row is examined; e.g.
									// needing 5,000,000 bytes, freeing 3,000,000 then 4,000,000
									// reaches 7,000,000 and stops at the next row.
									if (deletedSize >= deleteThreshold)
										break;

									// Entries containing a path separator are skipped, so only
									// files named directly inside the music folder are removed.
									if (cachedData.filePath.contains(File.separator))
										continue;
									
									ArrayList<Music_Info> favoriteList = read_play_list(DB_QUERY_FAVORITE, cachedData.filePath, null);
									db = mMusicDB.getWritableDatabase(); // read_play_list closed the shared database
									if (favoriteList != null && favoriteList.size() > 0)
										continue;

									String localPath = app_local_music_path + "/" + cachedData.filePath;		
									File file = new File(localPath);
									// Length is read before deleting, since File.length gives 0
									// once the file is gone.
									long fileSize = file.length();
									if (!file.exists())
										continue;
									
									// The file named by local_mapping_path is spared, so the track
									// being requested is not freed to make room for itself.
									if (musicData.local_mapping_path != null)
									{
										if (musicData.local_mapping_path.equals(cachedData.filePath))
											continue;
									}

									if (file.delete())
									{
										db.delete(TABLE_MUSIC_NETWORK_TO_LOCAL_MAPPING, "filePath=?", new String[]{cachedData.filePath});
										deletedSize += fileSize;
										mTotalDownloadedSize -= fileSize;
										continue;
									}
								} while (dbCursor.moveToNext());
								
								// The caller reads the outcome from musicData.filePath; with an
								// empty table it is left as passed in.
								musicData.filePath = (deletedSize >= musicData.fileSize) ? "ok" : "fail";
							}
							dbCursor.close();
						}
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (db != null)
				db.close();
		}

		return resultData;
	}

	/**
	 * Applies one play-list edit chosen by doAction; unrecognised codes open nothing and change
	 * nothing.
	 */
	public synchronized static void write_play_list(int doAction, String filePath, Music_Info musicData)
	{
		SQLiteDatabase db	= null;	
		SQLiteDatabase db2	= null;	;
		
		if (doAction == DB_INCREASE_PLAY_COUNT)
		{
			db = mMusicDB.getWritableDatabase();
			ContentValues mMusicMappingTableCV = new ContentValues();
			// The new count is the caller's playCount plus one, not the stored value; e.g.
			// musicData.playCount 4 stores 5.
			mMusicMappingTableCV.put("playCount", musicData.playCount+1);
			db.update(TABLE_MUSIC_NETWORK_TO_LOCAL_MAPPING,
						mMusicMappingTableCV,
						"filePath=?",
						new String[]{filePath});
			
		}
		else if (doAction == DB_UPDATE_RECENT)
		{
			String lastFilePath = null;
			db2 = mMusicDB.getReadableDatabase();
			db = mMusicDB.getWritableDatabase();

			Cursor cursor =	db2.query(TABLE_MUSIC_RECENT,
					new String[]{"filePath"},
					"filePath=?",
					new String[]{filePath},
					null,
					null,
					null,
					null);

			if (cursor != null)
			{
				boolean cursorMoved = cursor.getCount() > 0;
				if (cursorMoved)
				{
					cursor.moveToFirst();
					lastFilePath = cursor.getString(cursor.getColumnIndex("filePath"));
				}
				cursor.close();
			}

			// Deleting the old row and inserting anew gives the path the highest _id, so it comes
			// first in the _id DESC recent list.
			if (lastFilePath != null)
			{
				String WHERE_CLAUSE = "filePath=?";
				String[] whereArgs = new String[]{lastFilePath};
				db.delete(TABLE_MUSIC_RECENT, WHERE_CLAUSE, whereArgs);
			}

			ContentValues mMusicRecentTableCV = new ContentValues();
			mMusicRecentTableCV.put("filePath", filePath);
			db.insert(TABLE_MUSIC_RECENT, null, mMusicRecentTableCV);

		}
		else if (doAction == DB_ADD_FAVORITE)
		{
			db = mMusicDB.getWritableDatabase();

			ContentValues mMusicFavoriteTableCV = new ContentValues();
			mMusicFavoriteTableCV.put("filePath", filePath);
			db.insert(TABLE_MUSIC_FAVORITE, null, mMusicFavoriteTableCV);
		}
		else if (doAction == DB_DELETE_RECENT)
		{
			db = mMusicDB.getWritableDatabase();
			String WHERE_CLAUSE = "filePath=?";
			String[] whereArgs = new String[]{filePath};
			db.delete(TABLE_MUSIC_RECENT, WHERE_CLAUSE, whereArgs);
		}
		else if (doAction == DB_DELETE_HIT100)
		{
			// The guard skips paths with no mapping row; AccessDB closes its own handle, so a
			// fresh writable one is taken afterwards.
			if (AccessDB(DB_QUERY, filePath, null) == null)
				db = null;
			else
			{
				db = mMusicDB.getWritableDatabase();
				String WHERE_CLAUSE = "filePath=?";
				ContentValues mMusicMappingTableCV = new ContentValues();
				// Setting playCount to 0 drops the track from DB_READ_HIT100, which only returns
				// rows with playCount > 0.
				mMusicMappingTableCV.put("playCount", 0);
				db.update(TABLE_MUSIC_NETWORK_TO_LOCAL_MAPPING,
							mMusicMappingTableCV,
							WHERE_CLAUSE,
							new String[]{filePath});
			}
		}
		else if (doAction == DB_DELETE_FAVORITE)
		{
			db = mMusicDB.getWritableDatabase();
			String WHERE_CLAUSE = "filePath=?";
			String[] whereArgs = new String[]{filePath};
			db.delete(TABLE_MUSIC_FAVORITE, WHERE_CLAUSE, whereArgs);
		}
		
		if (db2 != null)
			db2.close();

		if (db != null)
			db.close();
	}

	/**
	 * Reads one list chosen by queryType into list, or into a new list when list is null;
	 * exceptName is only used by DB_QUERY_FAVORITE as the path to look up.
	 */
	public synchronized static ArrayList<Music_Info> read_play_list(int queryType, String exceptName, ArrayList<Music_Info> list)
	{
		String table = null;
		String whereClause = null;
		String orderBy = null;
		String limit = null;		
		String[] columns = null;
		String[] args = null;
		SQLiteDatabase db			= null;
		SQLiteDatabase db2			= null;		
		ArrayList<Music_Info> list1 	= null;
		
		// A caller's list is cleared and refilled, so the returned reference is the same object.
		if (list != null)
		{
			list1 = list;
			list1.clear();
		}
		else
			list1 = new ArrayList<Music_Info>();

		switch (queryType)
		{
			case DB_READ_RECENT:
			{
				table 		= TABLE_MUSIC_RECENT;
				columns		= new String[]{"filePath"};
				orderBy		= "_id DESC";
				break;
			}
			case DB_READ_HIT100:
			{
				table 		= TABLE_MUSIC_NETWORK_TO_LOCAL_MAPPING;
				columns		= new String[]{"filePath", "fileSize", "playCount"};
				whereClause	= "playCount > ?";
				args		= new String[]{"0"};
				orderBy		= "playCount DESC";
				// Highest play counts first, capped at 100 rows.
				limit		= "100";
				break;
			}
			case DB_READ_FAVORITE:
			{
				table 		= TABLE_MUSIC_FAVORITE;
				columns		= new String[]{"filePath"};
				break;
			}
			case DB_QUERY_FAVORITE:
			{
				table 		= TABLE_MUSIC_FAVORITE;
				columns		= new String[]{"filePath"};				
				whereClause	= "filePath=?";
				args		= new String[]{exceptName};
				// One row is enough: DB_MAKE_SPACE only tests whether the result is non-empty.
				limit		= "1";
				break;
			}
		}

		// An unrecognised queryType leaves table null and returns an empty list without opening
		// the database.
		if (table != null)
		{	
			Cursor queryResult = null;
			db2 = mMusicDB.getReadableDatabase();
			db = mMusicDB.getWritableDatabase();
			queryResult = db2.query(table, columns, whereClause, args, null, null, orderBy, limit);
			if (queryResult != null)
			{
				if (queryResult.getCount() > 0)
				{
					queryResult.moveToFirst();
					do
					{
						String fileName;

						Music_Info musicData = new Music_Info();
						musicData.filePath = queryResult.getString(queryResult.getColumnIndex("filePath"));

						// Only DB_READ_HIT100 asks for three columns, so size and play count are
						// read just for that list.
						if (columns.length == 3)
						{
							musicData.fileSize = queryResult.getLong(queryResult.getColumnIndex("fileSize"));
							musicData.playCount = queryResult.getLong(queryResult.getColumnIndex("playCount"));
						}

						// Paths containing a separator are used as given; bare names are resolved
						// inside the music folder.
						if (musicData.filePath.contains(File.separator))
							fileName = musicData.filePath;
						else
							fileName = app_local_music_path + "/" + musicData.filePath;

						File file = new File(fileName);
						// Entries whose file is missing or is a directory are deleted from the
						// table being read and left out of the result.
						if (!file.exists() || file.isDirectory())
						{
							db.delete(table, "filePath=?", new String[]{musicData.filePath});
							continue;
						}
						
						list1.add(musicData);
					} while (queryResult.moveToNext());
				}
				queryResult.close();
			}
		}

		if (db2 != null)
			db2.close();
		
		if (db != null)
			db.close();

		return list1;
	}
}

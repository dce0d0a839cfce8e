/*
 * Stores podcast-style feeds, their downloaded files, tags and feed-to-tag links in one SQLite
 * database opened through SQLiteOpenHelper. Write methods turn FeedDb, FileDb and TagDb objects
 * into ContentValues, and read methods turn Cursor rows back into those objects. Every method
 * except deleteTag first calls openIfNessecary, which reopens the single shared mDb handle when it
 * is missing or closed. Most queries are built as SQL text by concatenation. Id lists are joined
 * with commas, and flag masks become bitwise conditions through getFlagValuesWhereClause. A
 * version change drops all four tables and recreates them, discarding stored rows.
 */
package net.zenlavio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FeedsDbAdapter {

	/**
	 * Feed column names. Several constants are stored under unrelated column strings
	 * (KEY_FEED_REMOTEID is the "priority" column, KEY_FEED_EXTRA_JSON is "owner"), so raw SQL
	 * against the table must use the string values, not the constant names.
	 */
	public static final String KEY_FEED_ID = "_id";
	public static final String KEY_FEED_URL = "url";
	public static final String KEY_FEED_TITLE = "title";
	public static final String KEY_FEED_DESC = "description";
	public static final String KEY_FEED_DIRECTORY = "directory";
	public static final String KEY_FEED_FLAGS = "store_content";
	public static final String KEY_FEED_NUM_KEEP = "num_keep";
	public static final String KEY_FEED_MAX_ITEMS_LOAD = "max_dsk_sz";
	public static final String KEY_FEED_REMOTEID = "priority";
	public static final String KEY_FEED_RATING = "rating";
	public static final String KEY_FEED_UPD_LAST = "upd_last";
	public static final String KEY_FEED_UPD_INTERVAL = "upd_invertal";
	public static final String KEY_FEED_TYPE = "type";
	public static final String KEY_FEED_NEWENTRIES = "auto_download";
	public static final String KEY_FEED_LATESTURL = "xml";
	public static final String KEY_FEED_EXTRA_JSON = "owner";
	public static final String KEY_FEED_EMAIL = "email";
	public static final String KEY_FEED_IMGURL = "imgUrl";
	public static final String KEY_FEED_LINK = "link";
	public static final String KEY_FEED_PUBDATE = "pubDate";

	/**
	 * File column names. The same mismatch applies here: position lives in "missing",
	 * last-listened time in "keep" and the flag bits in "downloaded". KEY_FILE_ID shares "_id"
	 * with the feed table.
	 */
	public static final String KEY_FILE_ID = "_id";
	public static final String KEY_FILE_NAME = "name";
	public static final String KEY_FILE_PATH = "path";
	public static final String KEY_FILE_FEED_ID = "feed_id";
	public static final String KEY_FILE_SIZE = "size";
	public static final String KEY_FILE_TYPE = "type";
	public static final String KEY_FILE_FLAGS = "downloaded";
	public static final String KEY_FILE_POSITION = "missing";
	public static final String KEY_FILE_REMOTE_URL = "remote_url";
	public static final String KEY_FILE_LASTLISTENED = "keep";
	public static final String KEY_FILE_RATING = "rating";
	public static final String KEY_FILE_DESCRIPTION = "description";
	public static final String KEY_FILE_EXTRA_JSON = "feed_XML";
	public static final String KEY_FILE_DOWNLOADDATE = "downloadDate";
	public static final String KEY_FILE_TITLE = "title";
	public static final String KEY_FILE_LINK = "link";
	public static final String KEY_FILE_PUBDATE = "pubDate";
	public static final String KEY_FILE_DURATION = "duration";
	public static final String KEY_FILE_KEYWORDS = "keywords";
	public static final String KEY_FILE_EXPLICIT = "explicit";

	/**
	 * The tag table's key column is "id", not "_id" like the other two tables, and the link
	 * table's references point at it by that name.
	 */
	public static final String KEY_TAG_ID = "id";
	public static final String KEY_TAG_TAG = "tag";
	/**
	 * Suffixes appended to a file column string to form the keys read by generateFileWhereClause.
	 * For example "keep" + KEY_LOW gives "keep_low", meaning last-listened time at or after the
	 * given Date.
	 */
	public final static String KEY_LOW = "_low";
	public final static String KEY_HIGH = "_high";

	public static final String KEY_TAG_TABLE = "tags";
	/**
	 * Tag rows hold only an autoincrement id and a non-null name.
	 */
	private static final String DATABASE_TAGS_CREATE = "create table "
			+ KEY_TAG_TABLE + " (" + KEY_TAG_ID
			+ " integer primary key autoincrement, " + KEY_TAG_TAG
			+ " text not null );";
	private static final String DATABASE_TAGS_DELETE = "DROP TABLE IF EXISTS "
			+ KEY_TAG_TABLE;

	public static final String KEY_FEED_TABLE = "feeds";
	/**
	 * Feed table. Only url is required, so an insert with a null feed url fails. Times such as
	 * upd_last are stored as epoch milliseconds in integer columns.
	 */
	private static final String DATABASE_FEEDS_CREATE = "create table "
			+ KEY_FEED_TABLE + " (" + KEY_FEED_ID
			+ " integer primary key autoincrement, " + KEY_FEED_URL
			+ " text not null, " + KEY_FEED_TITLE + " text, " + KEY_FEED_DESC
			+ " text, " + KEY_FEED_DIRECTORY + " text, " + KEY_FEED_FLAGS
			+ " integer, " + KEY_FEED_NUM_KEEP + " integer, "
			+ KEY_FEED_MAX_ITEMS_LOAD + " integer, " + KEY_FEED_REMOTEID
			+ " integer, " + KEY_FEED_RATING + " float, " + KEY_FEED_UPD_LAST
			+ " integer, " + KEY_FEED_UPD_INTERVAL + " integer, "
			+ KEY_FEED_NEWENTRIES + " integer, "
			+ KEY_FEED_TYPE + " text, " + KEY_FEED_LATESTURL + " text, "
			+ KEY_FEED_EXTRA_JSON + " text, " + KEY_FEED_EMAIL + " text, "
			+ KEY_FEED_IMGURL
			+ " text, " + KEY_FEED_LINK
			+ " text, " + KEY_FEED_PUBDATE
			+ " text );";

	private static final String DATABASE_FEEDS_DELETE = "DROP TABLE IF EXISTS "
			+ KEY_FEED_TABLE;

	private static final String DATABASE_FEED_TITLE_FTS_CREATE = "CREATE VIRTUAL TABLE feeds_title USING fts3(title, url)";
	private static final String DATABASE_FEED_TITLE_FTS_DELETE = "DROP TABLE feeds_title";

	public static final String KEY_FEED_TAG_TABLE = "tag_feed";
	public static final String KEY_FEED_TAG_TAG_ID = "tag_id";
	public static final String KEY_FEED_TAG_FEED_ID = "feed_id";
	/**
	 * Many-to-many link between tags and feeds: one row per tag/feed pair, with no primary key and
	 * no uniqueness constraint on the pair.
	 */
	private static final String DATABASE_FEED_TAG_CREATE = "create table "
			+ KEY_FEED_TAG_TABLE + " (" + KEY_FEED_TAG_TAG_ID
			+ " integer not null references " + KEY_TAG_TABLE + "(id), "
			+ KEY_FEED_TAG_FEED_ID + " integer not null references "
			+ KEY_FEED_TABLE + "(_id));";
	private static final String DATABASE_FEED_TAG_DELETE = "DROP TABLE IF EXISTS "
			+ KEY_FEED_TAG_TABLE;

	public static final String KEY_FILE_TABLE = "files";
	/**
	 * File table. remote_url is NOT NULL, so inserting a FileDb whose remoteUrl is null fails and
	 * SQLiteDatabase.insert returns -1. Dates are epoch milliseconds, and flags is an integer bit
	 * field.
	 */
	private static final String DATABASE_FILES_CREATE = "create table "
			+ KEY_FILE_TABLE + " (" + KEY_FILE_ID
			+ " integer primary key autoincrement, " + KEY_FILE_NAME
			+ " text , " + KEY_FILE_PATH + " text , " + KEY_FILE_DESCRIPTION
			+ " text, " + KEY_FILE_TYPE + " text, " + KEY_FILE_SIZE
			+ " integer, " + KEY_FILE_FLAGS + " integer, " + KEY_FILE_POSITION
			+ " integer, " + KEY_FILE_FEED_ID + " integer, "
			+ KEY_FILE_LASTLISTENED + " integer, " + KEY_FILE_RATING
			+ " float, " + KEY_FILE_REMOTE_URL + " text not null, "
			+ KEY_FILE_EXTRA_JSON + " text, " + KEY_FILE_DOWNLOADDATE
			+ " integer, " + KEY_FILE_TITLE
			+ " text, " + KEY_FILE_LINK
			+ " text, " + KEY_FILE_PUBDATE
			+ " text, " + KEY_FILE_DURATION
			+ " text, " + KEY_FILE_KEYWORDS
			+ " text, " + KEY_FILE_EXPLICIT
			+ " text );";

	private static final String DATABASE_FILES_DELETE = "DROP TABLE IF EXISTS "
			+ KEY_FILE_TABLE;

	public static final String KEY_FEED_TYPE_RSS = "rss";
	public static final String KEY_FEED_TYPE_ATOM = "atom";
	public static final String KEY_FEED_TYPE_XML = "xml";

	private static final String INDEX_FEEDS_COLUMNS = "CREATE INDEX feeds_INDEX ON "
			+ KEY_FEED_TABLE
			+ " ( "
			+ KEY_FEED_TITLE
			+ ","
			+ KEY_FEED_URL + ")";
	private static final String INDEX_FEEDS_COLUMNS_DELETE = "DROP INDEX feeds_INDEX";

	/**
	 * Index led by remote_url, which serves the exact remote-URL lookup in checkFilePresent.
	 */
	private static final String INDEX_FILES_COLUMNS = "CREATE INDEX files_INDEX ON "
			+ KEY_FILE_TABLE
			+ " ( "
			+ KEY_FILE_REMOTE_URL
			+ ","
			+ KEY_FILE_FEED_ID + ")";
	private static final String INDEX_FILES_COLUMNS_DELETE = "DROP INDEX files_INDEX";

	/**
	 * Full feed projection. fillFeed resolves every column by name, so any cursor handed to it
	 * must include all of these.
	 */
	public static final String[] FEED_IDS = { KEY_FEED_ID, KEY_FEED_URL,
			KEY_FEED_TITLE, KEY_FEED_DESC, KEY_FEED_DIRECTORY, KEY_FEED_FLAGS,
			KEY_FEED_NUM_KEEP, KEY_FEED_MAX_ITEMS_LOAD, KEY_FEED_REMOTEID,
			KEY_FEED_RATING, KEY_FEED_UPD_LAST, KEY_FEED_UPD_INTERVAL,
			KEY_FEED_NEWENTRIES, KEY_FEED_TYPE, KEY_FEED_LATESTURL,
			KEY_FEED_EXTRA_JSON, KEY_FEED_EMAIL , 
			KEY_FEED_IMGURL, KEY_FEED_LINK, KEY_FEED_PUBDATE};

	/**
	 * Full file projection, needed by fillFile for the same reason. The tag and link queries that
	 * join through files.* also return every one of these columns.
	 */
	public static final String[] FILE_IDS = { KEY_FILE_ID, KEY_FILE_NAME,
			KEY_FILE_PATH, KEY_FILE_TYPE, KEY_FILE_SIZE, KEY_FILE_FLAGS,
			KEY_FILE_POSITION, KEY_FILE_REMOTE_URL, KEY_FILE_FEED_ID,
			KEY_FILE_LASTLISTENED, KEY_FILE_RATING, KEY_FILE_DESCRIPTION,
			KEY_FILE_EXTRA_JSON, KEY_FILE_DOWNLOADDATE, KEY_FILE_TITLE,
			KEY_FILE_LINK, KEY_FILE_PUBDATE, KEY_FILE_DURATION,
			KEY_FILE_KEYWORDS, KEY_FILE_EXPLICIT };

	public static final String[] TAG_IDS = { KEY_TAG_ID, KEY_TAG_TAG };
	public static final String[] FEED_TAG_IDS = { KEY_FEED_TAG_TAG_ID,
			KEY_FEED_TAG_FEED_ID };

	private static final String TAG = "NotesDbAdapter";
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "mypod";
	/**
	 * Raising this number makes onUpgrade drop and recreate every table on existing installs.
	 */
	private static final int DATABASE_VERSION = 4;

	private final Context mCtx;

	/**
	 * Tracks a single level of transaction started by beginTranscation. Nested calls do not stack.
	 */
	boolean inTransaction = false;

	public FeedsDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	public Context getContext() {
		return this.mCtx;
	}

	/**
	 * Builds a fresh helper and loops until mDb is open. Each SQLiteException sleeps 50 ms and
	 * counts toward the limit of 20 attempts, so at most about one second (20 × 50 ms) is spent
	 * waiting. The interrupt during the sleep is swallowed and the loop continues.
	 */
	public FeedsDbAdapter open() throws RuntimeException {
		mDbHelper = new DatabaseHelper(mCtx);
		int ctr = 0;
		int numRetries = 20;
		while (ctr < numRetries && (mDb == null || !mDb.isOpen())) {
			try {
				mDb = mDbHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				if (ctr >= numRetries) {
					RuntimeException exception = new RuntimeException(
							"cannot open after " + ctr + " retires", e);
					throw exception;

				} else {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e1) {
					}
				}
				ctr++;
			}
		}
		// Turns off SQLiteDatabase's own locking around accesses, so coordinating use from several
		// threads is left to the callers.
		mDb.setLockingEnabled(false);
		return this;
	}

	/**
	 * Returns whether the handle is open after one reopen attempt. This lets callers probe the
	 * adapter without handling the reopen themselves.
	 */
	public boolean checkOpen() {
		if (mDb == null || !mDb.isOpen())
			openIfNessecary();
		return mDb.isOpen();
	}

	/**
	 * A stale closed handle is closed and its reference released before being discarded. open()
	 * then replaces both the handle and the helper.
	 */
	public void openIfNessecary() {
		if (mDb == null || !mDb.isOpen()) {
			if (mDb != null) {
				this.mDb.close();
				this.mDb.releaseReference();
			}
			mDb = null;
			this.open();
		}
	}

	/**
	 * Up to 5 attempts; a successful close ends the loop because isOpen turns false. After an
	 * exception it waits 100 ms before trying again. The helper is closed last, after the handle.
	 */
	public void close() {
		if (mDb != null) {
			int ctr = 0;
			int numRetries = 5;
			while (ctr < numRetries && mDb != null && mDb.isOpen()) {
				try {
					if (mDb != null && mDb.isOpen()) {
						mDb.close();
						mDb.releaseReference();
					}
					ctr++;
				} catch (SQLiteException e) {
					if (ctr >= numRetries) {
						throw e;
					} else {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
						}
					}
					ctr++;
				}
			}
		}
		mDbHelper.close();
	}

	/**
	 * Returns true only when this call started the transaction. A caller that got false is inside
	 * someone else's transaction and should not call endTransaction, because that would commit and
	 * end the outer one early.
	 */
	public boolean beginTranscation() {
		boolean started = true;
		if (!inTransaction) {
			openIfNessecary();
			mDb.beginTransaction();
			inTransaction = true;
		} else {
			started = false;
		}
		return started;
	}

	/**
	 * Always marks the transaction successful before ending it, so everything done since
	 * beginTranscation is committed. There is no rollback path through this adapter.
	 */
	public void endTransaction() {
		if (inTransaction) {
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
			inTransaction = false;
		}
	}

	/**
	 * updLast must be non-null because its getTime() is stored. When isMarshalled is set,
	 * unmarshallExtra runs before extraDataJSON is read, so the stored column reflects whatever
	 * that call leaves in the field.
	 */
	public long createOrUpdateFeed(FeedDb feed) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_FEED_URL, feed.url);
		initialValues.put(KEY_FEED_TITLE, feed.title);
		initialValues.put(KEY_FEED_DESC, feed.description);
		initialValues.put(KEY_FEED_DIRECTORY, feed.directory);
		initialValues.put(KEY_FEED_FLAGS, feed.flags);
		initialValues.put(KEY_FEED_NUM_KEEP, feed.numKeep);
		initialValues.put(KEY_FEED_MAX_ITEMS_LOAD, feed.maxItems);
		initialValues.put(KEY_FEED_REMOTEID, feed.remoteID);
		initialValues.put(KEY_FEED_RATING, feed.rating);
		initialValues.put(KEY_FEED_UPD_LAST, feed.updLast.getTime());
		initialValues.put(KEY_FEED_UPD_INTERVAL, feed.updInterval);
		initialValues.put(KEY_FEED_TYPE, feed.type);
		initialValues.put(KEY_FEED_NEWENTRIES, feed.newEntries);
		initialValues.put(KEY_FEED_LATESTURL, feed.latestURL);
		initialValues.put(KEY_FEED_EMAIL, feed.email);
		initialValues.put(KEY_FEED_IMGURL, feed.imgUrl);
		initialValues.put(KEY_FEED_LINK, feed.link);
		initialValues.put(KEY_FEED_PUBDATE, feed.pubDate);

		if (feed.isMarshalled)
			feed.unmarshallExtra();
		initialValues.put(KEY_FEED_EXTRA_JSON, feed.extraDataJSON);

		openIfNessecary();

		// An id of 0 or less means not yet stored. For example, an insert returning row 7 writes 7
		// back into feed.id, so the next call updates row 7. A failed insert stores -1, and a
		// later update of an id whose row is gone writes nothing but still returns the id.
		if (feed.id <= 0) {
			feed.id = mDb.insert(KEY_FEED_TABLE, null, initialValues);
		} else {
			mDb.update(KEY_FEED_TABLE, initialValues, KEY_FEED_ID + "="
					+ feed.id, null);
		}
		return feed.id;
	}

	/**
	 * Delete the given feed and the files it holds
	 * 
	 * @param feed
	 *            feed to delete
	 * @return true if the feed and all its files were deleted, false otherwise
	 */
	public boolean deleteFeed(FeedDb feed) {
		openIfNessecary();
		boolean returnValue = false;
		if (mDb.delete(KEY_FEED_TABLE, KEY_FEED_ID + "=" + feed.id, null) > 0) {
			returnValue = true;
		}
		// Only files held in feed.files are removed, each by its own id. Once returnValue is
		// false, the && short-circuits and deleteFile is not called for the remaining files. Tag
		// links for the feed are not touched here.
		for (int i = 0; i < feed.files.size(); i++) {
			if (returnValue && deleteFile(feed.files.get(i))) {
				returnValue = true;
			} else {
				returnValue = false;
			}
		}
		return returnValue;

	}

	/**
	 * Return a Cursor over all feeds in the database, ordered by title
	 * 
	 * @return Cursor over all feeds
	 */
	public Cursor fetchAllFeeds() {

		openIfNessecary();

		// Ordering by lower(title) sorts case-insensitively, so "abc" and "ABC" sort together.
		return mDb.query(KEY_FEED_TABLE, FEED_IDS, null, null, null, null,
				"lower(" + KEY_FEED_TITLE + ")");
	}

	/**
	 * count(*) always yields one row, so -1 is returned only if no row comes back at all.
	 */
	public int getFeedCount() {
		openIfNessecary();
		String query = "Select count(*) from " + KEY_FEED_TABLE;
		Cursor mcCursor = mDb.rawQuery(query, null);
		int count = -1;
		if (mcCursor != null) {
			if (mcCursor.getCount() > 0) {
				mcCursor.moveToPosition(0);
				count = mcCursor.getInt(0);
			}
			mcCursor.close();
		}
		return count;
	}

	/**
	 * Counts feeds whose auto_download column (KEY_FEED_NEWENTRIES) is positive.
	 */
	public int getFeedCountNew() {
		openIfNessecary();
		String query = "Select count(*) from " + KEY_FEED_TABLE + " where "
				+ KEY_FEED_NEWENTRIES + ">0";
		Cursor mcCursor = mDb.rawQuery(query, null);
		int count = -1;
		if (mcCursor != null) {
			if (mcCursor.getCount() > 0) {
				mcCursor.moveToPosition(0);
				count = mcCursor.getInt(0);
			}
			mcCursor.close();
		}
		return count;
	}

	/**
	 * Return a Cursor over the feeds that carry any of the given tags
	 * 
	 * @return Cursor over the tagged feeds
	 */
	public Cursor fetchFeedsWithTags(ArrayList<TagDb> selectedTags) {

		openIfNessecary();

		// generate tag IDS
		String tagIDS = "";
		for (TagDb t : selectedTags) {
			tagIDS += t.id + ",";
		}
		// Drops the trailing comma, e.g. tags 3 and 5 give "3,5," then "3,5". An empty list leaves
		// "" and substring(0, -1) throws StringIndexOutOfBoundsException.
		tagIDS = tagIDS.substring(0, tagIDS.length() - 1);

		// Plain join with no DISTINCT, so a feed linked to two of the selected tags appears once
		// per matching link. The caller owns and must close the returned cursor.
		String query = "Select " + KEY_FEED_TABLE + ".* from "
				+ KEY_FEED_TABLE + ", " + KEY_FEED_TAG_TABLE + " where "
				+ KEY_FEED_TABLE + "." + KEY_FEED_ID + "="
				+ KEY_FEED_TAG_TABLE + "." + KEY_FEED_TAG_FEED_ID + " and "
				+ KEY_FEED_TAG_TABLE + "." + KEY_FEED_TAG_TAG_ID + " IN ("
				+ tagIDS + ") order by lower(" + KEY_FEED_TABLE + "."
				+ KEY_FEED_TITLE + ")";
		Cursor mcCursor = mDb.rawQuery(query, null);
		return mcCursor;
	}

	/**
	 * Return a Cursor over the feeds whose title contains the search text
	 * 
	 * @return Cursor over the matching feeds
	 */
	public Cursor fetchFeedsSearchText(String searchText) {

		openIfNessecary();
		// Single quotes are doubled so the text stays inside the SQL literal. A null searchText is
		// concatenated as the word "null".
		if (searchText != null) {
			searchText = searchText.replaceAll("'", "''");
		}

		// The title is lower-cased before matching but the search text is used as given, and any %
		// or _ it contains acts as a LIKE wildcard. Results are ordered by raw title here, not
		// lower(title).
		String query = "Select " + KEY_FEED_TABLE + ".* from "
				+ KEY_FEED_TABLE + " where lower(" + KEY_FEED_TITLE
				+ ") LIKE '%" + searchText + "%' order by " + KEY_FEED_TABLE
				+ "." + KEY_FEED_TITLE;
		Cursor mcCursor = mDb.rawQuery(query, null);
		return mcCursor;

	}

	/**
	 * Return the ids of the feeds that carry any of the given tags
	 * 
	 * @return comma separated list of feed ids
	 */
	public String fetchFeedsIdsForTags(ArrayList<TagDb> selectedTags) {

		openIfNessecary();

		// generate tag IDS
		String tagIDS = "";
		for (TagDb t : selectedTags) {
			tagIDS += t.id + ",";
		}
		tagIDS = tagIDS.substring(0, tagIDS.length() - 1);

		// Returns feed ids straight from the link table, so an id repeats once per matching tag.
		// An empty string is returned when nothing matches. The same empty-list rule as
		// fetchFeedsWithTags applies to selectedTags.
		String query = "Select " + KEY_FEED_TAG_TABLE + "." + KEY_FEED_TAG_FEED_ID + 
				" from " + KEY_FEED_TAG_TABLE + " where " + KEY_FEED_TAG_TABLE
				+ "." + KEY_FEED_TAG_TAG_ID + " IN (" + tagIDS + ")";
		Cursor mcCursor = mDb.rawQuery(query, null);
		String feedIDS = "";
		for (int i = 0; i < mcCursor.getCount(); i++) {
			mcCursor.moveToPosition(i);
			feedIDS += mcCursor.getLong(0) + ",";
		}
		if (feedIDS.length() > 0)
			feedIDS = feedIDS.substring(0, feedIDS.length() - 1);
		mcCursor.close();
		return feedIDS;
	}

	/**
	 * Return a Cursor positioned at the feed with the given id, or at the
	 * feeds matching the where clause if one is given
	 * 
	 * @param id
	 *            id of feed to retrieve
	 * @param where
	 *            where clause to use instead of the id, may be null
	 * @return Cursor positioned to matching feed, if found
	 */
	public Cursor fetchFeed(long id, String where) throws SQLException {

		openIfNessecary();

		Cursor mCursor;
		// A non-null where replaces the id condition entirely and the id is ignored; fetchFile and
		// fetchTag follow the same convention. The cursor is left on its first row when non-empty,
		// and the caller must close it.
		if (where == null)
			where = KEY_FEED_ID + "=" + id;

		mCursor = mDb.query(true, KEY_FEED_TABLE, FEED_IDS, where, null, null,
				null, null, null);

		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Returns null when no row has the id. The cursor is closed here, unlike in the
	 * Cursor-returning variant.
	 */
	public FeedDb fetchFeed(long id) throws SQLException {

		openIfNessecary();

		FeedDb f = null;
		String where = KEY_FEED_ID + "=" + id;
		Cursor mCursor = mDb.query(true, KEY_FEED_TABLE, FEED_IDS, where, null,
				null, null, null, null);
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			f = fillFeed(mCursor);
		}
		mCursor.close();
		return f;
	}

	/**
	 * Returns "" when the feed is not found, or null if the row exists with a null title. fillFile
	 * calls this once per file.
	 */
	public String fetchFeedTitle(long id) throws SQLException {

		openIfNessecary();
		String where = KEY_FEED_ID + "=" + id;

		Cursor mCursor = mDb.query(true, KEY_FEED_TABLE,
				new String[] { KEY_FEED_TITLE }, where, null, null, null, null,
				null);

		String title = "";
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			title = mCursor.getString(0);

		}
		if (mCursor != null)
			mCursor.close();
		return title;
	}

	public FeedDb fillFeed(Cursor mCursor) {
		return fillFeed(mCursor, null);
	}

	/**
	 * Reads the cursor's current row, so the caller positions it first. Passing an existing FeedDb
	 * overwrites its fields in place. Tags and files are not loaded here; fillFeedTags does the
	 * tags.
	 */
	public FeedDb fillFeed(Cursor mCursor, FeedDb feed) {
		if (feed == null)
			feed = new FeedDb();

		feed.id = mCursor.getLong(mCursor.getColumnIndex(KEY_FEED_ID));
		feed.url = mCursor.getString(mCursor.getColumnIndex(KEY_FEED_URL));
		feed.title = mCursor.getString(mCursor.getColumnIndex(KEY_FEED_TITLE));
		feed.description = mCursor.getString(mCursor
				.getColumnIndex(KEY_FEED_DESC));
		feed.directory = mCursor.getString(mCursor
				.getColumnIndex(KEY_FEED_DIRECTORY));
		feed.flags = mCursor.getShort(mCursor.getColumnIndex(KEY_FEED_FLAGS));
		feed.numKeep = mCursor.getShort(mCursor
				.getColumnIndex(KEY_FEED_NUM_KEEP));
		feed.maxItems = mCursor.getLong(mCursor
				.getColumnIndex(KEY_FEED_MAX_ITEMS_LOAD));
		feed.remoteID = mCursor.getLong(mCursor
				.getColumnIndex(KEY_FEED_REMOTEID));
		feed.rating = mCursor.getFloat(mCursor.getColumnIndex(KEY_FEED_RATING));
		feed.updLast = new Date(mCursor.getLong(mCursor
				.getColumnIndex(KEY_FEED_UPD_LAST)));
		feed.updInterval = mCursor.getShort(mCursor
				.getColumnIndex(KEY_FEED_UPD_INTERVAL));
		feed.type = mCursor.getString(mCursor.getColumnIndex(KEY_FEED_TYPE));
		feed.newEntries = mCursor.getShort(mCursor
				.getColumnIndex(KEY_FEED_NEWENTRIES));
		feed.latestURL = mCursor.getString(mCursor
				.getColumnIndex(KEY_FEED_LATESTURL));
		feed.extraDataJSON = mCursor.getString(mCursor
				.getColumnIndex(KEY_FEED_EXTRA_JSON));

		feed.email = mCursor.getString(mCursor.getColumnIndex(KEY_FEED_EMAIL));
		feed.imgUrl = mCursor.getString(mCursor.getColumnIndex(KEY_FEED_IMGURL));
		feed.link = mCursor.getString(mCursor.getColumnIndex(KEY_FEED_LINK));
		feed.pubDate = mCursor.getString(mCursor
				.getColumnIndex(KEY_FEED_PUBDATE));

		return feed;
	}

	/**
	 * Insert the file if it has no id yet, otherwise update its row.
	 * 
	 * @param file
	 *            the file to store
	 * @return rowId of the file, or -1 if the insert failed
	 */
	public long createOrUpdateFile(FileDb file) {
		// listenedDate and downloadDate must be non-null because their getTime() values are
		// stored. The insert-or-update-by-id rule is the same as createOrUpdateFeed.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_FILE_NAME, file.name);
		initialValues.put(KEY_FILE_PATH, file.path);
		initialValues.put(KEY_FILE_TYPE, file.type);
		initialValues.put(KEY_FILE_SIZE, file.size);
		initialValues.put(KEY_FILE_FLAGS, file.flags);
		initialValues.put(KEY_FILE_POSITION, file.position);
		initialValues.put(KEY_FILE_REMOTE_URL, file.remoteUrl);
		initialValues.put(KEY_FILE_FEED_ID, file.feedId);
		initialValues.put(KEY_FILE_LASTLISTENED, file.listenedDate.getTime());
		initialValues.put(KEY_FILE_RATING, file.rating);
		initialValues.put(KEY_FILE_DESCRIPTION, file.description);
		initialValues.put(KEY_FILE_DOWNLOADDATE, file.downloadDate.getTime());
		initialValues.put(KEY_FILE_TITLE, file.title);
		initialValues.put(KEY_FILE_LINK, file.link);
		initialValues.put(KEY_FILE_PUBDATE, file.pubDate);
		initialValues.put(KEY_FILE_DURATION, file.duration);
		initialValues.put(KEY_FILE_KEYWORDS, file.keywords);
		initialValues.put(KEY_FILE_EXPLICIT, file.explicit);

		// As with feeds, unmarshallExtra runs first when isMarshalled is set, and extraDataJSON is
		// stored afterwards.
		if (file.isMarshalled)
			file.unmarshallExtra();
		initialValues.put(KEY_FILE_EXTRA_JSON, file.extraDataJSON);

		openIfNessecary();
		if (file.id <= 0) {
			file.id = mDb.insert(KEY_FILE_TABLE, null, initialValues);
		} else {
			mDb.update(KEY_FILE_TABLE, initialValues, KEY_FILE_ID + "="
					+ file.id, null);
		}
		return file.id;
	}

	/**
	 * Delete the row of the given file
	 * 
	 * @param file
	 *            file to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteFile(FileDb file) {
		// Removes only the database row; the file on disk at path is left in place.
		// removeFileAndObject deletes both.
		openIfNessecary();
		return mDb.delete(KEY_FILE_TABLE, KEY_FILE_ID + "=" + file.id, null) > 0;
	}

	/**
	 * Return a Cursor positioned at the file with the given id, or at the
	 * files matching the where clause if one is given
	 * 
	 * @param id
	 *            id of file to retrieve
	 * @param where
	 *            where clause to use instead of the id, may be null
	 * @return Cursor positioned to matching file, if found
	 */
	public Cursor fetchFile(long id, String where) throws SQLException {

		openIfNessecary();

		Cursor mCursor;
		if (where == null)
			where = KEY_FILE_ID + "=" + id;

		mCursor = mDb.query(true, KEY_FILE_TABLE, FILE_IDS, where, null, null,
				null, null, null);

		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * Returns null when not found. fillFile also runs a feed-title query for the file's feed.
	 */
	public FileDb fetchFile(long id) throws SQLException {

		openIfNessecary();

		String where = KEY_FILE_ID + "=" + id;
		Cursor mCursor = mDb.query(true, KEY_FILE_TABLE, FILE_IDS, where, null,
				null, null, null, null);
		FileDb fillFile = null;

		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			fillFile = fillFile(mCursor);
		}
		if (mCursor != null)
			mCursor.close();
		return fillFile;
	}

	/**
	 * Return a Cursor over the files matching the given flags
	 * 
	 * @return Cursor over the matching files
	 */
	public Cursor fetchAllFiles(FlagValue[] flagValues) {

		// The overloads default to case-insensitive title order and a limit of -1, which the full
		// version treats as no limit.
		return fetchAllFiles(flagValues, null, "lower(title)", -1);
	}

	public Cursor fetchAllFiles(FlagValue[] flagValues,
			HashMap<String, Object> whereParams) {

		return fetchAllFiles(flagValues, whereParams, "lower(title)", -1);
	}

	public Cursor fetchAllFiles(FlagValue[] flagValues,
			HashMap<String, Object> whereParams, int limit) {

		return fetchAllFiles(flagValues, whereParams, "lower(title)", limit);
	}

	public Cursor fetchAllFiles(FlagValue[] flagValues,
			HashMap<String, Object> whereParams, String order) {

		return fetchAllFiles(flagValues, whereParams, order, -1);
	}

	public Cursor fetchAllFiles(FlagValue[] flagValues,
			HashMap<String, Object> whereParams, String order, int limit) {

		openIfNessecary();

		// Flag conditions come first. The " and " joiner is added only when both the flag part and
		// the range part are non-empty. If both are empty, the where string is empty and the query
		// returns all files.
		String whereFlags = getFlagValuesWhereClause(flagValues, "", null);
		String and = "";
		String whereArgs = "";
		if (whereParams != null && !whereParams.isEmpty()) {
			whereArgs = generateFileWhereClause(whereParams, "");
		}
		if (!"".equals(whereFlags.trim()) && !"".equals(whereArgs.trim())) {
			and = " and ";
		}
		String where = whereFlags + and + whereArgs;
		// Only a positive limit is applied, so here 0 also means no limit. fetchFilesWithTags and
		// fetchFilesForFeeds treat 0 as a real limit.
		return mDb.query(KEY_FILE_TABLE, FILE_IDS, where, null, null, null,
				order, (limit > 0 ? "" + limit : null));
	}

	/**
	 * fetch all files for a list of tags!
	 * 
	 * @return Cursor over the files of the tagged feeds
	 */
	public Cursor fetchFilesWithTags(ArrayList<TagDb> selectedTags,
			FlagValue[] flagValues) {

		return fetchFilesWithTags(selectedTags, flagValues, -1);
	}

	/**
	 * fetch all files for a list of tags!
	 * 
	 * @return Cursor over the files of the tagged feeds
	 */
	public Cursor fetchFilesWithTags(ArrayList<TagDb> selectedTags,
			FlagValue[] flagValues, int limit) {

		openIfNessecary();

		// generate tag IDS
		String tagIDS = "";
		for (TagDb t : selectedTags) {
			tagIDS += t.id + ",";
		}
		// Same comma-list construction as fetchFeedsWithTags; an empty selectedTags list throws
		// here as well.
		tagIDS = tagIDS.substring(0, tagIDS.length() - 1);

		String query = "Select " + KEY_FILE_TABLE + ".* from " + KEY_FILE_TABLE
				+ ", " + KEY_FEED_TAG_TABLE + " where " + KEY_FILE_TABLE + "."
				+ KEY_FILE_FEED_ID + "=" + KEY_FEED_TAG_TABLE + "."
				+ KEY_FEED_TAG_FEED_ID + " and " + KEY_FEED_TAG_TABLE + "."
				+ KEY_FEED_TAG_TAG_ID + " IN (" + tagIDS + ")";

		// Flag conditions are appended with the "files." prefix because the join makes bare column
		// names ambiguous ("feed_id" exists in both tables).
		query = getFlagValuesWhereClause(flagValues, query, KEY_FILE_TABLE + ".");
		query += " order by lower(" + KEY_FILE_TABLE + "." + KEY_FILE_TITLE
				+ ")";
		// Any limit from 0 up is applied, so 0 returns no rows; -1 means unlimited.
		if (limit > -1) {
			query += " limit " + limit;
		}
		Cursor mcCursor = mDb.rawQuery(query, null);
		return mcCursor;
	}

	/**
	 * Each FlagValue becomes "prefix downloaded&flag==expected", where expected is the flag itself
	 * when flagValue is true and 0 when false. For example flag 4 true gives "downloaded&4==4" and
	 * false gives "downloaded&4==0". SQLite binds & tighter than ==, so the mask is applied before
	 * the comparison. Conditions are joined with " and ", and a null or empty query starts without
	 * one. With no flags the query comes back unchanged.
	 */
	private String getFlagValuesWhereClause(FlagValue[] flagValues,
			String query, String prefix) {
		if (prefix == null)
			prefix = "";
		if (flagValues != null && flagValues.length > 0) {
			for (int i = 0; i < flagValues.length; i++) {
				if (query == null || "".equals(query)) {
					query = "";
				} else {
					query += " and ";
				}

				query += prefix + KEY_FILE_FLAGS + "&" + flagValues[i].flag
						+ "==" + (flagValues[i].flagValue ? flagValues[i].flag : 0);
			}
		}
		return query;
	}

	/**
	 * Build a where clause from range parameters, keyed by column name plus
	 * KEY_LOW or KEY_HIGH
	 * 
	 * @param params
	 *            range values keyed by column and bound
	 * @param prefix
	 *            prefix put before each column name
	 * @return the where clause, without a leading "where"
	 */
	public String generateFileWhereClause(HashMap<String, Object> params,
			String prefix) {
		// Each recognised key adds one bound and every key adds " and ". Values must have the
		// expected type: Date for keep and downloadDate, Float for rating, Integer for missing;
		// any other type throws ClassCastException. For example {"rating_low": 2.5f} gives
		// "rating>=2.5 and ", trimmed to "rating>=2.5 ".
		String where = "";
		for (String key : params.keySet()) {

			if (key.equals(KEY_FILE_LASTLISTENED + KEY_LOW)) {
				where += prefix + KEY_FILE_LASTLISTENED + ">="
						+ ((Date) params.get(key)).getTime();
			}
			if (key.equals(KEY_FILE_LASTLISTENED + KEY_HIGH)) {
				where += prefix + KEY_FILE_LASTLISTENED + "<="
						+ ((Date) params.get(key)).getTime();
			}
			if (key.equals(KEY_FILE_DOWNLOADDATE + KEY_LOW)) {
				where += prefix + KEY_FILE_DOWNLOADDATE + ">="
						+ ((Date) params.get(key)).getTime();
			}
			if (key.equals(KEY_FILE_DOWNLOADDATE + KEY_HIGH)) {
				where += prefix + KEY_FILE_DOWNLOADDATE + "<="
						+ ((Date) params.get(key)).getTime();
			}

			if (key.equals(KEY_FILE_RATING + KEY_LOW)) {
				where += prefix + KEY_FILE_RATING + ">="
						+ ((Float) params.get(key)).floatValue();
			}
			if (key.equals(KEY_FILE_RATING + KEY_HIGH)) {
				where += prefix + KEY_FILE_RATING + "<="
						+ ((Float) params.get(key)).floatValue();
			}

			if (key.equals(KEY_FILE_POSITION + KEY_LOW)) {
				where += prefix + KEY_FILE_POSITION + ">="
						+ ((Integer) params.get(key)).intValue();
			}
			if (key.equals(KEY_FILE_POSITION + KEY_HIGH)) {
				where += prefix + KEY_FILE_POSITION + "<="
						+ ((Integer) params.get(key)).intValue();
			}

			where += " and ";
		}

		// Removing four characters strips the trailing "and " and keeps the space before it.
		// HashMap order does not matter because all conditions are ANDed.
		if (where.length() > 4) {
			where = where.substring(0, where.length() - 4);
		}

		return where;
	}
	
	/**
	 * Counts the feed's files that have the downloaded bit set and the deleted bit clear. The
	 * flags are appended after the feed_id condition with no prefix because only one table is
	 * queried.
	 */
	public int getFileCountForFeed(FeedDb feed){
		openIfNessecary();
		FlagValue[] flagValues = {new FlagValue(FileDb.FLAG_MASK_DOWNLOADED, true), new FlagValue(FileDb.FLAG_MASK_DELETED, false)};

		String query = "Select count(*) from " + KEY_FILE_TABLE+" where " + KEY_FILE_FEED_ID+ "="+ feed.id;
		query = getFlagValuesWhereClause(flagValues, query, "");
		Cursor mcCursor = mDb.rawQuery(query, null);
		int result = -1;
		if (mcCursor.getCount()>0){
			mcCursor.moveToPosition(0);
			result = mcCursor.getInt(0);
		}
		mcCursor.close();
		return result;
	}
	/**
	 * Flag conditions follow "where" directly, with no leading "and", because
	 * getFlagValuesWhereClause starts from null here. Errors while reading the count are logged
	 * and leave -1.
	 */
	public int getFileCount(FlagValue[] flagValues){
		openIfNessecary();
		String query = "Select count(*) from " + KEY_FILE_TABLE+" where ";
		query = query + getFlagValuesWhereClause(flagValues, null, "");
		Cursor mcCursor = mDb.rawQuery(query, null);
		int result = -1;
		try{
			if (mcCursor.getCount()>0){
				mcCursor.moveToPosition(0);
				result = mcCursor.getInt(0);
			}
		} catch (Exception e){
			Log.e("MyPOD", "Feedsdbadapter:getFileCount:problem!", e);
		} finally {
			if (mcCursor!=null)mcCursor.close();
		}
		return result;
	}

	public Cursor fetchFilesForFeeds(ArrayList<FeedDb> feeds,
			FlagValue[] flagValues) {
		return fetchFilesForFeeds(feeds, flagValues, null);
	}

	public Cursor fetchFilesForFeeds(ArrayList<FeedDb> feeds,
			FlagValue[] flagValues, HashMap<String, Object> where) {
		String feedIDS = getFeedIdList(feeds);
		return fetchFilesForFeeds(feedIDS, flagValues, where);
	}

	public Cursor fetchFilesForFeeds(ArrayList<FeedDb> feeds,
			FlagValue[] flagValues, HashMap<String, Object> where, int limit,
			String order) {
		String feedIDS = getFeedIdList(feeds);
		return fetchFilesForFeeds(feedIDS, flagValues, where, limit, order);
	}

	/**
	 * Joins feed ids with commas for the IN clause, e.g. feeds 2 and 9 give "2,9". An empty list
	 * throws on substring, as with tag lists.
	 */
	public String getFeedIdList(ArrayList<FeedDb> feeds) {
		String feedIDS = "";
		for (FeedDb t : feeds) {
			feedIDS += t.id + ",";
		}
		feedIDS = feedIDS.substring(0, feedIDS.length() - 1);
		return feedIDS;
	}

	public Cursor fetchFilesForFeeds(String feedIDS, FlagValue[] flagValues,
			HashMap<String, Object> where) {
		return fetchFilesForFeeds(feedIDS, flagValues, where, -1);
	}

	public Cursor fetchFilesForFeeds(String feedIDS, FlagValue[] flagValues,
			HashMap<String, Object> where, int limit) {

		return fetchFilesForFeeds(feedIDS, flagValues, where, limit, null);
	}

	/**
	 * A non-null order is appended as raw SQL, and a null order falls back to case-insensitive
	 * title. The range clause from generateFileWhereClause uses no table prefix, which works
	 * because only the files table is queried.
	 */
	public Cursor fetchFilesForFeeds(String feedIDS, FlagValue[] flagValues,
			HashMap<String, Object> where, int limit, String order) {
		openIfNessecary();

		String query = "Select " + KEY_FILE_TABLE + ".* from " + KEY_FILE_TABLE
				+ " where " + KEY_FILE_TABLE + "." + KEY_FILE_FEED_ID
				+ " IN (" + feedIDS + ")";

		query = getFlagValuesWhereClause(flagValues, query, KEY_FILE_TABLE
				+ ".");
		if (where != null && where.size() > 0) {
			query += " and " + generateFileWhereClause(where, "");
		}

		if (order == null) {
			query += " order by lower(" + KEY_FILE_TABLE + "." + KEY_FILE_TITLE
					+ ")";

		} else {
			query += " order by " + order;
		}

		if (limit > -1) {
			query += " limit " + limit;
		}
		Cursor mcCursor = mDb.rawQuery(query, null);
		return mcCursor;
	}

	/**
	 * Walks every row from position 0 whatever the cursor's current position. The cursor is left
	 * open for the caller to close.
	 */
	public ArrayList<FileDb> fillFiles(Cursor mCursor) {
		ArrayList<FileDb> list = new ArrayList<FileDb>();
		for (int i = 0; i < mCursor.getCount(); i++) {
			mCursor.moveToPosition(i);
			FileDb nf = fillFile(mCursor);
			list.add(nf);
		}
		return list;
	}

	/**
	 * Reads the current row. For a positive feedId it runs one extra query for the feed title, so
	 * filling n files costs up to n additional queries.
	 */
	public FileDb fillFile(Cursor mCursor) {
		FileDb file = new FileDb();
		file.id = mCursor.getLong(mCursor.getColumnIndex(KEY_FILE_ID));
		file.name = mCursor.getString(mCursor.getColumnIndex(KEY_FILE_NAME));
		file.path = mCursor.getString(mCursor.getColumnIndex(KEY_FILE_PATH));
		file.size = mCursor.getLong(mCursor.getColumnIndex(KEY_FILE_SIZE));
		file.type = mCursor.getString(mCursor.getColumnIndex(KEY_FILE_TYPE));
		file.flags = mCursor.getShort(mCursor.getColumnIndex(KEY_FILE_FLAGS));
		file.position = mCursor.getShort(mCursor
				.getColumnIndex(KEY_FILE_POSITION));
		file.remoteUrl = mCursor.getString(mCursor
				.getColumnIndex(KEY_FILE_REMOTE_URL));
		file.feedId = mCursor.getLong(mCursor
				.getColumnIndex(KEY_FILE_FEED_ID));
		file.listenedDate = new Date(mCursor.getLong(mCursor
				.getColumnIndex(KEY_FILE_LASTLISTENED)));
		file.rating = mCursor.getFloat(mCursor.getColumnIndex(KEY_FILE_RATING));
		file.description = mCursor.getString(mCursor
				.getColumnIndex(KEY_FILE_DESCRIPTION));
		file.extraDataJSON = mCursor.getString(mCursor
				.getColumnIndex(KEY_FILE_EXTRA_JSON));
		file.downloadDate = new Date(mCursor.getLong(mCursor
				.getColumnIndex(KEY_FILE_DOWNLOADDATE)));

		file.title = mCursor.getString(mCursor.getColumnIndex(KEY_FILE_TITLE));
		file.link = mCursor.getString(mCursor.getColumnIndex(KEY_FILE_LINK));
		file.pubDate = mCursor
				.getString(mCursor.getColumnIndex(KEY_FILE_PUBDATE));
		file.duration = mCursor.getString(mCursor
				.getColumnIndex(KEY_FILE_DURATION));
		file.keywords = mCursor.getString(mCursor
				.getColumnIndex(KEY_FILE_KEYWORDS));
		file.explicit = mCursor.getString(mCursor
				.getColumnIndex(KEY_FILE_EXPLICIT));

		if (file.feedId > 0)
			file.feedTitle = this.fetchFeedTitle(file.feedId);

		return file;
	}

	/**
	 * Looks up an existing row by exact remote URL, with quotes doubled. It returns the first
	 * match, or null if the URL is null, empty or not stored. fetchFile has already moved the
	 * cursor to the first row before fillFile reads it.
	 */
	public FileDb checkFilePresent(FileDb file) {
		openIfNessecary();
		FileDb db = null;
		if (file.remoteUrl != null && !("".equals(file.remoteUrl))) {
			Cursor c = fetchFile(-1, KEY_FILE_REMOTE_URL + "='"
					+ file.remoteUrl.replaceAll("'", "''") + "'");
			if (c.getCount() > 0) {
				db = fillFile(c);
			}
			c.deactivate();
			c.close();
		}
		return db;
	}

	/**
	 * Deletes the row first, then the file at path. The result reflects only the disk deletion, so
	 * a row can be gone while the method returns false.
	 */
	public boolean removeFileAndObject(FileDb f) {
		openIfNessecary();
		boolean deleted = true;
		String where = KEY_FILE_ID + "=" + f.id;
		mDb.delete(KEY_FILE_TABLE, where, null);
		File fl = new File(f.path);
		deleted = fl.delete();
		return deleted;
	}

	/**
	 * Insert the tag if it has no id yet, otherwise update its row.
	 * 
	 * @param tag
	 *            the tag to store
	 * @return rowId of the tag, or -1 if the insert failed
	 */
	public long createOrUpdateTag(TagDb tag) {
		// Does not look for an existing tag with the same name; checkTagPresent performs that
		// lookup. Insert-or-update follows the same id rule as files and feeds.
		openIfNessecary();

		ContentValues initialValues = new ContentValues();
		String tagName = tag.tag;
		initialValues.put(KEY_TAG_TAG, tagName);

		if (tag.id <= 0) {
			tag.id = mDb.insert(KEY_TAG_TABLE, null, initialValues);
		} else {
			mDb.update(KEY_TAG_TABLE, initialValues, KEY_TAG_ID + "=" + tag.id,
					null);
		}
		return tag.id;
	}

	/**
	 * Delete the row of the given tag
	 * 
	 * @param tag
	 *            tag to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteTag(TagDb tag) {
		//TODO what about feed/tag links
		return mDb.delete(KEY_TAG_TABLE, KEY_TAG_ID + "=" + tag.id, null) > 0;
	}

	/**
	 * Return a Cursor positioned at the tag with the given id, or at the
	 * tags matching the where clause if one is given
	 * 
	 * @param id
	 *            id of tag to retrieve
	 * @param where
	 *            where clause to use instead of the id, may be null
	 * @return Cursor positioned to matching tag, if found
	 */
	public Cursor fetchTag(long id, String where) throws SQLException {

		openIfNessecary();

		Cursor mCursor;
		if (where == null)
			where = KEY_TAG_ID + "=" + id;

		mCursor = mDb.query(true, KEY_TAG_TABLE, TAG_IDS, where, null, null,
				null, null, null);
		// moveToFirst is called even on an empty cursor, where it simply returns false. Callers
		// check getCount before reading.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return a Cursor over all tags in the database, ordered by name
	 * 
	 * @return Cursor over all tags
	 */
	public Cursor fetchAllTags() {
		openIfNessecary();

		return mDb.query(KEY_TAG_TABLE, TAG_IDS, null, null, null, null,
				"lower(" + KEY_TAG_TAG + ")");
	}

	/**
	 * Matches the name exactly with SQLite's default binary comparison, so "News" and "news" are
	 * different tags. A null name is concatenated as the text "null". Returns null when no row
	 * matches.
	 */
	public TagDb checkTagPresent(TagDb tag) {
		openIfNessecary();
		String tagName = tag.tag;
		if (tag.tag != null) {
			tagName = tagName.replaceAll("'", "''");
		}
		
		Cursor c = fetchTag(-1, KEY_TAG_TAG + "='" + tagName + "'");
		TagDb t = null;
		if (c.getCount() > 0) {
			c.moveToFirst();
			t = fillTag(c);
		}
		c.deactivate();
		c.close();
		return t;
	}

	/**
	 * Same delete as deleteTag but reopens the handle first; links in tag_feed are not removed.
	 */
	public void removeTag(TagDb t) {
		openIfNessecary();
		String where = KEY_TAG_ID + "=" + t.id;
		mDb.delete(KEY_TAG_TABLE, where, null);
	}

	public TagDb fillTag(Cursor mCursor) {
		TagDb tag = new TagDb();
		tag.id = mCursor
				.getLong(mCursor.getColumnIndex(KEY_TAG_ID));
		tag.tag = mCursor.getString(mCursor
				.getColumnIndex(KEY_TAG_TAG));
		return tag;
	}

	public void deleteTagsForFeed(FeedDb feed) {
		openIfNessecary();
		String where = KEY_FEED_TAG_FEED_ID + "=" + feed.id;
		mDb.delete(KEY_FEED_TAG_TABLE, where, null);

	}

	/**
	 * No duplicate check: calling this twice for the same pair stores two link rows, which then
	 * count twice in getNumFeedsForTag.
	 */
	public void addTagForFeed(FeedDb feed, TagDb t) {
		openIfNessecary();

		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_FEED_TAG_TAG_ID, t.id);
		initialValues.put(KEY_FEED_TAG_FEED_ID, feed.id);
		mDb.insert(KEY_FEED_TAG_TABLE, null, initialValues);
	}

	/**
	 * Replaces all links for the feed with those in feed.tags. Tags whose id is 0 or less have no
	 * row yet and are skipped, so save them with createOrUpdateTag first.
	 */
	public void updateTags(FeedDb feed) {
		this.deleteTagsForFeed(feed);
		for (TagDb t : feed.tags) {
			if (t.id > 0) {
				this.addTagForFeed(feed, t);
			}
		}
	}

	/**
	 * Counts link rows for the tag; a duplicated link adds to the total. -1 is returned only if
	 * the query yields no row.
	 */
	public int getNumFeedsForTag(TagDb t) {
		openIfNessecary();
		Cursor mCursor = mDb.query(true, KEY_FEED_TAG_TABLE,
				new String[] { "count(*)" }, KEY_FEED_TAG_TAG_ID + "=" + t.id,
				null, null, null, null, null);
		int i = -1;
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			i = mCursor.getInt(0);
			mCursor.close();
		} else {
			mCursor.close();
		}
		return i;
	}

	/**
	 * True when at least one link row joins this tag and feed.
	 */
	public boolean isFeedTagged(TagDb t, FeedDb f) {
		boolean tagged = true;
		openIfNessecary();
		Cursor mCursor = mDb.query(true, KEY_FEED_TAG_TABLE,
				new String[] { KEY_FEED_TAG_TAG_ID }, KEY_FEED_TAG_TAG_ID + "="
						+ t.id + " and " + KEY_FEED_TAG_FEED_ID + "=" + f.id,
				null, null, null, null, null);
		if (mCursor.getCount() > 0) {
			mCursor.close();

		} else {
			mCursor.close();
			tagged = false;
		}
		return tagged;
	}

	/**
	 * feed.tags is cleared only when the feed has at least one link, so a feed with none keeps
	 * whatever tags it already held in memory. Each link costs one fetchTag query, and links whose
	 * tag row no longer exists are skipped.
	 */
	public void fillFeedTags(FeedDb feed) {
		openIfNessecary();
		Cursor mCursor = mDb.query(true, KEY_FEED_TAG_TABLE, FEED_TAG_IDS,
				KEY_FEED_TAG_FEED_ID + "=" + feed.id, null, null, null, null,
				null);
		if (mCursor.getCount() > 0) {
			feed.tags.clear();
			for (int i = 0; i < mCursor.getCount(); i++) {
				mCursor.moveToPosition(i);
				Cursor fetchTag = fetchTag(mCursor.getLong(0), null);
				if (fetchTag.getCount() > 0) {
					TagDb tag = fillTag(fetchTag);
					feed.tags.add(tag);
				}
				fetchTag.close();
			}
		}
		mCursor.close();
	}

	/**
	 * Creates the schema on first open and handles version changes for DATABASE_NAME at
	 * DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The link table is created after feeds and tags, the tables its references point to.
			// The indexes come last because they need their tables.
			db.execSQL(DATABASE_FEEDS_CREATE);
			db.execSQL(DATABASE_FILES_CREATE);
			db.execSQL(DATABASE_TAGS_CREATE);
			db.execSQL(DATABASE_FEED_TAG_CREATE);
			db.execSQL(INDEX_FEEDS_COLUMNS);
			db.execSQL(INDEX_FILES_COLUMNS);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Ignores oldVersion and newVersion and discards every stored row. Indexes go with
			// their tables, and onCreate then builds the current schema from scratch.
			db.execSQL(DATABASE_FEEDS_DELETE);
			db.execSQL(DATABASE_FILES_DELETE);
			db.execSQL(DATABASE_TAGS_DELETE);
			db.execSQL(DATABASE_FEED_TAG_DELETE);
			onCreate(db);
		}
	}

}

/*
 * Stores per-package audio effect on/off flags and setting strings in one SQLite table and exposes
 * them through a content provider with a single path, "setting". onCreate builds the open helper
 * and opens one writable database, which query, insert, delete and update then share. The helper
 * creates the table on a fresh install and adds the four treble-enhance and loudness-maximizer
 * columns when upgrading from version 1. Each public method first matches the URI and throws
 * IllegalArgumentException for anything but the setting path. Inserts, deletes and updates notify
 * the content resolver, and query registers its cursor for change notification on the request URI.
 */
package com.almero.app.musicfx.db;

import static com.almero.app.musicfx.db.AudioEffectStore.*;
import static com.almero.app.musicfx.db.AudioEffectStore.AudioEffectColumns.*;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.StrictMode;

import com.almero.app.musicfx.db.AudioEffectStore.AudioEffectColumns;
import com.almero.app.musicfx.utils.MLog;

import java.util.HashMap;

public class AudioEffectProvider extends ContentProvider {
	
	private static boolean DEBUG = false;
	
	private static final int AUDIOEFFECT_SETTING = 1;
	
	private static final UriMatcher URI_MATCHER;

	/**
	 * Identity map from each column name to itself; once it is set on the query builder, a
	 * requested projection may name only these columns, and a null projection selects all of them.
	 */
	private static HashMap<String, String> AUDIOEFFECT_PROJECTION_MAP;
	
	/**
	 * Set once in onCreate and then used by query, insert, delete and update.
	 */
	private SQLiteDatabase mAudioEffectDataBase = null;
	
	static {
		MLog.i("VMusicFX_DB", "static method", DEBUG);
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(AudioEffectStore.AUTHORITY, "setting", AUDIOEFFECT_SETTING);
		
		AUDIOEFFECT_PROJECTION_MAP = new HashMap<String, String>();
		AUDIOEFFECT_PROJECTION_MAP.put(AudioEffectColumns.PACKAGE_NAME, AudioEffectColumns.PACKAGE_NAME);
		AUDIOEFFECT_PROJECTION_MAP.put(AudioEffectColumns.EQ_ONOFF, AudioEffectColumns.EQ_ONOFF);
		AUDIOEFFECT_PROJECTION_MAP.put(AudioEffectColumns.BASSBOOST_ONOFF, AudioEffectColumns.BASSBOOST_ONOFF);
		AUDIOEFFECT_PROJECTION_MAP.put(AudioEffectColumns.VIRTUALIZER_ONOFF, AudioEffectColumns.VIRTUALIZER_ONOFF);
		AUDIOEFFECT_PROJECTION_MAP.put(AudioEffectColumns.PRESETREVERB_ONOFF, AudioEffectColumns.PRESETREVERB_ONOFF);
		AUDIOEFFECT_PROJECTION_MAP.put(AudioEffectColumns.TREBLEENHANCE_ONOFF, AudioEffectColumns.TREBLEENHANCE_ONOFF);
		AUDIOEFFECT_PROJECTION_MAP.put(AudioEffectColumns.LOUDNESSMAXIMIZER_ONOFF, AudioEffectColumns.LOUDNESSMAXIMIZER_ONOFF);
		AUDIOEFFECT_PROJECTION_MAP.put(AudioEffectColumns.EQ_SETTING, AudioEffectColumns.EQ_SETTING);
		AUDIOEFFECT_PROJECTION_MAP.put(AudioEffectColumns.BASSBOOST_SETTING, AudioEffectColumns.BASSBOOST_SETTING);
		AUDIOEFFECT_PROJECTION_MAP.put(AudioEffectColumns.VIRTUALIZER_SETTING, AudioEffectColumns.VIRTUALIZER_SETTING);
		AUDIOEFFECT_PROJECTION_MAP.put(AudioEffectColumns.PRESETREVERB_SETTING, AudioEffectColumns.PRESETREVERB_SETTING);
		AUDIOEFFECT_PROJECTION_MAP.put(AudioEffectColumns.PRESETREVERB_SETTING, AudioEffectColumns.PRESETREVERB_SETTING);
		AUDIOEFFECT_PROJECTION_MAP.put(AudioEffectColumns.TREBLEENHANCE_SETTING, AudioEffectColumns.TREBLEENHANCE_SETTING);
		AUDIOEFFECT_PROJECTION_MAP.put(AudioEffectColumns.LOUDNESSMAXIMIZER_SETTING, AudioEffectColumns.LOUDNESSMAXIMIZER_SETTING);
	}
	
	private static class AudioEffectSQLiteOpenHelper extends SQLiteOpenHelper{

		/**
		 * Version-2 layout of thirteen columns; package_name is the primary key, so a second row
		 * for the same package cannot be inserted.
		 */
		private static final String CREATE_TABLE_AUDIOEFFECT_TABLE = "CREATE TABLE IF NOT EXISTS audioeffect (package_name TEXT PRIMARY KEY,eq_onoff INTEGER,bassboost_onoff INTEGER,virtualizer_onoff INTEGER,presetReverb_onoff INTEGER,trebleEnhance_onoff INTEGER,loudnessmaximizer_onoff INTEGER,eq_setting TEXT,bassboost_setting TEXT,virtualizer_setting TEXT,presetReverb_setting TEXT,trebleEnhance_setting TEXT,loudnessmaximizer_setting TEXT)";

		public AudioEffectSQLiteOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
			MLog.i("VMusicFX_DB", "AudioEffectSQLiteOpenHelper");
		}


		@Override
		public void onCreate(SQLiteDatabase db) {
			MLog.i("VMusicFX_DB", "onCreate start");
			// Creating the table writes to disk, so disk writes are permitted for this step and
			// the previous thread policy is put back afterwards.
			StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
			db.execSQL(CREATE_TABLE_AUDIOEFFECT_TABLE);
			MLog.i("VMusicFX_DB", "onCreate Over");
			StrictMode.setThreadPolicy(oldPolicy);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			MLog.w("VMusicFX_DB", "Upgrading From version "
					+ oldVersion + " to " + newVersion);
			upgradeDataBase(db, oldVersion, newVersion);
		}
		
		/**
		 * Only upgrades that start below version 2 change anything. A version-1 table has 9
		 * columns (the 13 here minus the four added), so the count falls in 1..12 and the four
		 * ALTERs run, bringing it to 13; a table that already has 13 columns is left alone.
		 */
		private void upgradeDataBase(SQLiteDatabase db, int from, int to){
			if(from < 2){
				MLog.w("VMusicFX_DB", "upgradeDataBase " + from 
						+ " to " + to);
				// Reads all rows and columns only to get the column count from the cursor; an
				// empty table still reports its columns.
				Cursor c = db.query(AUDIOEFFECT_TABLE_NAME, null, null, null, null, null, null);
				if( c != null){
					int count = c.getColumnCount();
					MLog.w("VMusicFX_DB", "upgradeDataBase column count: "+count);
					
					// version 1 tables lack the treble enhance and loudness maximizer columns
					if( count > 0 && count < 13 ){
						MLog.w("VMusicFX_DB", "upgradeDataBase insert column");
						// ALTER TABLE appends at the end and fills old rows with NULL, so after an
						// upgrade the treble and loudness on/off columns sit after
						// presetReverb_setting instead of their place in a fresh table.
						db.execSQL("ALTER TABLE " + AUDIOEFFECT_TABLE_NAME + " ADD COLUMN " + TREBLEENHANCE_ONOFF + " INTEGER;");
						db.execSQL("ALTER TABLE " + AUDIOEFFECT_TABLE_NAME + " ADD COLUMN " + LOUDNESSMAXIMIZER_ONOFF + " INTEGER;");
						db.execSQL("ALTER TABLE " + AUDIOEFFECT_TABLE_NAME + " ADD COLUMN " + TREBLEENHANCE_SETTING + " TEXT;");
						db.execSQL("ALTER TABLE " + AUDIOEFFECT_TABLE_NAME + " ADD COLUMN " + LOUDNESSMAXIMIZER_SETTING + " TEXT;");
					}
					c.close();
				}
			}
		}
	}

	@Override
	public boolean onCreate() {
		MLog.i("VMusicFX_DB", "onCreate");
		// Opening at AUDIOEFFECT_DB_VERSION (2) makes getWritableDatabase below run the helper's
		// onCreate for a new file or onUpgrade for a version-1 file.
		AudioEffectSQLiteOpenHelper mAudioEffectDBHelper = new AudioEffectSQLiteOpenHelper(getContext(),
				AUDIOEFFECT_DB_NAME, null, AUDIOEFFECT_DB_VERSION);
		
		// getWritableDatabase may create or upgrade the file, so disk writes are permitted for the
		// call; the finally restores the old policy even if opening throws.
		StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
		try {
			mAudioEffectDataBase = mAudioEffectDBHelper.getWritableDatabase();
		} finally	{
		StrictMode.setThreadPolicy(oldPolicy);
		}
			
		return (mAudioEffectDataBase == null) ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Cursor c;
		String orderBy;
		MLog.i("VMusicFX_DB", "query= "+uri.toString(), DEBUG);
		
		MLog.i("VMusicFX_DB", "selection= "+selection+", sort= "+sortOrder+", Matcher= "+URI_MATCHER.match(uri), DEBUG);
		switch ( URI_MATCHER.match(uri)) {
		case AUDIOEFFECT_SETTING :
			qb.setTables(AUDIOEFFECT_TABLE_NAME);
			qb.setProjectionMap(AUDIOEFFECT_PROJECTION_MAP);
			
			// The caller's sort order is used unchanged; null adds no ORDER BY.
			orderBy = sortOrder;
			StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
			try {
				c = qb.query(mAudioEffectDataBase, projection, selection, selectionArgs, null, null, orderBy);
			} finally{
				StrictMode.setThreadPolicy(oldPolicy);
			}
			
			break;
			
		default :
			throw new IllegalArgumentException("Unknown URI "+uri);
		}
		
		// Registers the cursor on the request URI, so the notifyChange that delete and update send
		// on that same URI tells its observers to requery.
		if(c != null)
			c.setNotificationUri(getContext().getContentResolver(), uri);
		
		return c;
	}

	@Override
	public String getType(Uri uri) {
		MLog.i("VMusicFX_DB", "getType Matcher= "+URI_MATCHER.match(uri), DEBUG);
		switch ( URI_MATCHER.match(uri)) {
		case AUDIOEFFECT_SETTING :
			// The setting path is reported with a single-item MIME type.
			return "vnd.android.cursor.item/vnd.audioeffect.settings";
			
		default :
			throw new IllegalArgumentException("Unknown URI "+uri);
		}

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		MLog.i("VMusicFX_DB", "insert="+uri.toString(), DEBUG);
		long raw_id;
		switch ( URI_MATCHER.match(uri)) {
		case AUDIOEFFECT_SETTING:
			// SQLiteDatabase.insert returns -1 when the row cannot be written, for example for a
			// package_name that already exists; on success it returns the new rowid.
			raw_id = mAudioEffectDataBase.insert(AUDIOEFFECT_TABLE_NAME, null, values);
			
			if( raw_id > -1 )
				uri = ContentUris.withAppendedId(CONTENT_URI, raw_id);
			
			if( raw_id > -1 ) {
				getContext().getContentResolver().notifyChange(uri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		default :
			throw new IllegalArgumentException("Unknown URI "+uri);
		}
		
		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		MLog.i("VMusicFX_DB", "delete="+uri.toString(), DEBUG);
		MLog.i("VMusicFX_DB", "selection="+selection, DEBUG);
		int count=0;
		switch ( URI_MATCHER.match(uri)) {
		case AUDIOEFFECT_SETTING:
			StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
			try {
				// A null selection deletes every row; count is the number of rows removed.
				count = mAudioEffectDataBase.delete(AUDIOEFFECT_TABLE_NAME, selection, selectionArgs);
			} finally {
				StrictMode.setThreadPolicy(oldPolicy);
			}
			// Observers are notified even when count is 0.
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		default :
			throw new IllegalArgumentException("Unknown URI "+uri);
		}
		
		MLog.i("VMusicFX_DB", "delete count="+count, DEBUG);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		MLog.i("VMusicFX_DB", "update="+uri.toString(), DEBUG);
		MLog.i("VMusicFX_DB", "selection="+selection, DEBUG);
		int count=0;
		switch ( URI_MATCHER.match(uri)) {
			case AUDIOEFFECT_SETTING:
				StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
				try {
					// As with delete, a null selection updates every row; count is the number of
					// rows changed, and observers are notified whatever its value.
					count = mAudioEffectDataBase.update(AUDIOEFFECT_TABLE_NAME, values, selection, selectionArgs);
				} finally {
					StrictMode.setThreadPolicy(oldPolicy);
				}
				getContext().getContentResolver().notifyChange(uri, null);
				break;
				default :
					throw new IllegalArgumentException("Unknown URI "+uri);
		}
		MLog.i("VMusicFX_DB", "update count ="+count, DEBUG);
		return count;
	}

}

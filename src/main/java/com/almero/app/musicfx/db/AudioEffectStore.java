/*
 * Names the provider authority, database file, schema version, table, column names and content URI
 * from which AudioEffectProvider builds its table, URI matcher and projection map.
 */
package com.almero.app.musicfx.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class AudioEffectStore {
	public static final String AUTHORITY = "com.almero.app.musicfx.db.audioeffectprovider";
	
	public static final String AUDIOEFFECT_DB_NAME = "audioEffectSetting.db";
	
	/**
	 * Raising this past a file's stored version makes the provider's helper run onUpgrade; only
	 * upgrades from below 2 alter the table.
	 */
	public static final int AUDIOEFFECT_DB_VERSION = 2;
	
	public static final String AUDIOEFFECT_TABLE_NAME = "audioeffect";
	
	public AudioEffectStore(){}
	
	/**
	 * Inherits the _ID and _COUNT names from BaseColumns, although the audioeffect table is keyed
	 * by package_name.
	 */
	public interface AudioEffectColumns extends BaseColumns{
		/* PackageName */
		public static final String PACKAGE_NAME = "package_name";
		
		public static final String EQ_ONOFF = "eq_onoff";
		
		public static final String BASSBOOST_ONOFF = "bassboost_onoff";
		
		public static final String VIRTUALIZER_ONOFF = "virtualizer_onoff";
		
		public static final String PRESETREVERB_ONOFF = "presetReverb_onoff";

		public static final String TREBLEENHANCE_ONOFF = "trebleEnhance_onoff";
		
		public static final String LOUDNESSMAXIMIZER_ONOFF = "loudnessmaximizer_onoff";
		
		public static final String EQ_SETTING = "eq_setting";
		
		public static final String BASSBOOST_SETTING = "bassboost_setting";
		
		public static final String VIRTUALIZER_SETTING = "virtualizer_setting";
		
		public static final String PRESETREVERB_SETTING = "presetReverb_setting";
		
		public static final String TREBLEENHANCE_SETTING = "trebleEnhance_setting";
		
		public static final String LOUDNESSMAXIMIZER_SETTING = "loudnessmaximizer_setting";
		
		/**
		 * Holds only a sort direction with a leading space and names no column.
		 */
		public static final String DEFAULT_SORT_ORDER = " ASC";
		
		/**
		 * Matches the provider's "setting" path; insert appends the new rowid to this URI.
		 */
		public static final Uri CONTENT_URI =
				Uri.parse("content://"+ AUTHORITY + "/setting");
	}

}

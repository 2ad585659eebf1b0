/*
 * Keeps one database row of audio-effect state per package in a content provider, mirrors that row
 * in public fields, and writes changes back to it. The constructor selects the row by package
 * name: if one exists, loadSetting parses each effect's on/off flag and settings string into the
 * fields; otherwise defaults are filled in with every effect off, and saveSetting writes a fresh
 * row. Afterwards setEffectDBSetting changes one effect's fields and calls that effect's update
 * method. The update rewrites just that effect's two columns in the rows matched by the selection
 * built in the constructor. At load and save, the treble-enhance and loudness-maximizer columns
 * are touched only when Global reports those effects available.
 */
package com.almero.app.musicfx.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.audiofx.BassBoost;
import android.media.audiofx.PresetReverb;

import com.lifevibes.audiofx.LoudnessMaximizer;
import com.almero.app.musicfx.audiofx.AudioEffectManageService;
import com.almero.app.musicfx.common.Global;
import com.almero.app.musicfx.effect.EffectEqualizer;
import com.almero.app.musicfx.effect.EffectTrebleEnhance;
import com.almero.app.musicfx.effect.EffectVirtualizer;
import com.almero.app.musicfx.utils.MLog;

/**
 * Each instance is bound to one package's row from construction onward, since every later write
 * reuses the selection string built then.
 */
public class AudioEffectDBSetting {
    private ContentResolver mResolver; 
    
    /**
     * SQL selection on package_name, set once in the constructor and shared by saveSetting and
     * every update method, so all writes target the same package's rows.
     */
    private String where = null;

    /**
     * Filled from the loaded row's package_name column or, on first creation, from the constructor
     * argument; saveSetting writes it back as the row key.
     */
    public String mPackageName = "";
    public int mTotalPresetCount = 0;
    public String[] mPresetText =  null;    

    /**
     * Each flag is stored as 1 or 0 in its effect's "_onoff" column, and a loaded value counts as
     * enabled when it is greater than zero.
     */
    public boolean isEqualizer = false;
    public boolean isBassBoost = false;
    public boolean isVirtualizer = false;
    public boolean isPresetReverb = false;
    public boolean isTrebleEnhance = false;
    public boolean isLoudnessMaximizer = false;
    
    /**
     * Each settings object is stored as its toString() text and rebuilt through its String
     * constructor on load; a null object is saved as an empty string.
     */
    public EffectEqualizer.Settings mEQSetting = null;
    public BassBoost.Settings mBassBoostSetting = null;
    public EffectVirtualizer.Settings mVirtualizerSetting = null;
    public PresetReverb.Settings mPresetReverbSetting = null;
    public EffectTrebleEnhance.Settings mTrebleEnhanceSetting = null;
    public LoudnessMaximizer.Settings mLoudnessMaximizerSetting = null;

    /**
     * Type codes accepted by setEffectDBSetting; any other value makes it throw.
     */
    static final public int EQUALIZER = 1;
    static final public int BASSBOOST = 2;
    static final public int VIRTUALIZER = 3;
    static final public int PRESETREVRB = 4;
    static final public int TREBLEENHANCE = 5;
    static final public int LOUDNESSMAXIMIZER = 6;

	
    /**
     * A null packagename selects the default package in getSelectionWhere; the cursor is closed at
     * the end whichever branch runs.
     */
    public AudioEffectDBSetting(String packagename, Context context) {
    	MLog.i("VMusicFX_DB", "AudioEffectSetting Constructor: New Instance packagename= " + packagename);

        mResolver = context.getContentResolver();

        where = getSelectionWhere(packagename);
        // Passing null for projection, selection args and sort order returns all columns of the
        // matching rows in provider order.
        Cursor cursor = mResolver.query
                (
                    AudioEffectStore.AudioEffectColumns.CONTENT_URI,
                    null, 
                    where, 
                    null,
                    null
                );
       
        // A null cursor and an empty result are handled the same way: both lead to a new default
        // row being created.
        if (cursor != null && cursor.getCount() != 0) {
            loadSetting(cursor);
        }  else {   // Not Item
        	MLog.i("VMusicFX_DB", "cursor: " + cursor);
        	// A null name stands for the default package, as in the selection, so the row is
        	// stored under the name that later selections match.
        	mPackageName = (packagename != null) ? packagename : Global.MUSIC_PACKAGE_STRING;
            
            // Every effect starts disabled, so a new package gets no processing until
            // setEffectDBSetting turns an effect on.
            isEqualizer = false;
            isBassBoost = false;
            isVirtualizer = false;
            isPresetReverb = false;
            isTrebleEnhance = false;
            isLoudnessMaximizer = false;
            
            // The equalizer default has no band levels, with numBands 0, so whatever reads it must
            // supply bands itself.
            mEQSetting = new EffectEqualizer.Settings();
            mEQSetting.curPreset = 0;
            mEQSetting.bandLevels = null;
            mEQSetting.numBands = 0;
            mBassBoostSetting = new BassBoost.Settings();
            mBassBoostSetting.strength = AudioEffectManageService.BASSBOOST_DEFAULT_VALUE;
            mVirtualizerSetting = new EffectVirtualizer.Settings();
            mVirtualizerSetting.strength = AudioEffectManageService.VIRTUALIZER_DEFAULT_VALUE;
            mPresetReverbSetting = new PresetReverb.Settings();
            mPresetReverbSetting.preset = 0;
            // Optional effects get settings objects only when available; otherwise their fields
            // stay null and saveSetting skips their columns.
            if (Global.isTEAvailable()) {
                mTrebleEnhanceSetting = new EffectTrebleEnhance.Settings();
                mTrebleEnhanceSetting.strength = AudioEffectManageService.TREBLEENHANCE_DEFAULT_VALUE;
            }
            if (Global.isLMAvailable()) {
                mLoudnessMaximizerSetting = new LoudnessMaximizer.Settings();
                mLoudnessMaximizerSetting.strength = AudioEffectManageService.LOUDNESSMAXIMIZER_DEFAULT_VALUE;
            }
            
            // Writes the defaults at once, so the update methods called later find a row to
            // update.
            saveSetting();
        }
        
        if (cursor != null)
            cursor.close();
    }
    
    /**
     * Builds the WHERE clause for the given package, substituting the default music package for
     * null.
     */
    private String getSelectionWhere(String packageName) {
        if (packageName == null) {
            // set Default
            packageName = "com.almero.app.music";
        }
        
        // sqlEscapeString wraps the name in single quotes and doubles any embedded quote, so a
        // name such as a'b becomes 'a''b' and stays a single literal.
        return "package_name = " + DatabaseUtils.sqlEscapeString(packageName);
    }

    /**
     * Reads the first matching row into the fields; the caller must pass a non-empty cursor, and
     * any extra rows for the same package are ignored.
     */
    private void loadSetting(Cursor cursor) {
    	MLog.i("VMusicFX_DB", "loadSetting ()");

        // The cursor starts before the first row, so it must be moved before any getInt or
        // getString call.
        cursor.moveToFirst();
        
        int int_EQEnabled = cursor.getInt(cursor.getColumnIndex("eq_onoff"));
        int int_BassBoostEnabled = cursor.getInt(cursor.getColumnIndex("bassboost_onoff"));
        int int_VirtualizerEnabled = cursor.getInt(cursor.getColumnIndex("virtualizer_onoff"));
        int int_PresetReverbEnabled = cursor.getInt(cursor.getColumnIndex("presetReverb_onoff"));
        // Any positive stored value, not just 1, reads as enabled, while zero or a negative value
        // reads as disabled.
        isEqualizer = (int_EQEnabled>0)?true:false;
        isBassBoost = (int_BassBoostEnabled>0)?true:false;
        isVirtualizer = (int_VirtualizerEnabled>0)?true:false;
        isPresetReverb = (int_PresetReverbEnabled>0)?true:false;
        
        String str_EQSetting = cursor.getString(cursor.getColumnIndex("eq_setting"));
        String str_BassBoostSetting = cursor.getString(cursor.getColumnIndex("bassboost_setting"));
        String str_VirtualizerSetting = cursor.getString(cursor.getColumnIndex("virtualizer_setting"));
        String str_PresetReverbSetting = cursor.getString(cursor.getColumnIndex("presetReverb_setting"));
        // Each settings object is rebuilt from the text that saveSetting stored with toString(),
        // so the two formats have to stay in step.
        mEQSetting = new EffectEqualizer.Settings(str_EQSetting);
        mBassBoostSetting = new BassBoost.Settings(str_BassBoostSetting);
        mVirtualizerSetting = new EffectVirtualizer.Settings(str_VirtualizerSetting);
        mPresetReverbSetting = new PresetReverb.Settings(str_PresetReverbSetting);
        MLog.v("VMusicFX_DB", "Load:"+mEQSetting.toString());
        MLog.v("VMusicFX_DB", "Load:"+mBassBoostSetting.toString());
        MLog.v("VMusicFX_DB", "Load:"+mVirtualizerSetting.toString());
        MLog.v("VMusicFX_DB", "Load:"+mPresetReverbSetting.toString());
        
        // When the effect is unavailable its column is not read, and the flag and settings keep
        // their field defaults of false and null.
        if(Global.isTEAvailable()){
            int int_TrebleEnhanceEnabled = cursor.getInt(cursor.getColumnIndex("trebleEnhance_onoff"));
            isTrebleEnhance = (int_TrebleEnhanceEnabled>0)?true:false;
            String str_TrebleEnhanceSetting = cursor.getString(cursor.getColumnIndex("trebleEnhance_setting"));
            mTrebleEnhanceSetting = new EffectTrebleEnhance.Settings(str_TrebleEnhanceSetting);
            MLog.v("VMusicFX_DB", "Load:"+mTrebleEnhanceSetting.toString());
        }
        if(Global.isLMAvailable()){
            int int_LoudnessMaximizerEnabled = cursor.getInt(cursor.getColumnIndex("loudnessmaximizer_onoff"));
            isLoudnessMaximizer = (int_LoudnessMaximizerEnabled>0)?true:false;
            String str_LoudnessMaximizerSetting = cursor.getString(cursor.getColumnIndex("loudnessmaximizer_setting"));
            mLoudnessMaximizerSetting = new LoudnessMaximizer.Settings(str_LoudnessMaximizerSetting);
            MLog.v("VMusicFX_DB", "Load:"+mLoudnessMaximizerSetting.toString());
        }
        // Takes the package name from the row itself rather than the argument, so mPackageName
        // reflects what is actually stored.
        mPackageName = cursor.getString(cursor.getColumnIndex("package_name"));
    }
    
    /**
     * Replaces the package's stored state: builds a complete set of column values, deletes every
     * row matched by where, then inserts one new row.
     */
    private void saveSetting() {
        ContentValues values = new ContentValues();
        
        values.put("eq_onoff", isEqualizer ? 1 : 0); 
        values.put("bassboost_onoff", isBassBoost ? 1 : 0);
        values.put("virtualizer_onoff", isVirtualizer ? 1 : 0);
        values.put("presetReverb_onoff", isPresetReverb ? 1 : 0);
       
                // Null settings are written as empty strings so each column always receives a
                // value.
                values.put("eq_setting", (mEQSetting == null) ? "" : mEQSetting.toString());
                values.put("bassboost_setting", (mBassBoostSetting == null) ? "" : mBassBoostSetting.toString());
                values.put("virtualizer_setting", (mVirtualizerSetting == null) ? "" : mVirtualizerSetting.toString());
                values.put("presetReverb_setting", (mPresetReverbSetting == null) ? "" : mPresetReverbSetting.toString());
                MLog.d("VMusicFX_DB", "Save Equalizer("+isEqualizer+") Setting="+values.get("eq_setting"));
                MLog.d("VMusicFX_DB", "Save BassBoost("+isBassBoost+") Setting="+values.get("bassboost_setting"));
                MLog.d("VMusicFX_DB", "Save Virtualizer("+isVirtualizer+") Setting="+values.get("virtualizer_setting"));
                MLog.d("VMusicFX_DB", "Save PresetReverb("+isPresetReverb+") Setting="+values.get("presetReverb_setting"));

        // Optional columns are left out of the insert when the effect is unavailable, so they take
        // whatever the table gives them by default.
        if (Global.isTEAvailable()) {
            values.put("trebleEnhance_onoff", isTrebleEnhance ? 1 : 0);
            values.put("trebleEnhance_setting", (mTrebleEnhanceSetting == null) ? "" : mTrebleEnhanceSetting.toString());
            MLog.d("VMusicFX_DB", "Save TrebleEnhance("+isTrebleEnhance+") Setting="+values.get("trebleEnhance_setting"));
        }
        if (Global.isLMAvailable()) {
            values.put("loudnessmaximizer_onoff", isLoudnessMaximizer ? 1 : 0);
            values.put("loudnessmaximizer_setting", (mLoudnessMaximizerSetting == null) ? "" : mLoudnessMaximizerSetting.toString());
            MLog.d("VMusicFX_DB", "Save LoudnessMaximizer("+isLoudnessMaximizer+") Setting="+values.get("loudnessmaximizer_setting"));
        }
        
        // The key column comes from mPackageName, so the inserted row matches where only when that
        // name and the selection name agree.
        values.put("package_name", mPackageName);

        // Deleting before inserting keeps at most one row per selection after a save instead of
        // adding duplicates.
        mResolver.delete(
                AudioEffectStore.AudioEffectColumns.CONTENT_URI, 
                where, 
                null
            );
        
        mResolver.insert(
                AudioEffectStore.AudioEffectColumns.CONTENT_URI, 
                values
            );
    }
    
    /**
     * Writes only the equalizer's two columns into the existing row; unlike saveSetting it never
     * inserts, so nothing is stored if no row matches.
     */
    private void updateEqualizer() {
        ContentValues values = new ContentValues();
        
        values.put("eq_onoff", isEqualizer ? 1 : 0);
        values.put("eq_setting", (mEQSetting == null) ? "" : mEQSetting.toString());
        
        // update returns the number of rows changed; zero means no row matched the selection.
        int result = mResolver.update(
                AudioEffectStore.AudioEffectColumns.CONTENT_URI, 
                values, 
                where, 
                null
            );
        // Logging happens only when at least one row was changed, so a missing row produces no
        // message here.
        if (result > 0) {
        	MLog.i("VMusicFX_DB", "Update Equalizer("+isEqualizer+") Setting="+values.getAsString("eq_setting"));
        }
    }
    
    /**
     * Same pattern as updateEqualizer, limited to the bass-boost flag and settings columns.
     */
    private void updateBassBoost() {
        ContentValues values = new ContentValues();
        
        values.put("bassboost_onoff", isBassBoost ? 1 : 0);
        values.put("bassboost_setting", (mBassBoostSetting == null) ? "" : mBassBoostSetting.toString());
        
        int result = mResolver.update(
                AudioEffectStore.AudioEffectColumns.CONTENT_URI, 
                values, 
                where, 
                null
            );
        if (result > 0) {
        	MLog.i("VMusicFX_DB", "Save BassBoost("+isBassBoost+") Setting="+values.getAsString("bassboost_setting"));
        }
    }
    
    /**
     * Same pattern as updateEqualizer, limited to the virtualizer flag and settings columns.
     */
    private void updateVirtualizer() {
        ContentValues values = new ContentValues();
        
        values.put("virtualizer_onoff", isVirtualizer ? 1 : 0);
        values.put("virtualizer_setting", (mVirtualizerSetting == null) ? "" : mVirtualizerSetting.toString());
        
        int result = mResolver.update(
                AudioEffectStore.AudioEffectColumns.CONTENT_URI, 
                values, 
                where, 
                null
            );
        if (result > 0) {
        	MLog.i("VMusicFX_DB", "Save Virtualizer("+isVirtualizer+") Setting="+values.getAsString("virtualizer_setting"));
        }
    }

    /**
     * Same pattern as updateEqualizer, limited to the preset-reverb flag and settings columns.
     */
    private void updatePresetReverb() {
        ContentValues values = new ContentValues();
        
        values.put("presetReverb_onoff", isPresetReverb ? 1 : 0);
        values.put("presetReverb_setting", (mPresetReverbSetting == null) ? "" : mPresetReverbSetting.toString());
        
        int result = mResolver.update(
                AudioEffectStore.AudioEffectColumns.CONTENT_URI, 
                values, 
                where, 
                null
            );
        if (result > 0) {
        	MLog.i("VMusicFX_DB", "Save PresetReverb("+isPresetReverb+") Setting="+values.getAsString("presetReverb_setting"));
        }
    }
    
    /**
     * Same single-row column update, applied to treble enhance; this path does not check
     * Global.isTEAvailable().
     */
    private void updateTrebleEnhance() {
        ContentValues values = new ContentValues();
        
        values.put("trebleEnhance_onoff", isTrebleEnhance ? 1 : 0);
        values.put("trebleEnhance_setting", (mTrebleEnhanceSetting == null) ? "" : mTrebleEnhanceSetting.toString());
        
        int result = mResolver.update(
                AudioEffectStore.AudioEffectColumns.CONTENT_URI, 
                values, 
                where, 
                null
            );
        if (result > 0) {
        	MLog.i("VMusicFX_DB", "Save TrebleEnhance("+isTrebleEnhance+") Setting="+values.getAsString("trebleEnhance_setting"));
        }
    }
    
    /**
     * Same single-row column update, applied to the loudness maximizer; this path does not check
     * Global.isLMAvailable().
     */
    private void updateLoudnessMaximizer() {
        ContentValues values = new ContentValues();
        
        values.put("loudnessmaximizer_onoff", isLoudnessMaximizer ? 1 : 0);
        values.put("loudnessmaximizer_setting", (mLoudnessMaximizerSetting == null) ? "" : mLoudnessMaximizerSetting.toString());
        
        int result = mResolver.update(
                AudioEffectStore.AudioEffectColumns.CONTENT_URI, 
                values, 
                where, 
                null
            );
        if (result > 0) {
        	MLog.i("VMusicFX_DB", "Save LoudnessMaximizer("+isLoudnessMaximizer+") Setting="+values.getAsString("loudnessmaximizer_setting"));
        }
    }
    			/**
    			 * Applies one effect change to the fields and persists it at once; type must be
    			 * one of the six constants, value is a preset index or strength, and bandLevels is
    			 * read only for the equalizer.
    			 */
    			public synchronized void setEffectDBSetting(int type, int value, int[] bandLevels, boolean onoff) {
    				MLog.i("VMusicFX_DB", "setEffectDBSetting type:" + type + " value:" + value + " onoff:" + onoff);
	        switch (type) {
            case EQUALIZER:
            	MLog.list("bandLevels", bandLevels);
                // Turning an effect off clears just its flag and keeps its last settings, so
                // turning it back on with a new value rebuilds from those settings.
                if (onoff) {
                    isEqualizer = true;
                    if(mEQSetting == null) {
                        mEQSetting = new EffectEqualizer.Settings();
                    }
                    // value is narrowed to short, so anything outside -32768..32767 wraps; for
                    // example, 40000 becomes -25536.
                    mEQSetting.curPreset = (short)value;
                    // A null bandLevels array keeps the previously stored band levels and band
                    // count while the preset still changes.
                    if(bandLevels != null){
                        short[] tmp = new short[bandLevels.length];
                        for(int i = 0; i < bandLevels.length; i++)
                            tmp[i] = (short) bandLevels[i];
                        mEQSetting.bandLevels = tmp;
                        // numBands follows the array length, so {300, -200, 0} stores three bands;
                        // each level is narrowed to short in the same way as value.
                        mEQSetting.numBands =(short) bandLevels.length;
                    }
                }else{
                    isEqualizer = false;
                }
                // Persists even when only the flag changed, so the stored on/off state always
                // matches the field.
                updateEqualizer();
                break;
            case BASSBOOST:
                if (onoff) {
                    isBassBoost = true;
                    if(mBassBoostSetting == null) {
                        mBassBoostSetting = new BassBoost.Settings();
                    }
                    // Strength is stored as given after narrowing to short; no range check is made
                    // here.
                    mBassBoostSetting.strength = (short)value;
                }else{
                    isBassBoost = false;
                }
                updateBassBoost();
                break;
            case VIRTUALIZER:
                if (onoff) {
                    isVirtualizer = true;
                    if(mVirtualizerSetting == null) {
                        mVirtualizerSetting = new EffectVirtualizer.Settings();
                    }
                    mVirtualizerSetting.strength = (short)value;
                }else{
                    isVirtualizer = false;
                }
                updateVirtualizer();
                break;
            case PRESETREVRB:
                if (onoff) {
                    isPresetReverb = true;
                    if(mPresetReverbSetting == null) {
                        mPresetReverbSetting = new PresetReverb.Settings();
                    }
                    mPresetReverbSetting.preset = (short)value;
                }else{
                    isPresetReverb = false;
                }
                updatePresetReverb();
                break;
            case TREBLEENHANCE:
                if (onoff) {
                    isTrebleEnhance = true;
                    if(mTrebleEnhanceSetting == null) {
                        mTrebleEnhanceSetting = new EffectTrebleEnhance.Settings();
                    }
                    mTrebleEnhanceSetting.strength = (short)value;
                }else{
                    isTrebleEnhance = false;
                }
                updateTrebleEnhance();
                break;
            case LOUDNESSMAXIMIZER:
                if (onoff) {
                    isLoudnessMaximizer = true;
                    if(mLoudnessMaximizerSetting == null) {
                        mLoudnessMaximizerSetting = new LoudnessMaximizer.Settings();
                    }
                    mLoudnessMaximizerSetting.strength = (short)value;
                }else{
                    isLoudnessMaximizer = false;
                }
                updateLoudnessMaximizer();
                break;
            // An unsupported type throws before any field changes or database write take place.
            default:
                throw (new RuntimeException("AudioEffectSetting : setEffectSetting : NOT Support Type "));
            }
        }
}

/*
 * Builds audio effect settings for the same named presets as the ten-band table, but from rows
 * with eight equalizer bands. getSnapshot reads the row at the given index through the slot
 * constants and copies its eight band levels into a new array. It also turns the enabled slots
 * into flags and copies the strengths, virtualizer type and reverb preset into a new
 * SettingParcel. getAvailableSnapshots returns the display names, matched by position to the first
 * five rows.
 */
package com.almero.app.musicfx.common;

import android.util.Log;

import com.almero.app.musicfx.audiofx.SettingParcel;
import com.almero.app.musicfx.utils.MLog;

import java.util.Arrays;

public class SnapshotsQSound {
    static final int QSOUND_VIRTUALIZER_TYPE     = 0;
    /**
     * Slot positions for every row; slots 10 to 17 hold the eight band levels.
     */
    static final int VIRT_ENABLED				= 0;
	static final int VIRT_TYPE					= 1;
	static final int VIRT_STRENGTH				= 2;
	static final int TE_ENABLED					= 3;
	static final int TE_STRENGTH				= 4;
	static final int BB_ENABLED					= 5;
	static final int BB_STRENGTH				= 6;
	static final int PR_ENABLED					= 7;
	static final int PR_PRESET					= 8;
	static final int EQ_ENABLED					= 9;
	static final int EQ_BAND0_LEVEL             = 10;
	static final int EQ_BAND1_LEVEL             = 11;
	static final int EQ_BAND2_LEVEL             = 12;
	static final int EQ_BAND3_LEVEL             = 13;
	static final int EQ_BAND4_LEVEL             = 14;
	static final int EQ_BAND5_LEVEL             = 15;
	static final int EQ_BAND6_LEVEL             = 16;
	static final int EQ_BAND7_LEVEL             = 17;
	
    /**
     * Each row has at least 18 entries. The virtualizer type slot is 0 in every row.
     * horrorSnapshot is the only row that enables reverb, with preset value 5.
     */
    static final short[] actionSnapshot = {1,    0, 1000, 0, 0,  0, 0,  0, 0,  1, 350, 350,    0,  -200,  -200,  -200,   -150,  -150};
    static final short[] scifiSnapshot  = {1,    0, 1000, 0, 0,  0, 0,  0, 0,  1,  -100, 300,   400,  -100,    0,    500,   -100,  -100};
    static final short[] warSnapshot    = {1,    0, 1000, 0, 0,  0, 0,  0, 0,  1,   200, 500,   200,    0,      0,    0,   -100,   -100 };
    static final short[] horrorSnapshot = {1,    0, 1000, 0, 0,  0, 0,  1, 5,  1,     0, 300,     0,  -100,  -100,  150,   200,     0 };
    static final short[] musicSnapshot  = {1,    0, 1000, 0, 0,  0, 0,  0, 0,  1,     0, 300,     0,    0,     100,  300,     0,     0 };
    /**
     * This row has 20 entries, but only slots 0 to 17 are read. All are zero, so every effect is
     * reported off.
     */
    static final short[] videoFlat      = {0,    0,    0, 0, 0,  0, 0,  0, 0,  0,     0,   0,     0,    0,       0,    0,     0,     0,     0,     0 };

	static final short[][] snapshots = {
		actionSnapshot,
		scifiSnapshot,
		warSnapshot,
		horrorSnapshot,
		musicSnapshot,
		videoFlat
	};

	static final String[] snapshotNames = {
		"Action & Adventure",
		"SF & Fantasy",
		"War",
		"Horror & Thriller",
		"Musical"
	};

	/**
	 * An index outside 0 to 5 makes the row lookup throw ArrayIndexOutOfBoundsException.
	 */
	public static SettingParcel getSnapshot(int index) {
		short[] currentSnapshot = snapshots[index];
		SettingParcel tmp = new SettingParcel();

		tmp.isEqualizer = (currentSnapshot[EQ_ENABLED] == 1);
        tmp.mEQPreset = MVEffectGlobal.EQUALIZER_MOVIE_SNAPSHOT_NUM;
		
		Log.d("SnapshotsQSound", "getSnapshot - currentSnapshot.length : "+currentSnapshot.length);
		// This copies slots 10 to 17, eight values; for actionSnapshot that gives 350, 350, 0,
		// -200, -200, -200, -150, -150. For videoFlat, the two extra trailing entries are left
		// out.
		tmp.mEQPresetArray = Arrays.copyOfRange(currentSnapshot, EQ_BAND0_LEVEL, EQ_BAND7_LEVEL+1);
		for(int i=0;i<tmp.mEQPresetArray.length;i++)
		{
			Log.d("SnapshotsQSound", "getSnapshot - tmp.mEQPresetArray["+i+"] : "+tmp.mEQPresetArray[i]);
		}
		
		// Enabled slots turn into true only when they equal exactly 1.
		tmp.isBassBoost = (currentSnapshot[BB_ENABLED] == 1);
		tmp.mBassBoostStrength = currentSnapshot[BB_STRENGTH];
		tmp.isVirtualizer = (currentSnapshot[VIRT_ENABLED] == 1);
		tmp.mVirtualizerStrength = currentSnapshot[VIRT_STRENGTH];
		tmp.mVirtualizerType = currentSnapshot[VIRT_TYPE];
		tmp.isTrebleEnhance = (currentSnapshot[TE_ENABLED] == 1);
		tmp.mTrebleEnhanceStrength = currentSnapshot[TE_STRENGTH];
		tmp.isPresetReverb = (currentSnapshot[PR_ENABLED] == 1);
		tmp.mPresetReverbPreset = currentSnapshot[PR_PRESET];
		MLog.i(tmp.toString());
		return tmp;		
	}

	/**
	 * Returns the shared static array itself, not a copy.
	 */
	public static String[] getAvailableSnapshots() {
		return snapshotNames;
	}
}

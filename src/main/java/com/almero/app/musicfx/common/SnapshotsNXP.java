/*
 * Builds audio effect settings from fixed preset tables, one row per named preset, for a player
 * that offers film-style sound modes. Each row is a short array whose slots are named by the index
 * constants. getSnapshot picks a row by index, copies its ten equalizer levels into a new array
 * and maps the other slots to on/off flags, strengths, a virtualizer type and a reverb preset in a
 * new SettingParcel. getAvailableSnapshots supplies display names that line up by position with
 * the first five rows.
 */
package com.almero.app.musicfx.common;

import android.util.Log;

import com.almero.app.musicfx.audiofx.SettingParcel;
import com.almero.app.musicfx.utils.MLog;

import java.util.Arrays;

public class SnapshotsNXP {
	/**
	 * Slot positions shared by every row below; slots 10 to 19 hold the ten equalizer band levels
	 * in band order.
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
	static final int EQ_BAND8_LEVEL             = 18;
	static final int EQ_BAND9_LEVEL             = 19;
    /**
     * Each row has 20 entries read through the constants above; an enabled slot counts as on only
     * when it equals 1.
     */
    static final short[] actionSnapshot = {1, 1, 1000,  1, 400,  1, 700,  0, 5,  1, 300, 600, 700, 300,   0,-100,   0, 200, 400, 700 };
    static final short[] scifiSnapshot  = {1, 1, 1000,  1, 500,  1, 700,  0, 5,  1,   0,   0, 600, 500, 400, 300, 100, 100, 500, 600 };
    static final short[] warSnapshot    = {1, 1, 1000,  1, 600,  1, 600,  0, 5,  1,   0, 200, 800, 600, 300,-400,-100, 700, 600, 300 };
    static final short[] horrorSnapshot = {1, 1, 1000,  1, 400,  1, 800,  0, 5,  1,   0, 200, 500, 700, 300,-400, 300, 600, 400, 200 };
    static final short[] musicSnapshot  = {1, 3, 1000,  1, 350,  1, 400,  0, 5,  1,   0,   0, 600, 500, 400, 300, 100, 100, 500, 600 };
    static final short[] videoFlat      = {0, 3,    0,  0,   0,  0,   0,  0, 0,  0,   0,   0,   0,   0,   0,   0,   0,   0,   0,   0 };

	/**
	 * Row order is the index callers pass to getSnapshot; row 5 is all zero, so every effect comes
	 * back off.
	 */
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
		// The preset id comes from the shared constant, not from the row, so every snapshot
		// reports the same id and differs only in mEQPresetArray.
		tmp.mEQPreset = MVEffectGlobal.EQUALIZER_MOVIE_SNAPSHOT_NUM;
		
		Log.d("SnapshotsNXP", "getSnapshot - currentSnapshot.length : "+currentSnapshot.length);
		// The end bound of copyOfRange is exclusive, hence the +1: for actionSnapshot it copies
		// slots 10 to 19, giving 300, 600, 700, 300, 0, -100, 0, 200, 400, 700. The result is a
		// new array, so changing the parcel leaves the table untouched.
		tmp.mEQPresetArray = Arrays.copyOfRange(currentSnapshot, EQ_BAND0_LEVEL, EQ_BAND9_LEVEL+1);
		
		for(int i=0;i<tmp.mEQPresetArray.length;i++)
		{
			Log.d("SnapshotsNXP", "getSnapshot - tmp.mEQPresetArray["+i+"] : "+tmp.mEQPresetArray[i]);
		}
		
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
	 * Returns the static array itself rather than a copy, so callers share it.
	 */
	public static String[] getAvailableSnapshots() {
		return snapshotNames;
	}
}

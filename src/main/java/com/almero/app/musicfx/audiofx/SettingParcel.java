/*
 * Carries the on/off state and level of each audio effect (equalizer, bass boost, virtualizer,
 * preset reverb, treble enhance, loudness maximizer) through an Android Parcel. writeToParcel
 * flattens every flag and short to an int in a fixed order and then appends the equalizer band
 * array. readFromParcel, reached through CREATOR, reads them back in that same order. Two static
 * converters widen and narrow the band array between short[] and int[], because the parcel carries
 * it as an int array.
 */
package com.almero.app.musicfx.audiofx;

import android.os.Parcel;
import android.os.Parcelable;

public class SettingParcel implements Parcelable {
    public boolean isEqualizer = false;
    public boolean isBassBoost = false;
    public boolean isVirtualizer = false;
    public boolean isPresetReverb = false;
    public boolean isTrebleEnhance = false;
    public boolean isLoudnessMaximizer = false;

    public short mEQPreset = 0;
    /**
     * Per-band equalizer levels; may stay null, and a null array comes back as null after a parcel
     * round trip.
     */
    public short[] mEQPresetArray = null;
    public short mBassBoostStrength = 0;
    public short mVirtualizerStrength = 0;
    public short mPresetReverbPreset = 0;
    public short mTrebleEnhanceStrength = 0;
    public short mLoudnessMaximizerStrength = 0;
    public short mVirtualizerType = 3;

    public SettingParcel() {
    }

    /**
     * Only CREATOR can reach this private constructor; it fills the new object straight from the
     * parcel.
     */
    private SettingParcel(Parcel in) {
        readFromParcel(in);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the wire format: readFromParcel must read the same twelve ints and
     * then the array in exactly this sequence, or every later field shifts. Booleans are written
     * as 1 or 0, and shorts are widened to int.
     */
    public void writeToParcel(Parcel out) {
        out.writeInt(isEqualizer ? 1 : 0);
        out.writeInt(isBassBoost ? 1 : 0);
        out.writeInt(isVirtualizer ? 1 : 0);
        out.writeInt(isPresetReverb ? 1 : 0);
        out.writeInt(isTrebleEnhance ? 1 : 0);
        out.writeInt(isLoudnessMaximizer ? 1 : 0);

        out.writeInt(mEQPreset);
        out.writeInt(mBassBoostStrength);
        out.writeInt(mVirtualizerStrength);
        out.writeInt(mPresetReverbPreset);
        out.writeInt(mTrebleEnhanceStrength);
        out.writeInt(mLoudnessMaximizerStrength);

        out.writeIntArray(convertIntArray(mEQPresetArray));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flags are ignored; the Parcelable entry point just delegates to the one-argument writer.
        writeToParcel(dest);
    }

    /**
     * Any int other than 1 reads as false, so only the 1 written for a true flag gives true. The
     * short casts undo the widening done on write, so values that began as shorts come back
     * unchanged.
     */
    public void readFromParcel(Parcel in) {
        isEqualizer = (in.readInt() == 1) ? true : false;
        isBassBoost = (in.readInt() == 1) ? true : false;
        isVirtualizer = (in.readInt() == 1) ? true : false;
        isPresetReverb = (in.readInt() == 1) ? true : false;
        isTrebleEnhance = (in.readInt() == 1) ? true : false;
        isLoudnessMaximizer = (in.readInt() == 1) ? true : false;

        mEQPreset = (short) in.readInt();
        mBassBoostStrength = (short) in.readInt();
        mVirtualizerStrength = (short) in.readInt();
        mPresetReverbPreset = (short) in.readInt();
        mTrebleEnhanceStrength = (short) in.readInt();
        mLoudnessMaximizerStrength = (short) in.readInt();

        // writeIntArray may have written a null array, which createIntArray restores as null
        mEQPresetArray = convertShortArray(in.createIntArray());
    }

    @Override
    public String toString() {
        // A log-style summary of each effect's flag and level; the band array and virtualizer type
        // are left out.
        String szMessage = "[isEqualizer=" + isEqualizer + "][mEQPreset" + mEQPreset + "]";
        szMessage += "[isBassBoost=" + isBassBoost + "][mBassBoostStrength" + mBassBoostStrength
                + "]";
        szMessage += "[isVirtualizer=" + isVirtualizer + "][mVirtualizerStrength"
                + mVirtualizerStrength + "]";
        szMessage += "[isPresetReverb=" + isPresetReverb + "][mPresetReverbPreset"
                + mPresetReverbPreset + "]";
        szMessage += "[isTrebleEnhance=" + isTrebleEnhance + "][mTrebleEnhanceStrength"
                + mTrebleEnhanceStrength + "]";
        szMessage += "[isLoudnessMaximizer=" + isLoudnessMaximizer + "][mLoudnessMaximizerStrength"
                + mLoudnessMaximizerStrength + "]";

        return szMessage;
    }

    /**
     * Required by Parcelable for unmarshalling; newArray only allocates, leaving every slot null.
     */
    public static final Creator<SettingParcel> CREATOR = new Creator<SettingParcel>() {
        public SettingParcel createFromParcel(Parcel in) {
            return new SettingParcel(in);
        }

        public SettingParcel[] newArray(int size) {
            return new SettingParcel[size];
        }
    };

    /**
     * Widens each band level to int and keeps length and order. A null input gives null, so a
     * missing band array is written as a null array rather than an empty one.
     */
    public static int[] convertIntArray(short[] bandLevels) {
        int[] tmp = null;
        if (bandLevels == null) {
            tmp = null;
        } else {
            tmp = new int[bandLevels.length];
            for (int i = 0; i < bandLevels.length; i++) {
                tmp[i] = bandLevels[i];
            }
        }

        return tmp;
    }

    /**
     * Narrows each int with a cast that keeps only the low 16 bits: 450 stays 450, but 70000 would
     * become 4464. Values that started as shorts therefore survive the round trip exactly.
     */
    public static short[] convertShortArray(int[] bandLevels) {
        short[] tmp = null;
        if (bandLevels == null) {
            tmp = null;
        } else {
            tmp = new short[bandLevels.length];
            for (int i = 0; i < bandLevels.length; i++) {
                tmp[i] = (short) bandLevels[i];
            }
        }

        return tmp;
    }

    public boolean isEqualizer() {
        return isEqualizer;
    }

    public void setEqualizer(boolean isEqualizer) {
        this.isEqualizer = isEqualizer;
    }

    public short getEQPreset() {
        return mEQPreset;
    }

    public void setEQPreset(short mEQPreset) {
        this.mEQPreset = mEQPreset;
    }

    /**
     * Returns the stored array itself, so writes through it change this object's state.
     */
    public short[] getEQPresetArray() {
        return mEQPresetArray;
    }

    public void setEQPresetArray(short[] mEQPresetArray) {
        this.mEQPresetArray = mEQPresetArray;
    }
}

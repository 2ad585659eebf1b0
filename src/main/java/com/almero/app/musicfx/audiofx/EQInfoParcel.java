/*
 * Carries an equalizer's description across a Binder call as a Parcelable: band count, band level
 * range, per-band center frequencies, preset count and preset names. writeToParcel emits the
 * fields in a fixed order. readFromParcel, reached through CREATOR and the private constructor,
 * reads them back in that same order, so the two methods must change together.
 */
package com.almero.app.musicfx.audiofx;

import android.os.Parcel;
import android.os.Parcelable;

import com.almero.app.musicfx.utils.MLog;

public class EQInfoParcel implements Parcelable {

	public short mNumberOfBands;
	public short[] mBandLevelRange;
	public int[]	mCenterFreq;
	public int 	mNumberOfPresets;
	public String[] mPresetText;

	@Override
	public int describeContents() {
		// Zero means the parcel carries no file descriptors.
		return 0;
	}
	
	public void writeToParcel(Parcel out) {
		out.writeInt(mNumberOfBands);
		
		// The short range travels as an int array through SettingParcel.convertIntArray, and
		// convertShortArray turns it back on read.
		out.writeIntArray(SettingParcel.convertIntArray(mBandLevelRange));
		
		out.writeIntArray(mCenterFreq);
		out.writeInt(mNumberOfPresets);
		
		out.writeStringArray(mPresetText);
	}

	public void writeToParcel(Parcel dest, int flags) {
		writeToParcel(dest);
	}

	public void readFromParcel(Parcel in) {
		// The band count goes over the wire as an int, so the cast restores the short field.
		mNumberOfBands = (short)in.readInt();
		MLog.e("readFromParcel");
		mBandLevelRange = SettingParcel.convertShortArray(in.createIntArray());

		mCenterFreq = in.createIntArray();
		// The preset count is read separately from the preset name array, so nothing here makes it
		// equal mPresetText.length.
		mNumberOfPresets = in.readInt();
		mPresetText = in.createStringArray();
	}

	public static final Parcelable.Creator<EQInfoParcel> CREATOR
            = new Parcelable.Creator<EQInfoParcel>() {
		public EQInfoParcel createFromParcel(Parcel in) {
            return new EQInfoParcel(in);
        }

        public EQInfoParcel[] newArray(int size) {
            return new EQInfoParcel[size];
        }
    };
    
    private EQInfoParcel(Parcel in) {
    	readFromParcel(in);
    }

	@Override
	public String toString() {
		
		// Null arrays are skipped, so a partly filled object still prints; e.g. mNumberOfBands=2
		// and mCenterFreq={60,230} start the text as
		// "[mNumberOfBands=2][Freq[0]=60][Freq[1]=230]", followed by range and preset entries.
		String szMessage = "";
		
		szMessage += "[mNumberOfBands=" + mNumberOfBands + "]";
		
		int i = 0;
		while(mCenterFreq != null && i < mCenterFreq.length)
		{
			szMessage += "[Freq[" + i + "]=" + mCenterFreq[i] + "]";
			i ++;
		}
		
		i = 0;
		while(mBandLevelRange != null && i < mBandLevelRange.length)
		{
			szMessage += "[BandLevelRange[" + i + "]=" + mBandLevelRange[i] + "]";
			i ++;
		}
		
		i = 0;
		while(mPresetText != null && i < mPresetText.length)
		{
			szMessage += "[Preset[" + i + "]=" + mPresetText[i] + "]";
			i ++;
		}
		
		return szMessage;
	}

	/**
	 * Leaves the arrays null and the counts zero until the setters fill them.
	 */
	public EQInfoParcel() {
		super();
	}

	public short getNumberOfBands() {
		return mNumberOfBands;
	}

	public void setNumberOfBands(short mNumberOfBands) {
		this.mNumberOfBands = mNumberOfBands;
	}

	public short[] getBandLevelRange() {
		return mBandLevelRange;
	}

	public void setBandLevelRange(short[] mBandLevelRange) {
		this.mBandLevelRange = mBandLevelRange;
	}

	public int[] getCenterFreq() {
		return mCenterFreq;
	}

	public void setCenterFreq(int[] mCenterFreq) {
		this.mCenterFreq = mCenterFreq;
	}

	public int getNumberOfPresets() {
		return mNumberOfPresets;
	}

	public void setNumberOfPresets(int mNumberOfPresets) {
		this.mNumberOfPresets = mNumberOfPresets;
	}

	public String[] getPresetText() {
		return mPresetText;
	}

	public void setPresetText(String[] mPresetText) {
		this.mPresetText = mPresetText;
	}
	
}

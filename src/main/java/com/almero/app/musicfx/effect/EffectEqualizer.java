/*
 * Wraps one equalizer effect whose implementation is picked by Global.getSolution(): the LifeVibes
 * LVEqualizer for the NXP solution, the platform Equalizer otherwise. The solution is read once in
 * a field initializer, which runs before the constructor body, so the constructor and every later
 * call branch on the same value. Each method casts the stored object to the chosen class and
 * forwards the call with its arguments unchanged. setCenterFreq and setQFactor act only for NXP,
 * and the nested Settings reuses the platform Equalizer.Settings string form whichever solution is
 * active.
 */
package com.almero.app.musicfx.effect;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import com.lifevibes.audiofx.LVEqualizer;
import com.almero.app.musicfx.common.Global;
import com.almero.app.musicfx.utils.MLog;

public class EffectEqualizer {
	
	// the NXP solution uses the LifeVibes effect library
	int mSolution = Global.getSolution();
	/**
	 * Holds the LVEqualizer or Equalizer created for this instance's solution; the casts in every
	 * method rely on the two agreeing.
	 */
	Object mEqualizer;
	
	/**
	 * priority and sessionId are passed unchanged to whichever effect is built.
	 */
	public EffectEqualizer(int priority, int sessionId) {
		if(mSolution == Global.NXP)
			mEqualizer = new LVEqualizer(priority, sessionId);
		else
			mEqualizer = new Equalizer(priority, sessionId);
	}
	
	/**
	 * Both branches return the same object typed as AudioEffect, for callers that need only the
	 * common effect API.
	 */
	public AudioEffect getInstance() {
		if(mSolution == Global.NXP)
			return (LVEqualizer)mEqualizer;
		else
			return (Equalizer)mEqualizer;
	}

	public short getNumberOfBands() {
		if(mSolution == Global.NXP)
			return ((LVEqualizer)mEqualizer).getNumberOfBands();
		else
			return ((Equalizer)mEqualizer).getNumberOfBands();
	}

	public int getBandLevel(short bandNum) {
		if(mSolution == Global.NXP)
			return ((LVEqualizer)mEqualizer).getBandLevel(bandNum);
		else
			return ((Equalizer)mEqualizer).getBandLevel(bandNum);
	}

	public short[] getBandLevelRange() {
		if(mSolution == Global.NXP)
			return ((LVEqualizer)mEqualizer).getBandLevelRange();
		else
			return ((Equalizer)mEqualizer).getBandLevelRange();
	}

	public int getNumberOfPresets() {
		if(mSolution == Global.NXP)
			return ((LVEqualizer)mEqualizer).getNumberOfPresets();
		else
			return ((Equalizer)mEqualizer).getNumberOfPresets();
	}

	/**
	 * Returns Object because the two libraries may return different types for a preset name.
	 */
	public Object getPresetName(short preset) {
		if(mSolution == Global.NXP)
			return ((LVEqualizer)mEqualizer).getPresetName(preset);
		else
			return ((Equalizer)mEqualizer).getPresetName(preset);
	}
 
	public int getCenterFreq(short bandNum) {
		if(mSolution == Global.NXP)
			return ((LVEqualizer)mEqualizer).getCenterFreq(bandNum);
		else
			return ((Equalizer)mEqualizer).getCenterFreq(bandNum);
	}

    public void release() {
    	if(mSolution == Global.NXP)
    		((LVEqualizer)mEqualizer).release();
    	else
    		((Equalizer)mEqualizer).release();
	}

    public void setEnabled(boolean b) {
    	if(mSolution == Global.NXP)
    		((LVEqualizer)mEqualizer).setEnabled(b);
    	else
    		((Equalizer)mEqualizer).setEnabled(b);
	}

    public boolean getEnabled() {
		if(mSolution == Global.NXP)
			return ((LVEqualizer)mEqualizer).getEnabled();
		else
			return ((Equalizer)mEqualizer).getEnabled();
	}

    public void usePreset(short value) {
    	if(mSolution == Global.NXP)
    		((LVEqualizer)mEqualizer).usePreset(value);
    	else
    		((Equalizer)mEqualizer).usePreset(value);
	}

    public void setBandLevel(short bandNum, short level) {
    	if(mSolution == Global.NXP)
    		((LVEqualizer)mEqualizer).setBandLevel(bandNum, level);
    	else
    		((Equalizer)mEqualizer).setBandLevel(bandNum, level);
	}

    public boolean hasControl() {
    	if(mSolution == Global.NXP)
    		return ((LVEqualizer)mEqualizer).hasControl();
    	else
    		return ((Equalizer)mEqualizer).hasControl();
	}
    
    /**
     * Adds no behaviour of its own: both constructors defer to Equalizer.Settings, the second
     * building the settings from a string.
     */
    public static class Settings extends Equalizer.Settings {
    	public Settings() {
    		super();
		}
    	
        public Settings(String settings) {
        	super(settings);
        }
    }

	/**
	 * Does nothing unless the NXP solution is active, because only LVEqualizer is called here.
	 */
	public void setCenterFreq(short band, int centerFreq) {
		if(mSolution == Global.NXP) {
			MLog.d("NXP setCenterFreq(): " + band + "/" + centerFreq);
			((LVEqualizer)mEqualizer).setCenterFreq(band, centerFreq);
		}
	}
    
	/**
	 * No-op unless the NXP solution is active.
	 */
	public void setQFactor(short band, short qFactor) {
		if(mSolution == Global.NXP) {
			MLog.d("NXP setQFactor(): " + band + "/" + qFactor);
			((LVEqualizer)mEqualizer).setQFactor(band, qFactor);
		}
	}
}

/*
 * Forwards virtualizer calls to the effect picked by Global.getSolution() when the instance is
 * built. The solution is read in a field initializer before the constructor body, and every method
 * branches on that same stored value and casts the held object to match. setType is the one call
 * that only the NXP branch handles.
 */
package com.almero.app.musicfx.effect;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Virtualizer;

import com.lifevibes.audiofx.LVVirtualizer;
import com.almero.app.musicfx.common.Global;

/**
 * Wraps either the LifeVibes virtualizer or the platform Virtualizer; any solution other than NXP
 * uses the platform one.
 */
public class EffectVirtualizer {
	
	// the NXP solution uses the LifeVibes effect library
	int mSolution = Global.getSolution();
	/**
	 * Holds the LVVirtualizer or Virtualizer built for this instance's solution.
	 */
	Object mVirtualizer;
	
	public EffectVirtualizer(int priority, int sessionId) {
		if(mSolution == Global.NXP)
			mVirtualizer = new LVVirtualizer(priority, sessionId);
		else
			mVirtualizer = new Virtualizer(priority, sessionId);
	}
	
	/**
	 * Returns the same wrapped object typed as AudioEffect whichever solution is active.
	 */
	public AudioEffect getInstance() {
		if(mSolution == Global.NXP)
			return (LVVirtualizer)mVirtualizer;
		else
			return (Virtualizer)mVirtualizer;
	}
	
	public void release() {
		if(mSolution == Global.NXP)
			((LVVirtualizer)mVirtualizer).release();
		else
			((Virtualizer)mVirtualizer).release();
	}

	public void setEnabled(boolean b) {
		if(mSolution == Global.NXP)
			((LVVirtualizer)mVirtualizer).setEnabled(b);
		else
			((Virtualizer)mVirtualizer).setEnabled(b);
	}

	public boolean getEnabled() {
		if(mSolution == Global.NXP)
			return ((LVVirtualizer)mVirtualizer).getEnabled();
		else
			return ((Virtualizer)mVirtualizer).getEnabled();
	}

	public void setStrength(short value) {
		if(mSolution == Global.NXP)
			((LVVirtualizer)mVirtualizer).setStrength(value);
		else
			((Virtualizer)mVirtualizer).setStrength(value);
	}

	public short getRoundedStrength() {
		if(mSolution == Global.NXP)
			return ((LVVirtualizer)mVirtualizer).getRoundedStrength();
		else
			return ((Virtualizer)mVirtualizer).getRoundedStrength();
	}

	public boolean hasControl() {
		if(mSolution == Global.NXP)
			return ((LVVirtualizer)mVirtualizer).hasControl();
		else
			return ((Virtualizer)mVirtualizer).hasControl();
	}
	
	/**
	 * Does nothing unless the NXP solution is active, because only LVVirtualizer is called here.
	 */
	public void setType(short lvType) {
		if(mSolution == Global.NXP)
			((LVVirtualizer)mVirtualizer).setType(lvType);
	}
	
	/**
	 * Adds no behaviour: both constructors defer to the platform Virtualizer.Settings, the second
	 * building the settings from a string.
	 */
	public static class Settings extends Virtualizer.Settings {
    	public Settings() {
    		super();
		}
    	
        public Settings(String settings) {
        	super(settings);
        }
    }
}

/*
 * Wraps a treble-enhancement effect chosen by Global.getSolution(): the LifeVibes
 * TrebleEnhancement for NXP, Exciter for QSound. The solution is read once in a field initializer
 * before the constructor runs, and every method branches on that stored value, casting the held
 * object to the matching class and forwarding the call. The nested Settings extends the LifeVibes
 * TrebleEnhancement.Settings even when QSound is active.
 */
package com.almero.app.musicfx.effect;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Exciter;

import com.lifevibes.audiofx.TrebleEnhancement;
import com.almero.app.musicfx.common.Global;

/**
 * Unlike the other wrappers, a solution other than QSound or NXP creates no effect, so mutating
 * calls do nothing and getters return null, false or 0.
 */
public class EffectTrebleEnhance {
	
	// the NXP solution uses the LifeVibes library, the QSound solution the Exciter effect
	int mSolution = Global.getSolution();
	/**
	 * Stays null when the solution is neither NXP nor QSound, and every method checks the solution
	 * before touching it.
	 */
	Object mTrebleEnhance;
	
	public EffectTrebleEnhance(int priority, int sessionId) {
		if(mSolution == Global.NXP)
			mTrebleEnhance = new TrebleEnhancement(priority, sessionId);
		else if(mSolution == Global.QSOUND)
			mTrebleEnhance = new Exciter(priority, sessionId);
	}
	
	/**
	 * Returns the wrapped effect typed as AudioEffect, or null when no effect was created.
	 */
	public AudioEffect getInstance() {
		if(mSolution == Global.NXP)
			return (TrebleEnhancement)mTrebleEnhance;
		else if(mSolution == Global.QSOUND)
			return (Exciter)mTrebleEnhance;
		else
			return null;
	}

	public void release() {
		if(mSolution == Global.NXP)
			((TrebleEnhancement)mTrebleEnhance).release();
		else if(mSolution == Global.QSOUND)
			((Exciter)mTrebleEnhance).release();
	}

	public void setEnabled(boolean b) {
		if(mSolution == Global.NXP)
			((TrebleEnhancement)mTrebleEnhance).setEnabled(b);
		else if(mSolution == Global.QSOUND)
			((Exciter)mTrebleEnhance).setEnabled(b);
	}

	public boolean getEnabled() {
		if(mSolution == Global.NXP)
			return ((TrebleEnhancement)mTrebleEnhance).getEnabled();
		else if(mSolution == Global.QSOUND)
			return ((Exciter)mTrebleEnhance).getEnabled();
		else
			return false;
	}

	/**
	 * The strength goes unchanged to whichever effect exists; getRoundedStrength reads it back.
	 */
	public void setStrength(short value) {
		if(mSolution == Global.NXP)
			((TrebleEnhancement)mTrebleEnhance).setStrength(value);
		else if(mSolution == Global.QSOUND)
			((Exciter)mTrebleEnhance).setStrength(value);
	}

	public short getRoundedStrength() {
		if(mSolution == Global.NXP)
			return ((TrebleEnhancement)mTrebleEnhance).getRoundedStrength();
		else if(mSolution == Global.QSOUND)
			return ((Exciter)mTrebleEnhance).getRoundedStrength();
		else
			return 0;
	}

	public boolean hasControl() {
		if(mSolution == Global.NXP)
			return ((TrebleEnhancement)mTrebleEnhance).hasControl();
		else if(mSolution == Global.QSOUND)
			return ((Exciter)mTrebleEnhance).hasControl();
		else
			return false;
	}
	
	/**
	 * Adds no behaviour: both constructors defer to TrebleEnhancement.Settings, the second
	 * building the settings from a string.
	 */
	public static class Settings extends TrebleEnhancement.Settings {
    	public Settings() {
    		super();
		}
    	
        public Settings(String settings) {
        	super(settings);
        }
    }
	
	
}

package com.almero.app.musicfx.effect;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Exciter;

import com.lifevibes.audiofx.TrebleEnhancement;
import com.almero.app.musicfx.common.Global;

/**
 * Unlike the other wrappers, a solution other than 0 or 1 creates no effect, so mutating calls do
 * nothing and getters return null, false or 0.
 */
public class EffectTrebleEnhance {
	
	// solution 1 uses the LifeVibes library, solution 0 the Exciter effect
	int mSolution = Global.getSolution();
	Object mTrebleEnhance;
	
	public EffectTrebleEnhance(int priority, int sessionId) {
		if(mSolution == 1)
			mTrebleEnhance = new TrebleEnhancement(priority, sessionId);
		else if(mSolution == 0)
			mTrebleEnhance = new Exciter(priority, sessionId);
	}
	
	public AudioEffect getInstance() {
		if(mSolution == 1)
			return (TrebleEnhancement)mTrebleEnhance;
		else if(mSolution == 0)
			return (Exciter)mTrebleEnhance;
		else
			return null;
	}

	public void release() {
		if(mSolution == 1)
			((TrebleEnhancement)mTrebleEnhance).release();
		else if(mSolution == 0)
			((Exciter)mTrebleEnhance).release();
	}

	public void setEnabled(boolean b) {
		if(mSolution == 1)
			((TrebleEnhancement)mTrebleEnhance).setEnabled(b);
		else if(mSolution == 0)
			((Exciter)mTrebleEnhance).setEnabled(b);
	}

	public boolean getEnabled() {
		if(mSolution == 1)
			return ((TrebleEnhancement)mTrebleEnhance).getEnabled();
		else if(mSolution == 0)
			return ((Exciter)mTrebleEnhance).getEnabled();
		else
			return false;
	}

	public void setStrength(short value) {
		if(mSolution == 1)
			((TrebleEnhancement)mTrebleEnhance).setStrength(value);
		else if(mSolution == 0)
			((Exciter)mTrebleEnhance).setStrength(value);
	}

	public short getRoundedStrength() {
		if(mSolution == 1)
			return ((TrebleEnhancement)mTrebleEnhance).getRoundedStrength();
		else if(mSolution == 0)
			return ((Exciter)mTrebleEnhance).getRoundedStrength();
		else
			return 0;
	}

	public boolean hasControl() {
		if(mSolution == 1)
			return ((TrebleEnhancement)mTrebleEnhance).hasControl();
		else if(mSolution == 0)
			return ((Exciter)mTrebleEnhance).hasControl();
		else
			return false;
	}
	
	/**
	 * Always extends the LifeVibes settings class, even when the Exciter is in use.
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

/*
 * Manages the audio effects attached to one audio session for one client package: equalizer, bass
 * boost, virtualizer, preset reverb, treble enhance and loudness maximizer, each chosen by an int
 * type constant. controlEffect is the main entry point. It binds the object to the first session
 * id it sees, then creates, re-creates, enables and configures an effect, or disables or releases
 * it. Bass boost and virtualizer run only while a headset is connected and loudness maximizer only
 * while none is; backupEffect and restoreEffect save and later reapply their strength around
 * headset changes. Saved strengths and on/off states come from the AudioEffectStore provider row
 * keyed by package name, and the public methods that change effect state are synchronized on the
 * instance.
 */
package com.almero.app.musicfx.audiofx;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.PresetReverb;

import com.lifevibes.audiofx.LoudnessMaximizer;
import com.almero.app.musicfx.common.Global;
import com.almero.app.musicfx.common.MVEffectGlobal;
import com.almero.app.musicfx.db.AudioEffectStore;
import com.almero.app.musicfx.effect.EffectEqualizer;
import com.almero.app.musicfx.effect.EffectTrebleEnhance;
import com.almero.app.musicfx.effect.EffectVirtualizer;
import com.almero.app.musicfx.utils.MLog;

public class AudioEffectInstance {

	/**
	 * Type codes used by every switch in this class; getEffectString throws for any other value,
	 * and backupEffect and restoreEffect accept only BASSBOOST, VIRTUALIZER and LOUDNESSMAXIMIZER.
	 */
	public static final int EQUALIZER 			= 1;
	public static final int BASSBOOST 			= 2;
	public static final int VIRTUALIZER 		= 3;
	public static final int PRESETREVRB 		= 4;
	public static final int TREBLEENHANCE		= 5;
	public static final int LOUDNESSMAXIMIZER	= 6;
	
    /**
     * -1 means no session is bound yet; the first controlEffect call stores its id here, later
     * calls with a different id throw, and restoreEffect uses this id when it has to create an
     * effect again.
     */
    public int mAudioSessionID = -1;
    
    /**
     * Each effect field is null when the effect was never allocated, failed to allocate, is
     * unavailable on this device or has been released; every method checks for null before
     * touching an effect.
     */
    public EffectEqualizer mEQ = null;
    public BassBoost mBassBoost = null;
    public EffectVirtualizer mVirtualizer = null;
    public PresetReverb mPresetReverb = null;
    public EffectTrebleEnhance mTrebleEnhancement = null;
    public LoudnessMaximizer mLoudnessMaximizer = null;
    
    // Backup state of the headset dependent effects
    private boolean mIsBassBoostBackuped = false;
    /**
     * A flag is true while its effect sits in the saved-and-disabled state; backupEffect acts only
     * when its flag is false, restoreEffect only when it is true, and a successful value change in
     * setAudioEffect clears it.
     */
    private boolean mIsVirtualizerBackuped = false;
    private boolean mIsLoudnessMaximizerBackuped = false;    
    
    /**
     * Strengths that restoreEffect reapplies; seeded from the stored settings in loadDefaultValue
     * and overwritten by backupEffect only when the live effect is enabled and holds control,
     * otherwise the earlier value is kept.
     */
    private short mBackupBassBoostValue = 0;
    private short mBackupVirtualizerValue = 0;
    private short mBackupLoudnessMaximizerValue = 0;

    /**
     * mContext and mService are the same object: the constructor casts the context to
     * AudioEffectManageService, so passing any other Context fails at construction.
     */
    private Context mContext = null;
    public String mPackageName;
    private AudioEffectManageService mService;
    
    /**
     * Precondition: the cursor has at least one row, which the constructor checks. Each settings
     * column is parsed only when it is non-null, so a missing column leaves that backup strength
     * at its current value, 0 on a new instance. The loudness maximizer strength is narrowed to
     * short to fit the shared backup type.
     */
    private void loadDefaultValue(Cursor c) {
        String selection = null;
        BassBoost.Settings settings = null;
        EffectVirtualizer.Settings virSettings = null;
        LoudnessMaximizer.Settings lmSettings = null;
        
        // A fresh cursor is positioned before the first row, so this move is needed before any
        // getString call.
        c.moveToFirst();
        
        selection = c.getString(c.getColumnIndex("bassboost_setting"));
        String selection_vir = c.getString(c.getColumnIndex("virtualizer_setting"));
        String selection_lmaximizer = c.getString(c.getColumnIndex("loudnessmaximizer_setting"));
        
        if(selection != null)
            settings = new BassBoost.Settings(selection);
        if(selection_vir != null)
            virSettings = new EffectVirtualizer.Settings(selection_vir);
        if(selection_lmaximizer != null)
            lmSettings = new LoudnessMaximizer.Settings(selection_lmaximizer);
        
        if(settings != null)
            mBackupBassBoostValue = settings.strength;
        
        if(virSettings != null)
            mBackupVirtualizerValue = virSettings.strength;
        
        if(lmSettings != null)
            mBackupLoudnessMaximizerValue = (short) lmSettings.strength;
    }

    /**
     * Returns true only when the stored on/off column for the given effect equals 1. It returns
     * false for a null package, for the movie package excluded below, for a null or empty cursor
     * and for any effect type other than the three headset-dependent ones. The provider is queried
     * on every call, so the answer reflects the stored row at that moment.
     */
    private boolean loadDefaultOnOFFEarphoneEffect(int effect) {
    	boolean isEnable = false;

        // The movie package is excluded here and in the constructor, so for it restoreEffect never
        // re-enables anything.
        if(mPackageName != null && !mPackageName.equals("com.almero.app.movie")) {
            String selection = "package_name = ?";
            ContentResolver resolver = mContext.getContentResolver();
            Cursor cursor = resolver.query(AudioEffectStore.AudioEffectColumns.CONTENT_URI, null, selection,
                    new String[] { mPackageName }, null);
            
            if(cursor == null || (cursor != null && cursor.getCount() <= 0)) {
                isEnable = false;
            } else {
                cursor.moveToFirst();
                // Only the first row for the package is read; any further rows are ignored.
                switch(effect) {
                case BASSBOOST:
                    isEnable = (cursor.getInt(cursor.getColumnIndex("bassboost_onoff")) == 1)?true:false;
                    break;
                case VIRTUALIZER:
                    isEnable = (cursor.getInt(cursor.getColumnIndex("virtualizer_onoff")) == 1)?true:false;
                    break;
                case LOUDNESSMAXIMIZER:
                    isEnable = (cursor.getInt(cursor.getColumnIndex("loudnessmaximizer_onoff")) == 1)?true:false;
                    break;
                }
            }
            
            // Closing is done once here so that both the empty and non-empty branches release the
            // cursor.
            if(cursor != null) {
                cursor.close();
            }
    	}
		
    	MLog.d("loadDefaultOnOFFEarphoneEffect() type("+getEffectString(effect)+") isEffectOn("+isEnable+")", true);
    	
        return isEnable;
    }    

    /**
     * Loads the saved strengths for the package, then sets the starting backup flags from the
     * headset state. With no headset, bass boost and virtualizer start flagged as backed up, so a
     * later restoreEffect reapplies them, and loudness maximizer does not; with a headset, the
     * opposite holds. For a null package or the movie package all flags stay false and all
     * strengths stay 0.
     */
    public AudioEffectInstance(String pkgName, Context context) {
        this.mPackageName = pkgName;
        mContext = context;
        mService = (AudioEffectManageService) mContext;
        
        if(pkgName != null && !pkgName.equals("com.almero.app.movie")) {
            String selection = "package_name = ?";
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(AudioEffectStore.AudioEffectColumns.CONTENT_URI, null, selection,
                    new String[] { mPackageName }, null);
            if(cursor != null && cursor.getCount() > 0){
                loadDefaultValue(cursor);
            }
            if(cursor != null)
                cursor.close();
            
            // Bypass effect setting when earphone is disconnected
            mIsBassBoostBackuped = (isHeadsetConnected(mService) == true)?false:true;
            mIsVirtualizerBackuped = (isHeadsetConnected(mService) == true)?false:true;
            mIsLoudnessMaximizerBackuped = (isHeadsetConnected(mService) == true)?true:false;            
        }
        
        MLog.v("VMusicFX_Ins", "Backup Value >> "+"BASSBOOST "+"  backuped: "+mIsBassBoostBackuped+" value: "+mBackupBassBoostValue);
        MLog.v("VMusicFX_Ins", "Backup Value >> "+"VIRTUALIZER"+" backuped: "+mIsVirtualizerBackuped+" value: "+mBackupVirtualizerValue);
        MLog.v("VMusicFX_Ins", "Backup Value >> "+"LOUDNESSMAX"+" backuped: "+mIsLoudnessMaximizerBackuped+" value: "+mBackupLoudnessMaximizerValue);
    }

	/**
	 * Replaces any existing instance of the type with a new one at Global.EFFECT_SETTING_PRIORITY
	 * on the given session and sets its starting enabled state: equalizer, reverb and treble
	 * always on, bass boost and virtualizer only with a headset, loudness maximizer only without
	 * one. Returns false only when construction throws UnsupportedOperationException. When treble
	 * enhance or loudness maximizer is unavailable per Global, the field becomes null and the
	 * method still returns true.
	 */
	private synchronized boolean allocEffect(int nEffectType, int audioSessionID) {
		boolean bRet = true;
		MLog.i("VMusicFX_Ins", "allocEffect("+getEffectString(nEffectType)+") audioSessionID="+audioSessionID);
		
		try {
			switch (nEffectType) {
			case EQUALIZER:
				// The old engine is released before its field is overwritten; otherwise it would
				// stay allocated with no reference left to release it.
				if (this.mEQ != null)
					this.mEQ.release();
	
				this.mEQ = new EffectEqualizer(Global.EFFECT_SETTING_PRIORITY, audioSessionID);
				this.mEQ.setEnabled(true);
				break;
	
			case BASSBOOST:
				if (this.mBassBoost != null)
					this.mBassBoost.release();
				
				this.mBassBoost = new BassBoost(Global.EFFECT_SETTING_PRIORITY, audioSessionID);
				
  	            // A bass boost created without a headset stays disabled, so the following
  	            // setAudioEffect call skips its strength and only logs a warning.
  	            if(isHeadsetConnected(mService) == true) 
				    this.mBassBoost.setEnabled(true);
				else
	                this.mBassBoost.setEnabled(false);                
				break;
	
			case VIRTUALIZER:
				if (this.mVirtualizer != null)
					this.mVirtualizer.release();
	
				this.mVirtualizer = new EffectVirtualizer(Global.EFFECT_SETTING_PRIORITY, audioSessionID);
   	            if(isHeadsetConnected(mService) == true) 
                    this.mVirtualizer.setEnabled(true);
   	            else
   	                this.mVirtualizer.setEnabled(false);                
				break;
	
			case PRESETREVRB:
				if (this.mPresetReverb != null)
					this.mPresetReverb.release();
	
				this.mPresetReverb = new PresetReverb(Global.EFFECT_SETTING_PRIORITY, audioSessionID);
				this.mPresetReverb.setEnabled(true);
				break;
				
			case TREBLEENHANCE:
		             if (Global.isTEAvailable()) {
		                 if (this.mTrebleEnhancement != null)
		                     this.mTrebleEnhancement.release();
		                 this.mTrebleEnhancement = new EffectTrebleEnhance(Global.EFFECT_SETTING_PRIORITY, audioSessionID);
		                 this.mTrebleEnhancement.setEnabled(true);
		             } else {
		                 // Unavailable treble enhance leaves the field null, so the later null
		                 // checks in setAudioEffect, enableEffect and releaseEffect skip it.
		                 this.mTrebleEnhancement = null;
		             }
				break;
				
			case LOUDNESSMAXIMIZER:
                if (Global.isLMAvailable()) {
                    if (this.mLoudnessMaximizer != null)
                        this.mLoudnessMaximizer.release();
                    this.mLoudnessMaximizer = new LoudnessMaximizer(Global.EFFECT_SETTING_PRIORITY, audioSessionID);
                    if(!isHeadsetConnected(mService)) 
                        this.mLoudnessMaximizer.setEnabled(true);
                    else
                    	this.mLoudnessMaximizer.setEnabled(false);
                } else {
                    this.mLoudnessMaximizer = null;
                }				
				break;
				
			default:
				throw new RuntimeException("AudioEffectInstance : allocEffect : NOT Support Type ");
			}
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
			switch (nEffectType) {
			case EQUALIZER:
				mEQ = null;
				break;

			case BASSBOOST:
				mBassBoost = null;
				break;

			case VIRTUALIZER:
				mVirtualizer = null;
				break;

			case PRESETREVRB:
				mPresetReverb = null;
				break;

			case TREBLEENHANCE:
			    mTrebleEnhancement = null;
			    break;
			    
			case LOUDNESSMAXIMIZER:
			    mLoudnessMaximizer = null;
			    break;
			    
			default:
				throw new RuntimeException("AudioEffectInstance : allocEffect : NOT Support Type ");
			}

			bRet = false;
		}

		return bRet;
	}
    
	/**
	 * Applies nValue to an effect only when its instance exists and is enabled; otherwise nothing
	 * changes. nValue is a preset index or custom marker for the equalizer, a preset for reverb
	 * and a strength for the other effects; vType is used only by the virtualizer. A value applied
	 * to bass boost, virtualizer or loudness maximizer clears that effect's backup flag, which
	 * makes the next restoreEffect a no-op.
	 */
	private synchronized void setAudioEffect(int nEffectType, int nValue, int[] bandlevels, int vType) {
		MLog.i("VMusicFX_Ins","setEffect type("+getEffectString(nEffectType)+") value("+nValue+")");
		
		switch (nEffectType) {
		case EQUALIZER:
			if(this.mEQ != null && this.mEQ.getEnabled())
            {
				EQInfoParcel eqInfo = mService.getEqualizerInfo();
				
				MLog.d("VMusicFX_Ins",eqInfo.mNumberOfPresets+"/"+nValue+" / bandlevels="+bandlevels);
				// Values at or past the preset count mean custom band levels. For example, with 5
				// presets, 4 selects preset 4 and 5 uses bandlevels; a null bandlevels array in
				// the custom case applies nothing.
				if(nValue >= eqInfo.mNumberOfPresets  ) {
					// custom setting
				    if(bandlevels != null)
				    {
				        if( Global.isNXPSolution() ){// NXP solution
    					// The loop runs over bandlevels.length, so the caller's array decides how
    					// many bands are written.
    					for ( int i = 0; i < bandlevels.length; i++) {
    						// The movie snapshot preset is the one custom value whose band levels
    						// are applied unchanged; every other custom value goes through the
    						// reshaping below.
    						if( nValue == MVEffectGlobal.EQUALIZER_MOVIE_SNAPSHOT_NUM) // apply the band levels as given
    						{
    							this.mEQ.setBandLevel((short)(i),	(short) (bandlevels[i]));
    						}
    						else
    						{
    							
    							// Example for a custom value that is not the snapshot: {300, 200,
    							// 100, 50, 0} is applied as {0, 0, 100, 50, 0}. Band 2 also gets a
    							// fixed center frequency and Q factor before its level is set. The
    							// zeros are written into the caller's array, so it holds the
    							// flattened values afterwards.
    							if(i==2)
    							{
    								
    								this.mEQ.setCenterFreq((short) (i), 95000);
    								this.mEQ.setQFactor((short) (i), (short) 60);
    								
    							} 
    							else if(i<2) // lower bands are flattened
    							{
    								bandlevels[i] = 0;
    							}
    							this.mEQ.setBandLevel((short) (i),	(short) (bandlevels[i]));
    						}
    					    MLog.d("VMusicFX_Ins","EQ ("+i+":"+bandlevels[i]+")");
    					}
				        }
				        else{
				            // Without the NXP solution, every band level is applied exactly as
				            // passed, including for the snapshot value.
				            for ( int i = 0; i < bandlevels.length; i++) {
	                            this.mEQ.setBandLevel((short) (i),  (short) (bandlevels[i]));
	                            MLog.d("VMusicFX_Ins","EQ ("+i+":"+bandlevels[i]+")");
				            }
				        }
				    }
				}
				else // preset
				{
					// The index is narrowed to short; valid values here are below
					// mNumberOfPresets.
					this.mEQ.usePreset((short)nValue);
				}
				MLog.d("VMusicFX_Ins"," EQUALIZER "+nValue+" applied",true);
            }
			break;
			
		case BASSBOOST:
			if(this.mBassBoost != null)
			{
			    // A disabled bass boost usually means allocEffect or backupEffect turned it off
			    // for lack of a headset; the value is dropped, not stored for later.
			    if(this.mBassBoost.getEnabled())
			    {
			        this.mBassBoost.setStrength((short)nValue);
            		MLog.d("VMusicFX_Ins"," BASSBOOST "+nValue+" applied",true);
            		mIsBassBoostBackuped = false;// Clear backup flag if set value.
			    }
			    else
			    {
			        MLog.w("VMusicFX_Ins","BassBoost can't Enable!!! Don't Set BassBoost Effect !!");
			    }
			}
			break;
			
		case VIRTUALIZER:
			if(this.mVirtualizer != null)
            {
                if(this.mVirtualizer.getEnabled())
                {
            		this.mVirtualizer.setStrength((short)nValue);
            		// Strength and type are applied together, and only when the virtualizer is
            		// enabled.
            		this.mVirtualizer.setType((short) vType);
            		MLog.d("VMusicFX_Ins"," VIRTUALIZER "+nValue+" type: "+vType+" applied",true);
            		mIsVirtualizerBackuped = false;// Clear backup flag if set value.
                }
                else
                {
                    MLog.w("VMusicFX_Ins","Virtualizer can't Enable!!! Don't Set Virtualizer Effect !!");
                }
            }
			break;
			
		case PRESETREVRB:
			if(this.mPresetReverb != null)
            {
                // Reverb and treble enhance skip disabled instances silently and have no backup
                // flag to clear.
                if(this.mPresetReverb.getEnabled())
                {
                	this.mPresetReverb.setPreset((short)nValue);
                	MLog.d("VMusicFX_Ins"," PRESETREVRB "+nValue+" applied",true);  
                }
            }
			break;
			
		case TREBLEENHANCE:
		       if(this.mTrebleEnhancement != null)
	            {
	                if(this.mTrebleEnhancement.getEnabled())
	                {
	                   this.mTrebleEnhancement.setStrength((short)nValue);
	                   MLog.d("VMusicFX_Ins"," TREBLEENHANCE "+nValue+" applied",true);  
	                }
	            }		        
		        break;
			
		case LOUDNESSMAXIMIZER:
	           if(this.mLoudnessMaximizer != null)
	            {
	                if(this.mLoudnessMaximizer.getEnabled())
	                {
	                    // Loudness maximizer takes the int strength without narrowing, unlike the
	                    // short-based setters above.
	                    this.mLoudnessMaximizer.setStrength(nValue);
	                    MLog.d("VMusicFX_Ins"," LOUDNESSMAXIMIZER "+nValue+" applied",true);  
	                    mIsLoudnessMaximizerBackuped = false;// Clear backup flag if set value.
	                }
	            }
	            break;
		default:
			throw new RuntimeException("AudioEffectInstance : setEffect : NOT Support Type ");
		}
	}
	
	/**
	 * Re-enables an existing instance without creating one, using the same headset rules as
	 * allocEffect. When a rule blocks it, the effect keeps its current state and only a warning is
	 * logged. An unknown type throws from getEffectInstance before the switch is reached.
	 */
	public synchronized void enableEffect(int nEffectType) {
	    if(getEffectInstance(nEffectType)!=null)
	        MLog.d("VMusicFX_Ins", "enableEffect("+getEffectString(nEffectType)+") isHeadset("+isHeadsetConnected(mService)+")", true);
	    else
	        MLog.w("VMusicFX_Ins", "enableEffect("+getEffectString(nEffectType)+") instance is null. can't enable");
	    switch (nEffectType) {
		case EQUALIZER:
			if(this.mEQ != null)
				this.mEQ.setEnabled(true);
			break;
			
		case BASSBOOST:
		    // Bypass effect setting when earphone is disconnected
		    if(this.mBassBoost != null && isHeadsetConnected(mService) == true)
                this.mBassBoost.setEnabled(true);
            else
                MLog.w("VMusicFX_Ins", "enableEffect() Headset is not connected or instance null. Don't set BASSBOOST Effect!: "+this.mBassBoost);                       
			break;
			
		case VIRTUALIZER:
            if(this.mVirtualizer != null && isHeadsetConnected(mService) == true)
            {
                this.mVirtualizer.setEnabled(true);
            }                
            else
                MLog.w("VMusicFX_Ins", "enableEffect() Headset is not connected or instance null. Don't set VIRTUALIZER Effect!: "+this.mVirtualizer);                       
            break;			
			
		case PRESETREVRB:
			if(this.mPresetReverb != null)
				this.mPresetReverb.setEnabled(true);
			break;
			
		case TREBLEENHANCE:
	         if(this.mTrebleEnhancement != null)
                 this.mTrebleEnhancement.setEnabled(true);
	         break; 
	         
		case LOUDNESSMAXIMIZER:
            if(this.mLoudnessMaximizer != null && !isHeadsetConnected(mService)) 
                this.mLoudnessMaximizer.setEnabled(true);
            else
                MLog.w("VMusicFX_Ins", "enableEffect() Headset is connected or instance null. Don't set LOUDNESSMAXIMIZER Effect!: "+this.mLoudnessMaximizer);                       
            break;	         
	         
		default:
			throw new RuntimeException("AudioEffectInstance : releaseEffect : NOT Support Type ");
		}
	}
	
	
	
	/**
	 * Turns an effect off but keeps its instance and session attachment, so enableEffect can
	 * switch it back on. Treble enhance and loudness maximizer are touched only when Global
	 * reports them available.
	 */
	public synchronized void disableEffect(int nEffectType) {
	    if(getEffectInstance(nEffectType)!=null)
	        MLog.d("VMusicFX_Ins", "disableEffect("+getEffectString(nEffectType)+")", true);
	    else
	        MLog.w("VMusicFX_Ins", "disableEffect("+getEffectString(nEffectType)+") instance is null. can't disable");
		switch (nEffectType) {
		case EQUALIZER:
			if(this.mEQ != null)
				this.mEQ.setEnabled(false);
			break;
			
		case BASSBOOST:
			if(this.mBassBoost != null)
				this.mBassBoost.setEnabled(false);
			break;
			
		case VIRTUALIZER:
			if(this.mVirtualizer != null)
				this.mVirtualizer.setEnabled(false);
			break;
			
		case PRESETREVRB:
			if(this.mPresetReverb != null)
				this.mPresetReverb.setEnabled(false);
			break;
			
		case TREBLEENHANCE:
	        if (Global.isTEAvailable() && this.mTrebleEnhancement != null)
                this.mTrebleEnhancement.setEnabled(false);
	        break;
	        
		case LOUDNESSMAXIMIZER:
            if (Global.isLMAvailable() && this.mLoudnessMaximizer != null)
                this.mLoudnessMaximizer.setEnabled(false);
            break;            
	        
		default:
			throw new RuntimeException("AudioEffectInstance : releaseEffect : NOT Support Type ");
		}
	}
	
    /**
     * Saves and switches off one headset-dependent effect, and does nothing when its flag is
     * already set. Example: bass boost enabled with control at 600 stores 600, is disabled and, if
     * Global.isEffectRelease, released and nulled. The flag is set even when the instance was
     * null, so the next restoreEffect still runs.
     */
    public synchronized void backupEffect(int nEffectType)  {
        
    	MLog.i("VMusicFX_Ins","backupEffect("+getEffectString(nEffectType)+")");
        switch (nEffectType) {
        case BASSBOOST:
            if(mIsBassBoostBackuped == true) {
                MLog.w("VMusicFX_Ins", "Already BassBoost backup is done. Don't back up effect !");
                return;
            }
            
            if(this.mBassBoost != null)
            {
                // Without enable and control, the read value might not reflect this client's
                // setting, so the earlier backup value is kept instead.
                if(this.mBassBoost.getEnabled() && this.mBassBoost.hasControl() ) 
                {
                    mBackupBassBoostValue = mBassBoost.getRoundedStrength();
                    MLog.i("VMusicFX_Ins", "backupEffect complted: BassBoost backup value="+mBackupBassBoostValue, true);
                }
                // The effect is disabled whether or not a value was captured.
                this.mBassBoost.setEnabled(false);
                // After release the field is null, so restoreEffect has to build a new instance on
                // mAudioSessionID.
                if(Global.isEffectRelease()) { // release resource
                    MLog.d("VMusicFX_Ins", "backupEffect BassBoost release: "+mBassBoost.hasControl(), true);                    
                    mBassBoost.release();
                    mBassBoost = null;
                }
            }
            else
            {
                MLog.w("VMusicFX_Ins", "backupEffect() BassBoost Instance is null. Don't backup");                       
            }
            
            mIsBassBoostBackuped = true;
            
            break;
            
        case VIRTUALIZER:
            if(mIsVirtualizerBackuped == true) {
                MLog.w("VMusicFX_Ins", "Already Virtualizer backup is done. Don't back up effect !");
                return;
            }
            if(this.mVirtualizer != null)
            {
                if(this.mVirtualizer.getEnabled() && this.mVirtualizer.hasControl()) 
                {
                    mBackupVirtualizerValue = mVirtualizer.getRoundedStrength();
                    MLog.i("VMusicFX_Ins", "backupEffect complted: Virtualizer backup value="+mBackupVirtualizerValue, true);
                }
                
                this.mVirtualizer.setEnabled(false);

                if(Global.isEffectRelease()) { // release resource
                    MLog.d("VMusicFX_Ins", "backupEffect Virtualizer release: "+mVirtualizer.hasControl(), true);
                    mVirtualizer.release();
                    mVirtualizer = null;
                }
            }
            else
            {
                MLog.w("VMusicFX_Ins", "backupEffect() Virtualizer Instance is null. Don't backup");                       
            }

            mIsVirtualizerBackuped = true;
            break;
            
        case LOUDNESSMAXIMIZER:
            if(mIsLoudnessMaximizerBackuped == true) {
                MLog.w("VMusicFX_Ins", "Already LoudnessMaximizer backup is done. Don't back up effect !");
                return;
            }
            if(this.mLoudnessMaximizer != null)
            {
                if(this.mLoudnessMaximizer.getEnabled() && this.mLoudnessMaximizer.hasControl()) 
                {
                    // Loudness maximizer strength is an int and is narrowed to the short backup
                    // field.
                    mBackupLoudnessMaximizerValue = (short) mLoudnessMaximizer.getStrength();
                    MLog.i("VMusicFX_Ins", "backupEffect complted: LoudnessMaximizer backup value="+mBackupLoudnessMaximizerValue, true);
                }
                
                this.mLoudnessMaximizer.setEnabled(false);

                if(Global.isEffectRelease()) { // release resource
                    MLog.d("VMusicFX_Ins", "backupEffect LoudnessMaximizer release: "+mLoudnessMaximizer.hasControl(), true);
                    mLoudnessMaximizer.release();
                    mLoudnessMaximizer = null;
                }
            }
            else
            {
                MLog.w("VMusicFX_Ins", "backupEffect() LoudnessMaximizer Instance is null. Don't backup");                       
            }

            mIsLoudnessMaximizerBackuped = true;
            break;            
        default :
            throw new IllegalArgumentException("Just Support Virtualizer or BassBoost or LoudnessMaximizer !");
        }
    }
    /**
     * Reapplies a saved strength, but only when the flag shows a pending backup and the stored
     * on/off column is 1. A null instance is re-created on the bound session, while an existing
     * one is just enabled. The headset state is not checked here. The flag is cleared in every
     * branch, so a stored off state also ends the pending backup. Because of short-circuit
     * evaluation, the provider is queried at most once per call.
     */
    public synchronized void restoreEffect(int nEffectType) {
    	MLog.i("VMusicFX_Ins","restoreEffect("+getEffectString(nEffectType)+")");
        switch (nEffectType) {
            case BASSBOOST:
                if(mIsBassBoostBackuped == false) {
                    MLog.w("VMusicFX_Ins", "Already BassBoost restore is done. Not restore eEffect !");
                    return;
                }
                if(mBassBoost == null && loadDefaultOnOFFEarphoneEffect(BASSBOOST) == true)
                {
                    MLog.e("VMusicFX_Ins", "restoreEffect BassBoost make Instance");
                    // Rebuilds an effect that backupEffect released, attaching it to the session
                    // bound by controlEffect.
                    mBassBoost = new BassBoost(Global.EFFECT_SETTING_PRIORITY, mAudioSessionID);
                    mBassBoost.setEnabled(true);
                    mBassBoost.setStrength(mBackupBassBoostValue);
                }
                else if(mBassBoost != null && loadDefaultOnOFFEarphoneEffect(BASSBOOST) == true)
                {
                    MLog.e("VMusicFX_Ins", "restoreEffect BassBoost Instance is exist. only setEnable");
                    mBassBoost.setEnabled(true);
                    mBassBoost.setStrength(mBackupBassBoostValue);
                }
                else
                {
                    MLog.w("VMusicFX_Ins", "restoreEffect() BassBoost Instance is null. Don't restore");
                }
                mIsBassBoostBackuped = false;
                break;
            case VIRTUALIZER:
                if(mIsVirtualizerBackuped == false) {
                    MLog.w("VMusicFX_Ins", "Already Virtualizer restore is done. Not restore eEffect !");
                    return;
                }
                if(mVirtualizer == null && loadDefaultOnOFFEarphoneEffect(VIRTUALIZER) == true)
                {
                    MLog.e("VMusicFX_Ins", "restoreEffect Virtualizer make Instance");
                    mVirtualizer = new EffectVirtualizer(Global.EFFECT_SETTING_PRIORITY, mAudioSessionID);
                    mVirtualizer.setEnabled(true);
                    mVirtualizer.setStrength(mBackupVirtualizerValue);
                    // The type is always set to 3 here, not to the vType last passed to
                    // setAudioEffect.
                    mVirtualizer.setType((short) 3);
                }
                else if(mVirtualizer != null && loadDefaultOnOFFEarphoneEffect(VIRTUALIZER) == true)
                {
                    MLog.e("VMusicFX_Ins", "restoreEffect Virtualizer Instance is exist. only setEnable");
                    mVirtualizer.setEnabled(true);
                    mVirtualizer.setStrength(mBackupVirtualizerValue);
                    mVirtualizer.setType((short) 3);
                }
                else 
                {
                    MLog.w("VMusicFX_Ins", "restoreEffect() Virtualizer Instance is null. Don't restore");
                }
            
                mIsVirtualizerBackuped = false;
                break;
                
            case LOUDNESSMAXIMIZER:
                if(mIsLoudnessMaximizerBackuped == false) {
                    MLog.w("VMusicFX_Ins", "Already LoudnessMaximizer restore is done. Not restore eEffect !");
                    return;
                }
                if(mLoudnessMaximizer == null && loadDefaultOnOFFEarphoneEffect(LOUDNESSMAXIMIZER) == true)
                {
                    MLog.e("VMusicFX_Ins", "restoreEffect LoudnessMaximizer make Instance");
                    mLoudnessMaximizer = new LoudnessMaximizer(Global.EFFECT_SETTING_PRIORITY, mAudioSessionID);
                    mLoudnessMaximizer.setEnabled(true);
                    // The short backup value widens back to int for this setter.
                    mLoudnessMaximizer.setStrength(mBackupLoudnessMaximizerValue);                    
                }
                else if(mLoudnessMaximizer != null && loadDefaultOnOFFEarphoneEffect(LOUDNESSMAXIMIZER) == true)
                {
                    MLog.e("VMusicFX_Ins", "restoreEffect LoudnessMaximizer Instance is exist. only setEnable");
                    mLoudnessMaximizer.setEnabled(true);
                    mLoudnessMaximizer.setStrength(mBackupLoudnessMaximizerValue);
                }
                else 
                {
                    MLog.w("VMusicFX_Ins", "restoreEffect() LoudnessMaximizer Instance is null. Don't restore");
                }
                mIsLoudnessMaximizerBackuped = false;
                break;            
            default :
                throw new IllegalArgumentException("Just Support Virtualizer or BassBoost or LoudnessMaximizer !");
        }
    }
	
	/**
	 * Disables, releases and nulls the instance, so the next controlEffect call with bOn allocates
	 * it again. It does nothing when the field is already null. Loudness maximizer and treble
	 * enhance are released only when Global reports them available.
	 */
	public synchronized void releaseEffect(int nEffectType)
	{
		if(getEffectInstance(nEffectType)!=null)
		    MLog.d("VMusicFX_Ins", "releaseEffect("+getEffectString(nEffectType)+")",true);
		else
		    MLog.w("VMusicFX_Ins", "releaseEffect("+getEffectString(nEffectType)+") instance is null. can't release");
		
		switch (nEffectType) {
		case EQUALIZER:
			if(this.mEQ != null)
			{
	            this.mEQ.setEnabled(false);
	            this.mEQ.release();
				this.mEQ = null;
				MLog.i("VMusicFX_Ins","EQUALIZER released",true);
			}
			break;
			
		case BASSBOOST:
		    if(this.mBassBoost != null)
            {
                this.mBassBoost.setEnabled(false);
                this.mBassBoost.release();
                this.mBassBoost = null;
                MLog.i("VMusicFX_Ins","BASSBOOST released",true);
            }
			break;
			
		case VIRTUALIZER:
			if(this.mVirtualizer != null)
            {
                this.mVirtualizer.setEnabled(false);
                this.mVirtualizer.release();
				this.mVirtualizer = null;
				MLog.i("VMusicFX_Ins","VIRTUALIZER released",true);
            }
			break;
			
		case LOUDNESSMAXIMIZER:
            if(Global.isLMAvailable() && this.mLoudnessMaximizer != null)
            {
                this.mLoudnessMaximizer.setEnabled(false);
                this.mLoudnessMaximizer.release();
                this.mLoudnessMaximizer = null;
                MLog.i("VMusicFX_Ins","LOUDNESSMAXIMIZER released",true);
            }
			break;			
			
		case PRESETREVRB:
            if(this.mPresetReverb != null)
            {
                this.mPresetReverb.setEnabled(false);
                this.mPresetReverb.release();
				this.mPresetReverb = null;
				MLog.i("VMusicFX_Ins","PRESETREVRB released",true);
            }
			break;
			
		case TREBLEENHANCE:
		    if(Global.isTEAvailable() && this.mTrebleEnhancement != null)
            {
                this.mTrebleEnhancement.setEnabled(false);
                this.mTrebleEnhancement.release();
				this.mTrebleEnhancement = null;
				MLog.i("VMusicFX_Ins","TREBLEENHANCE released",true);
            }
		    break;	
		    
		default:
			throw new RuntimeException("AudioEffectInstance : releaseEffect : NOT Support Type ");
		}		
	}
    /**
     * Returns the underlying AudioEffect or null. Equalizer, virtualizer and treble enhance are
     * wrapper types, so their engine comes from getInstance; the others are returned directly.
     * controlEffect treats null as the effect not existing.
     */
    private synchronized AudioEffect getEffectInstance(int nEffectType) {
        AudioEffect instance = null;
        switch (nEffectType) {
        case EQUALIZER:
            if(this.mEQ != null)
                instance = this.mEQ.getInstance();
            break;
            
        case BASSBOOST:
        	instance = this.mBassBoost;
            break;
            
        case VIRTUALIZER:
            if(this.mVirtualizer != null)
                instance = this.mVirtualizer.getInstance();
            break;
            
        case PRESETREVRB:
        	instance = this.mPresetReverb;
            break;
        case TREBLEENHANCE:
            if(this.mTrebleEnhancement != null)
                instance = this.mTrebleEnhancement.getInstance();
            break;
        case LOUDNESSMAXIMIZER:
        	instance = this.mLoudnessMaximizer;
            break;
        default:
            throw new RuntimeException("AudioEffectInstance : getEffectInstance : NOT Support Type ");
        }
        return instance;
    }    
	/**
	 * Returns false for a null instance. hasControl is false when another client with higher
	 * priority holds the engine, which makes controlEffect release and re-create the effect.
	 */
	private synchronized boolean IsHasControl(int nEffectType)
	{		
		boolean nRet = false;

		switch (nEffectType) {
		case EQUALIZER:
			if(this.mEQ != null)
				nRet = this.mEQ.hasControl();
			break;
			
		case BASSBOOST:
			if(this.mBassBoost != null)
				nRet = this.mBassBoost.hasControl();
			break;
			
		case VIRTUALIZER:
			if(this.mVirtualizer != null)
				nRet = this.mVirtualizer.hasControl();
			break;
		case PRESETREVRB:
			if(this.mPresetReverb != null)
				nRet = this.mPresetReverb.hasControl();
			break;
		case TREBLEENHANCE:
			if(this.mTrebleEnhancement != null)
				nRet = this.mTrebleEnhancement.hasControl();
			break;
		case LOUDNESSMAXIMIZER:
			if(this.mLoudnessMaximizer != null)
				nRet = this.mLoudnessMaximizer.hasControl();
			break;
		default:
			throw new RuntimeException("AudioEffectInstance : IsHasControl : NOT Support Type ");
		}

		return nRet;
	}
	/**
	 * Gives the name used in log lines. Because it throws for unknown types, the log call at the
	 * start of most methods rejects a bad type before any effect is touched.
	 */
	private String getEffectString(int nEffectType)
	{
		String strRet = null;
		switch(nEffectType)
		{
		case EQUALIZER:
			strRet = "EQUALIZER";
			break;
		case BASSBOOST:
			strRet = "BASSBOOST";
			break;
		case VIRTUALIZER:
			strRet = "VIRTUALIZER";
			break;
		case PRESETREVRB:
			strRet = "PRESETREVRB";
			break;
		case TREBLEENHANCE:
			strRet = "TREBLEENHANCE";
			break;
		case LOUDNESSMAXIMIZER:
			strRet = "LOUDNESSMAXIMIZER";
			break;
		default:
			throw new RuntimeException("AudioEffectInstance : getEffectString : NOT Support Type ");
		}
		return strRet;
	}
    /**
     * With bOn, a missing effect is allocated and configured, an existing one with control is
     * enabled and reconfigured, and one without control is released and rebuilt. Without bOn, the
     * effect is released or only disabled according to Global.isEffectRelease. Returns
     * allocEffect's result, or true when no allocation happened.
     */
    public synchronized boolean controlEffect(int nAudioSessionID, int nEffectType,
            int nValue, int[] bandLevels, boolean bOn, int vType) {
		boolean nRet = true;
	
		MLog.i("VMusicFX_Ins", "controlEffect audioSessionID = "+nAudioSessionID+" type="+getEffectString(nEffectType)+" value="+nValue+" onoff="+bOn,true);
		
		// Example: a first call with session 42 binds 42; a later call with 43 throws, so one
		// instance never mixes sessions.
		if(this.mAudioSessionID == -1)
			this.mAudioSessionID = nAudioSessionID;
		else
		{
			if(this.mAudioSessionID != nAudioSessionID)
				throw new RuntimeException("AudioEffectInstance : this.audioSessionID ("+this.mAudioSessionID+") != audioSessionID ("+nAudioSessionID+")");
		}
		
		if(bOn)
		{
			if(getEffectInstance(nEffectType) == null)
			{
				// create instance
				MLog.d("VMusicFX_Ins", "Initiate("+getEffectString(nEffectType)+") value("+nValue+")");
				nRet = allocEffect(nEffectType, nAudioSessionID);
				// setAudioEffect runs even when allocation failed; its null check makes it skip
				// the missing effect.
				setAudioEffect(nEffectType, nValue, bandLevels, vType);
			}
			else
			{
				// exist instance
				if(IsHasControl(nEffectType) )
				{
					MLog.d("VMusicFX_Ins", getEffectString(nEffectType)+" value("+nValue+")");
					// Enabling comes before setting because setAudioEffect ignores disabled
					// instances; with the headset rule unmet the value is still dropped.
					enableEffect(nEffectType);
					setAudioEffect(nEffectType, nValue, bandLevels, vType);				
				}
				else
				{
					MLog.d("VMusicFX_Ins", getEffectString(nEffectType)+" has NO Control ReInitiate value("+nValue+")");
					// Release must come before allocEffect so the instance that lost control is
					// freed before it is replaced.
					releaseEffect(nEffectType);
					nRet = allocEffect(nEffectType, nAudioSessionID);
					setAudioEffect(nEffectType, nValue, bandLevels, vType);
				}
			}
		}
		else
		{
		    if(Global.isEffectRelease())
		        releaseEffect(nEffectType);
		    else
		        disableEffect(nEffectType);
		}
		return nRet;
	}
	
	
	/**
	 * Delegates to the service passed in; the class always passes its own mService.
	 */
	public boolean isHeadsetConnected(AudioEffectManageService service) {
	    return service.isHeadsetConnected();
	}
}

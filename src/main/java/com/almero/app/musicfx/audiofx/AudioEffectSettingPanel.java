/*
 * Shows and edits the audio effects of one audio session for the app that launched it: equalizer
 * preset, bass boost, virtualizer and preset reverb. Current state comes from the bound
 * AudioEffectManageService, and every change the user makes goes back to it. onCreate checks that
 * there is a calling package, sets up the sliders, and starts and binds the service.
 * onServiceConnected then reads the stored settings and the equalizer info, fills the controls and
 * builds the equalizer list. After that, the switch, slider and spinner listeners push changes,
 * and onRestart reads the state again. mService stays null until the binding completes and again
 * after a disconnect, so each listener checks it first; the session id and package name go with
 * every service call.
 */
package com.almero.app.musicfx.audiofx;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.musicfx.R;
import com.almero.app.musicfx.common.Global;
import com.almero.app.musicfx.utils.MLog;
import com.almero.app.musicfx.utils.Utils;
import com.almero.app.musicfx.view.EventSpinner;

import java.util.ArrayList;

/**
 * Handles both effect switches itself through onCheckedChanged, and tells them apart by comparing
 * the button with the stored switch fields.
 */
public class AudioEffectSettingPanel extends Activity 
								  implements  CompoundButton.OnCheckedChangeListener {

	/**
	 * A broadcast with this action and a boolean extra "state" sets whether the virtualizer
	 * controls are enabled; the receiver is registered in onCreate.
	 */
	public final static String ACTION_PANEL_UI_REFRESH = "com.almero.app.musicfx.audiofx.AudioEffectSettingPanel.action.refresh";

	//MusicEffect Setting TAG
	public static int EQ_SETTING_EQUALIZER 		 = (1 << 0);
	public static int EQ_SETTING_BASSBOOST 		 = (1 << 1);
	public static int EQ_SETTING_VIRTUALIZER 	 = (1 << 2);
	public static int EQ_SETTING_PRESET_REVERB 	 = (1 << 3);
	/**
	 * Zero, so unlike the single-bit EQ_SETTING flags above, it sets no bit when OR-ed into a
	 * mask.
	 */
	public static int EQ_SETTING_EFFECT_PRIORITY = 0;

	/**
	 * Static and -1 at first, which matches no spinner position. onServiceConnected sets it to the
	 * preset count plus one, the index of the user preset item that follows the unset item and the
	 * built-in presets.
	 */
	public static int EQUALIZER_PRESET_USER = -1;

	/**
	 * Looked up again in setEqualizerUI and displayEQPanelUI, so it always refers to the view in
	 * the current layout.
	 */
	EventSpinner            mEQSpinner			= null;
    Switch                  mBassBoostOnOffButton = null;
    SeekBar                 mBassBoostSlide 	= null;
	Switch                  mVirtualizerOnOffButton = null;
	SeekBar                 mVirtualizerSlide 	    = null;
	Spinner                 mReverbDropdown	 	= null;
	/**
	 * Replaced on each connection and refresh, and becomes a fresh SettingParcel when the service
	 * has none. The equalizer spinner listener overwrites its mEQPreset with the selected
	 * position.
	 */
	SettingParcel           mAudioEffectSettingParcel	= null;
	/**
	 * Null before the connection and whenever the service returns null. setEqualizerUI and
	 * displayEqSelectSpinner dereference it, so they run only after a null check on it.
	 */
	EQInfoParcel            mAudioEffectEQInfoParcel	= null;
    Equalizer.Settings      mUserPresetSetting          = null;
	/**
	 * Taken from the launching intent, with 0 when the extra is absent.
	 */
	int                     mAudioSessionID	 				= 0;
	/**
	 * Empty when there is no calling package; onCreate then finishes without binding.
	 */
	String                  mPackageName	 				= "";
	IAudioEffectManageService 		mService        = null;
	/**
	 * The strengths last set by a user move, in the slider range 0..1000; the drag-end handlers
	 * send these.
	 */
	int						mBassBoostProgress		= 0;
	int						mVirtualizerProgress	= 0;
	/**
	 * True while no finger is dragging the slider. onProgressChanged sends changes only while it
	 * is true, so a drag sends one value when it ends instead of one per step.
	 */
	boolean					mVirtualizerByOTG		= true;
	boolean					mBassBoostByOTG			= true;

	/**
	 * For example, a drag from 500 to 700: onStartTrackingTouch clears the flag, each step stores
	 * the progress without sending it, and onStopTrackingTouch sends 700 if the switch is on.
	 */
	SeekBar.OnSeekBarChangeListener mVirtualizerSliderListener = new SeekBar.OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar seekBar) {
			if (seekBar != null) {
        		MLog.i("VirtualizerProgress onStopTrackingTouch="+mVirtualizerProgress);
        		try {
    				if( mVirtualizerOnOffButton != null
                            && mVirtualizerOnOffButton.isChecked() == true
                            && mService != null ) {
    					// The last argument 3 is passed unchanged in every virtualizer call in
    					// this class.
    					mService.setVirtualizer(
								   mPackageName,
								   mAudioSessionID,
								   mVirtualizerProgress,
	    						   true, 3);
    				}
    				// This is set after the remote call inside the try, so a RemoteException
    				// leaves the flag false until a later drag ends.
    				mVirtualizerByOTG = true;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
        }
        public void onStartTrackingTouch(SeekBar seekBar) {
        	if (seekBar != null) {
        		mVirtualizerByOTG = false;
        		MLog.i("onStartTrackingTouch = ");
        	}
        }
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        	if (seekBar != null) {
        		MLog.i("onProgressChanged = "+progress);
        		// Only user moves update the stored value. A programmatic setProgress (fromUser
        		// false) sends the new progress as well.
        		if(fromUser){
        			mVirtualizerProgress = progress;
        		}
        		// Outside a drag, each change goes to the service at once, for example a
        		// setProgress from setVirtualizerUI or a key press on the slider.
        		if(mVirtualizerByOTG){
        			try {
        				if( mVirtualizerOnOffButton != null
                                && mVirtualizerOnOffButton.isChecked() == true
                                && mService != null ) {
        					mService.setVirtualizer(
								   mPackageName,
								   mAudioSessionID,
								   progress,
	    						   true, 3);
        				}
    				} catch (RemoteException e) {
    					e.printStackTrace();
    				}
        		}
        	}
        }
	};
	/**
	 * Works like the virtualizer listener: updates are held back during a touch drag and the final
	 * strength is sent on release.
	 */
	SeekBar.OnSeekBarChangeListener mBassBoostSliderListener = new SeekBar.OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar seekBar) {
			if (seekBar != null) {
        		MLog.i("BassBoostProgress onStopTrackingTouch="+mBassBoostProgress);
        		try {
    				if( mBassBoostOnOffButton != null
                            && mBassBoostOnOffButton.isChecked() == true
                            && mService != null ) {
    					mService.setBassBoost(mPackageName,
								   		   mAudioSessionID,
								   		   mBassBoostProgress,
                                           true);
    				}
    				// Set after the remote call inside the try, so a RemoteException keeps later
    				// non-drag changes from being sent until the next drag ends.
    				mBassBoostByOTG = true;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
        }
        public void onStartTrackingTouch(SeekBar seekBar) {
        	if (seekBar != null) {
        		mBassBoostByOTG = false;
        		MLog.i("onStartTrackingTouch = ");
        	}
        }
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        	if (seekBar != null) {
        		MLog.i("onProgressChanged = "+progress);
        		if(fromUser){
        			// Only user moves update the stored value; a programmatic setProgress sends
        			// the new progress as well.
        			mBassBoostProgress = progress;
        		}
        		// Not dragging, so this change is sent now; nothing is sent while the switch is
        		// off.
        		if(mBassBoostByOTG){
        			try {
        				if( mBassBoostOnOffButton != null
                                && mBassBoostOnOffButton.isChecked() == true
                                && mService != null ) {
        					mService.setBassBoost(mPackageName,
								   		   mAudioSessionID,
								   		   progress,
                                           true);
        				}
    				} catch (RemoteException e) {
    					e.printStackTrace();
    				}
        		}
        	}
        }
	};

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		// Runs on the main thread once the binding completes, and fills every control from the
		// service state.
		public void onServiceConnected(ComponentName name, IBinder service) {
			MLog.i("onServiceConnected mPackageName = "+mPackageName+" mAudioSessionID = "+mAudioSessionID);
            mService = IAudioEffectManageService.Stub.asInterface(service);
			try {
				if (mService != null) {
					// If this call throws, the equalizer info fetch below is skipped, and the info
					// field keeps its earlier value.
					mAudioEffectSettingParcel = mService.getEffectSettingParcel(mPackageName);
				}
				if (mService != null) {
					mAudioEffectEQInfoParcel = mService.getEqualizerInfo();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// A null info parcel leaves the preset list unknown. The panel then skips the
			// per-effect UI setup and the preset list, and only shows a toast.
			if(mAudioEffectEQInfoParcel == null){
				Toast.makeText(AudioEffectSettingPanel.this, 
						"CPU Load limit exceeded for Fx Equalizer", 
						Toast.LENGTH_SHORT).show();
				return;
			}else{
	            // With 5 presets this gives 6. The equalizer list then has position 0 for unset,
	            // positions 1..5 for the presets and 6 for the user preset.
	            EQUALIZER_PRESET_USER = mAudioEffectEQInfoParcel.mNumberOfPresets + 1;
	            
				if (mAudioEffectSettingParcel != null) {
					// setEqualizerUI reads mAudioEffectEQInfoParcel, which the check above has
					// made non-null.
					setEqualizerUI(mAudioSessionID,mAudioEffectSettingParcel.isEqualizer,mAudioEffectSettingParcel.mEQPreset);
					setBassBoostUI(mAudioEffectSettingParcel.isBassBoost,
							mAudioEffectSettingParcel.mBassBoostStrength);
					setVirtualizerUI(mAudioEffectSettingParcel.isVirtualizer,
							mAudioEffectSettingParcel.mVirtualizerStrength);
	                MLog.d("setPresetReverbUI mAudioEffectSettingParcel.mPresetReverbPreset: " + mAudioEffectSettingParcel.mPresetReverbPreset);
					setPresetReverbUI(mAudioEffectSettingParcel.isPresetReverb,
							mAudioEffectSettingParcel.mPresetReverbPreset);
            	} else {
    				// No stored settings: everything off. Sliders sit at the default strengths, the
    				// middle of the 0..1000 range set in onCreate. The preset list reads the defaults
    				// from here.
    				mAudioEffectSettingParcel = new SettingParcel();
    				// All effects are off; the equalizer preset 0 is only recorded as the spinner
    				// tag.
    				setEqualizerUI(mAudioSessionID,false,0);
    				setBassBoostUI(false,AudioEffectManageService.BASSBOOST_DEFAULT_VALUE);
    				setVirtualizerUI(false,AudioEffectManageService.VIRTUALIZER_DEFAULT_VALUE);
    				setPresetReverbUI(false,0);
    			}
			}
			
            try {
                // The settings parcel is non-null on both branches above, so this builds the
                // equalizer list from either the stored or the default values.
                displayEQPanelUI(mAudioEffectSettingParcel.isEqualizer, mAudioEffectSettingParcel.mEQPreset);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
		}

		public void onServiceDisconnected(ComponentName name) {
			MLog.i("mServiceConnection  onServiceDisconnected");
			// The controls remain visible, but every listener now skips its service call until a
			// new connection arrives.
			mService = null;
		}
	};
    /**
     * Opens the equalizer editor for this session and calling package, with the clicked view's tag
     * as the starting preset.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MLog.i("### mOnClickListener ### ");

            Intent i = new Intent();
            if (i != null) {
                // The tag is read as an Integer, the type setEqualizerUI stores.
                Integer defaultValue = (Integer) v.getTag();
                i.setClass(AudioEffectSettingPanel.this, AudioEffectEQPanel.class);
                i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mAudioSessionID);
                i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, mPackageName);
                i.putExtra("mDefaultEqPreset", defaultValue);

                startActivity(i);
            }
        }
    };
    /**
     * Closes the panel when the app broadcasts the finish-all action.
     */
    private BroadcastReceiver mListFinishListener = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context,
                              android.content.Intent intent) {
            String action = intent.getAction();
            if( action != null ){
                if(action.equals("com.almero.app.music.action.FINISH_LIST_ALL")) {
                    MLog.e("ACTION_FINISH_LIST");
                    finish();
                };
            }
        }
    };
    /**
     * Closes the panel when media is ejected.
     */
    private BroadcastReceiver mUnMountListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action  = intent.getAction();
            MLog.i("mSDCardRemoveListener:"+action);
            if(action != null ) {
                if(action.equals(Intent.ACTION_MEDIA_EJECT)) {
                    finish();
                }
            }
        }
    };
    /**
     * The extra decides whether the virtualizer switch is usable. The slider also needs the switch
     * to be checked, so its current state is passed along.
     */
    private BroadcastReceiver mUIPanelRefreshListener =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)   {
            if (intent != null && intent.getAction() != null) {
                MLog.i("mUIPanelRefreshListener:"+intent.getAction());
                if(intent.getAction().equals(ACTION_PANEL_UI_REFRESH)) {
                	setVitualizerUIEnabler(intent.getBooleanExtra("state", false), 
                			mVirtualizerOnOffButton!=null?mVirtualizerOnOffButton.isChecked():false);
                }
            }
        }
    };
	/**
	 * The order matters: theme before super.onCreate, caller check before any layout, and service
	 * binding last, because the controls are filled only later in onServiceConnected.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void onCreate(Bundle savedInstanceState) {
	    // setTheme has to come before super.onCreate and setContentView for the views to use it.
	    if(Global.isDeviceDefaultTheme()){
	        setTheme(android.R.style.Theme_DeviceDefault_Light);
    	}
		super.onCreate(savedInstanceState);
		MLog.i("onCreate");
		MLog.d("SkyMusicFX start AudioEffectSettingPanel Activity: onCreate");
		final ActionBar actionbar = this.getActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setTitle(this.getString(R.string.TitleEffectSetting));
		mAudioSessionID	= getIntent().getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0);
		// getCallingPackage returns null unless the activity was started with
		// startActivityForResult, which is what the toast below asks callers to do.
		mPackageName	= getCallingPackage();
        // These receivers are registered before the caller check, so onDestroy unregisters them
        // whatever the outcome.
        Utils.registerListFinishReceiver(this,mListFinishListener);
        Utils.registerUnMountReceiver(this, mUnMountListener);

		if( TextUtils.isEmpty(mPackageName) ){
			Toast.makeText(AudioEffectSettingPanel.this,
					"The calling application must use the startActivityForResult(Intent, int) "
					+"method to launch the control panel so that its package name is "
					+"indicated and used by the control panel application to keep track of"
					+ " changes for this particular application.", 
					Toast.LENGTH_SHORT).show();
			finish();
		}else{
			setContentView(R.layout.music_effect_setting);
			mBassBoostSlide = (SeekBar)findViewById(R.id.eqsetting_bassboost_slide);
			if( mBassBoostSlide != null ) {
					// Both sliders use 0..1000, the range in which stored and default strengths
					// are read.
					mBassBoostSlide.setMax(1000);
					mBassBoostSlide.setOnSeekBarChangeListener(mBassBoostSliderListener);
			}
			mVirtualizerSlide = (SeekBar)findViewById(R.id.eqsetting_virtualizer_slide);
			if( mVirtualizerSlide != null ) {
					mVirtualizerSlide.setMax(1000);
					mVirtualizerSlide.setOnSeekBarChangeListener(mVirtualizerSliderListener);
			}

			// Makes the hardware volume keys adjust the music stream while this panel is in front.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

            Intent intent = new Intent();
            intent.setClass(this, AudioEffectManageService.class);
            // Starting the service as well as binding to it keeps it alive after this panel
            // unbinds.
            startService(intent);
            
			registerReceiver(mUIPanelRefreshListener, new IntentFilter(ACTION_PANEL_UI_REFRESH));
			
			// Binding is asynchronous, so mService is still null when onCreate returns.
			bindService(new Intent(this,AudioEffectManageService.class),
					mServiceConnection,Context.BIND_AUTO_CREATE);
        }
    }
    @Override
    protected void onStart() {
    	MLog.i("onStart");
    	super.onStart();
    }
    @Override
    protected void onRestart() {
    	MLog.i("onRestart");
    	// Reads the state again, because other screens may have changed it while this one was
    	// stopped. mIsChecked is still false from onStop while this runs.
    	refreshPanelUI();
    	mIsChecked = true;
    	super.onRestart();
    }
    @Override
    protected void onStop() {
    	MLog.i("onStop");
    	// While this is false, choosing the user preset only sets it back to true instead of
    	// opening the editor.
    	mIsChecked = false;
    	super.onStop();
    }
    @Override
    protected void onDestroy()	{
    	MLog.i("onDestroy");
        Utils.unregisterUnMountReceiver(this, mUnMountListener);
        Utils.unregisterListFinishReceiver(this,mListFinishListener);
    	// Unbinding does not stop the service, because it was also started with startService.
    	// Without a calling package onCreate neither bound nor registered them.
    	if (!TextUtils.isEmpty(mPackageName)) {
    		unbindService(mServiceConnection);
    		unregisterReceiver(mUIPanelRefreshListener);
    	}
        mService = null;
    	super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        MLog.i("onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		    // The action bar up button just closes the panel.
		    case android.R.id.home: {
		        finish();
		        break;
		    }
		    default: {
		        result = super.onOptionsItemSelected(item);
		        break;
		    }
		}
		return result;
	}

	/**
	 * Repeats the control setup of onServiceConnected but does not rebuild the equalizer list, so
	 * the existing adapter and listener stay in place. It does nothing while the service is not
	 * connected.
	 */
	private void refreshPanelUI(){
		if (mService != null) {
			try {
				mAudioEffectSettingParcel = mService.getEffectSettingParcel(mPackageName);
				mAudioEffectEQInfoParcel = mService.getEqualizerInfo();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Without equalizer info the controls were never set up, as on service connection.
			if (mAudioEffectEQInfoParcel == null) {
				return;
			}
			if (mAudioEffectSettingParcel != null) {
				setEqualizerUI(mAudioSessionID, mAudioEffectSettingParcel.isEqualizer,
						mAudioEffectSettingParcel.mEQPreset);
				setBassBoostUI(mAudioEffectSettingParcel.isBassBoost,
						mAudioEffectSettingParcel.mBassBoostStrength);
				setVirtualizerUI(mAudioEffectSettingParcel.isVirtualizer,
						mAudioEffectSettingParcel.mVirtualizerStrength);
				setPresetReverbUI(mAudioEffectSettingParcel.isPresetReverb,
						mAudioEffectSettingParcel.mPresetReverbPreset);
			} else {
				mAudioEffectSettingParcel = new SettingParcel();
				setEqualizerUI(mAudioSessionID,false,0);
				setBassBoostUI(false,AudioEffectManageService.BASSBOOST_DEFAULT_VALUE);
				setVirtualizerUI(false,AudioEffectManageService.VIRTUALIZER_DEFAULT_VALUE);
				setPresetReverbUI(false,0);
			}
        }
    }
	/**
	 * The switch follows enable alone, and the slider needs both enable and onoff. For example,
	 * with enable true and onoff false the switch can be turned on but the slider stays disabled;
	 * with enable false both are disabled.
	 */
	private void setVitualizerUIEnabler(boolean enable,boolean onoff ){
		if( mVirtualizerOnOffButton != null ) {
            mVirtualizerOnOffButton.setEnabled(enable);
            mVirtualizerOnOffButton.setFocusable(enable);
		}
		if(mVirtualizerSlide!=null ) {
			mVirtualizerSlide.setEnabled(enable&&onoff);
		}
	}
	/**
	 * Only moves the selection and sets the tag; the list itself comes from
	 * displayEqSelectSpinner. For example, with 5 preset names and a stored preset of 2,
	 * defaultValue becomes 3, which is within 1..6, so position 3 is selected. A stored value of
	 * -1 becomes 0 and falls back to the preset count plus one.
	 */
	private void setEqualizerUI(int audioSessionID, boolean onoff, int defaultValue) {
		MLog.i("setEqualizerUI onoff = "+onoff+" defaultValue="+defaultValue);
		mEQSpinner = (EventSpinner)findViewById(R.id.eqsetting_equalizer_button);
        if(mEQSpinner != null) {
            String[] presetText = new String[mAudioEffectEQInfoParcel.mPresetText.length + 1];
            presetText[0] = getString(R.string.TitleUnSet);
            for (int i = 0; i < mAudioEffectEQInfoParcel.mPresetText.length; i++) {
                presetText[i+1] = mAudioEffectEQInfoParcel.mPresetText[i];
            }
            if(onoff) {
                defaultValue += 1;
                if (defaultValue < 1 ||
                    defaultValue >= presetText.length + 1) {
                    mEQSpinner.setSelection(mAudioEffectEQInfoParcel.mNumberOfPresets + 1);
                } else {
                    mEQSpinner.setSelection(defaultValue);
                }
            } else {
                mEQSpinner.setSelection(0);
            }
						
            // Stores the adjusted index when the effect is on and the raw value when it is off.
            // displayEqSelectSpinner later replaces this tag with the item list.
            mEQSpinner.setTag(defaultValue);
        }
	}
    /**
     * The progress is set before the switch state, so its onProgressChanged sends the strength
     * only if the switch was already checked. The listener is attached before setChecked, so a
     * change of state runs onCheckedChanged and sends that state to the service.
     */
    private void setBassBoostUI(boolean onoff, int defaultValue) {
        MLog.i("setBassBoostUI onoff = " + onoff + " defaultValue=" + defaultValue);
		mBassBoostOnOffButton	= (Switch)findViewById(R.id.eqsetting_bassboost_button);
		mBassBoostSlide 		= (SeekBar)findViewById(R.id.eqsetting_bassboost_slide);
		if(mBassBoostSlide!=null){
			mBassBoostSlide.setProgress(defaultValue);
			mBassBoostSlide.setEnabled(onoff);
		}
		if(mBassBoostOnOffButton != null) {
            mBassBoostOnOffButton.setOnCheckedChangeListener(this);
            mBassBoostOnOffButton.setChecked(onoff);
		}
	}
	/**
	 * Like setBassBoostUI, but it also makes the switch usable only while it is on. Once
	 * connected, it hands the final enabled state to setVitualizerUIEnabler based on whether a
	 * headset is connected.
	 */
	private void setVirtualizerUI(boolean onoff, int defaultValue){
		MLog.i("setVirtualizerUI onoff = "+onoff+" defaultValue="+defaultValue);
		mVirtualizerOnOffButton	= (Switch)findViewById(R.id.eqsetting_virtualizer_button);
		mVirtualizerSlide 		= (SeekBar)findViewById(R.id.eqsetting_virtualizer_slide);
		if( mVirtualizerSlide != null ) {
				mVirtualizerSlide.setProgress(defaultValue);
				mVirtualizerSlide.setEnabled(onoff);
		}
		if( mVirtualizerOnOffButton != null ) {
				mVirtualizerOnOffButton.setOnCheckedChangeListener(this);
				mVirtualizerOnOffButton.setChecked(onoff);
				mVirtualizerOnOffButton.setEnabled(onoff);
				mVirtualizerOnOffButton.setFocusable(onoff);
		}
		
		// Overrides the enabled state set above: the headset state decides the switch, and headset
		// plus onoff decides the slider.
		if(mService!=null){
			try {
				boolean isEarjackOn = mService.isHeadsetConnected();
				setVitualizerUIEnabler(isEarjackOn, onoff);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	private void setPresetReverbUI(boolean onoff, int defaultValue){
		MLog.i("setPresetReverbUI onoff = "+onoff+" defaultValue="+defaultValue);
		
		mReverbDropdown	= (Spinner)findViewById(R.id.eqsetting_presetReverb_spinner);
		
		setPresetReverbSpinner(mReverbDropdown,onoff,defaultValue);
	}
	/**
	 * Position in the list is the reverb preset number sent to the service, with 0 meaning unset.
	 * A new adapter and a new listener are installed on every call.
	 */
	private void setPresetReverbSpinner(Spinner spinner, boolean onoff, int defaultValue) {
		if( spinner != null ) {
			MLog.i("setPresetReverbSpinner onoff = "+onoff+" defaultValue="+defaultValue);

			ArrayList<String> spinItems = new ArrayList<String>();
			spinItems.add(getString(R.string.presetReverbTitleUnSet));
			spinItems.add(getString(R.string.presetReverbTitleSmallRoom));
			spinItems.add(getString(R.string.presetReverbTitleMediumRoom));
			spinItems.add(getString(R.string.presetReverbTitleLargerRoom));
			spinItems.add(getString(R.string.presetReverbTitleMediumHall));
			spinItems.add(getString(R.string.presetReverbTitleLargerHall));
			spinItems.add(getString(R.string.presetReverbTitlePlate));
			
			spinner.setVisibility(View.VISIBLE);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
					android.R.layout.simple_spinner_item,spinItems);
			spinner.setAdapter(adapter);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			spinner.setTag(spinItems);
			if( onoff==true ) {
				// defaultValue must fall within the seven items added above.
				spinner.setSelection( defaultValue );
			}else{
				spinner.setSelection(0);
			}
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					if (view != null) {
						MLog.i("onSpinChangeSeleced = "+position+" :"+view.toString());
						try {
							if( mService != null ) {
								// Position 0 switches reverb off. Any other position switches it
								// on with that preset.
								if(position == 0) {
	            					mService.setPresetReverb(mPackageName, 
										   					   		 mAudioSessionID, 
										   					   		 position, 
										   					   		 false);
								}
								else {
        		    				mService.setPresetReverb(mPackageName, 
										   					   		 mAudioSessionID, 
										   					   		 position, 
										   					   		 true);
								}
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

		    // Runs after the spinner lays out, so child 0, the view showing the selected item,
		    // exists. Its text is dimmed when the spinner is disabled.
		    spinner.post( new Runnable() {
					@Override
					public void run() {
		if(mReverbDropdown.isEnabled()) {
            if (mReverbDropdown != null &&
                mReverbDropdown.getChildAt(0) != null) {
                ((TextView)mReverbDropdown.getChildAt(0)).setTextColor(
                    getResources().getColor(R.color.list_item_text_color));
            }
        } else {
            if (mReverbDropdown != null &&
                mReverbDropdown.getChildAt(0) != null) {
                ((TextView)mReverbDropdown.getChildAt(0)).setTextColor(
                    getResources().getColor(R.color.list_dimmed_item_text_color));
            }
        }
					}
				});
		}
	}

	/**
	 * Both switches follow the same steps: enable the slider, send the slider's current strength
	 * with the new state, and undo the switch if turning it on fails. Nothing happens before the
	 * service is connected.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		boolean effectReturn = true;
		if( buttonView != null 
		    && mService != null) {
			MLog.i("onCheckedChanged = "+isChecked);
			Utils.setHapticFeedBack(buttonView,HapticFeedbackConstants.KEYBOARD_TAP);
			if(buttonView.equals(mBassBoostOnOffButton)){
				if(mBassBoostSlide!=null) {
					mBassBoostSlide.setEnabled(isChecked);
					// The maximum is set again here so the strength sent below is read in the
					// 0..1000 range.
					mBassBoostSlide.setMax(1000);
					mBassBoostSlide.setFocusable(isChecked);

					{
						try {
							effectReturn = mService.setBassBoost(mPackageName,
							    					mAudioSessionID,
							    					mBassBoostSlide.getProgress(),
                                                    isChecked);
							// Only a failed turn-on is undone. setChecked(false) runs this method
							// again with false, which sends the off state to the service.
							if(isChecked && effectReturn == false) {
							    MLog.e("mService.setBassBoost() fail");
							    buttonView.setChecked(false);
							    mBassBoostSlide.setEnabled(false);
						        mBassBoostSlide.setFocusable(false);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}else if(buttonView.equals(mVirtualizerOnOffButton)){
				if( mVirtualizerSlide != null ) {
					mVirtualizerSlide.setEnabled(isChecked);
					mVirtualizerSlide.setMax(1000);
					mVirtualizerSlide.setFocusable(isChecked);

					{
						try {
							effectReturn = mService.setVirtualizer(mPackageName,
								    					mAudioSessionID,
								    					mVirtualizerSlide.getProgress(),
                                                        isChecked, 3);
							// Same undo as for bass boost: the second call sends off and leaves
							// the slider disabled.
							if(isChecked && effectReturn == false) {
							    MLog.e("mService.setVirtualizer() fail");
							    buttonView.setChecked(false);
							    mVirtualizerSlide.setEnabled(false);
						        mVirtualizerSlide.setFocusable(false);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

    /**
     * Sends a preset number and band levels in one equalizer call. It runs on a background thread
     * from the user preset branch, whose listener checks mService before starting the thread.
     */
    private boolean setEqualizerBand(int userPresetNum, short[] bandLevels, boolean onoff){
        MLog.i("setEqualizerBand userPresetNum=" + userPresetNum + 
            													" onoff:" + onoff + " bandLevels=" + bandLevels);
        if (bandLevels != null ) {
            MLog.list("Bands", bandLevels);
        }
        boolean setEqualizer = false;
        try {
            // The short band levels are converted to an int array for the service call. A
            // RemoteException leaves the result false.
            setEqualizer = mService.setEqualizer(mPackageName,
                mAudioSessionID, 
                userPresetNum, 
                SettingParcel.convertIntArray(bandLevels), onoff);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return setEqualizer;
    }
    
    /**
     * Looks up the spinner again, because the settings may be applied before or after the layout's
     * first lookup.
     */
    private void displayEQPanelUI(boolean onoff, int defaultValue)
        throws RemoteException {
        mEQSpinner = (EventSpinner)findViewById(R.id.eqsetting_equalizer_button);

        MLog.d("displayEQPanelUI mEQSpinner: " + mEQSpinner);

        displayEqSelectSpinner(mEQSpinner, onoff, defaultValue);
    }

    /**
     * Builds the list as unset, then the built-in presets, then the user preset, and turns each
     * selection into a service call. For example, with 5 presets, position 0 switches the
     * equalizer off, 1..5 apply presets 0..4, and 6 opens the user preset editor.
     */
    private void displayEqSelectSpinner(EventSpinner eqSpinner, boolean onoff, int defaultValue) {
        if( eqSpinner != null ) {
            MLog.i("displayEqSelectSpinner defaultValue=" + defaultValue + " onoff=" + onoff);
            ArrayList<String> spinItems = Utils.getEqualizerText(getBaseContext(), true, true);

            // The list from Utils is kept only when it has exactly the preset count plus two
            // items; otherwise it is rebuilt from the service's preset names.
            if(spinItems.size() != (mAudioEffectEQInfoParcel.mPresetText.length + 2)) {
                spinItems.clear();
                spinItems.add(getString(R.string.TitleUnSet));
                for (short i=0; 
                     mAudioEffectEQInfoParcel.mPresetText!= null &&
                     i<mAudioEffectEQInfoParcel.mPresetText.length; 
                     i++) {
                    spinItems.add(mAudioEffectEQInfoParcel.mPresetText[i]);
                }
                spinItems.add(getString(R.string.TitleUserPreset));
            }
            eqSpinner.setVisibility(View.VISIBLE);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
                                                                    android.R.layout.simple_spinner_item, 
                                                                    spinItems);
            eqSpinner.setAdapter(adapter);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            eqSpinner.setTag(spinItems);

            if(onoff) {
                // The stored preset is shifted by one for the unset item: preset 2 selects
                // position 3.
                eqSpinner.setSelection(defaultValue + 1);
            } else {
                eqSpinner.setSelection(0);
            }

            eqSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           final int position, long id) {

                    MLog.d("EventSpinner onSpinChangeSeleced[" + parent + "]");
                    MLog.d("EventSpinner onSpinChangeSeleced[" + view + "]");
                    MLog.d("EventSpinner onSpinChangeSeleced[" + position + "]");
                    MLog.d("EventSpinner onSpinChangeSeleced[" + id + "]");
                    MLog.i("onItemSelected[" + position + "]");



                    if( mService != null ) {
                        
                        
                        // The spinner position is stored as is, not the preset number that is
                        // sent.
                        mAudioEffectSettingParcel.mEQPreset = (short)position;
                        
                        // Position 0 is unset, so the equalizer is switched off with no band
                        // levels.
                        if( position == 0) {
                            applyEqEffect(mAudioSessionID, 	
                                                position,
                                                null, false);
                        }
                        else if(position == EQUALIZER_PRESET_USER) {			
                            // Open the user preset editor once; the next selection of this item re-arms the flag.
                            MLog.i("EventSpinner userpreset isChecked: " + mIsChecked);
                            if(mIsChecked) {
                                // The remote call runs off the main thread, and the editor opens
                                // only if the service accepts the user preset with its stored band
                                // levels.
                                Thread th = new Thread (new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean isOK = setEqualizerBand((position - 1), 
                                                                  				mAudioEffectSettingParcel.mEQPresetArray, true);
                                            if(isOK) {
                                                Intent i = new Intent();
                                                i.setClass(AudioEffectSettingPanel.this, AudioEffectEQPanel.class);
                                                i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mAudioSessionID);
                                                i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, mPackageName);
                                                i.putExtra("mDefaultEqPreset", (position - 1));

                                                startActivity(i);
                                                mIsChecked = false;
                                            }
                                        }
                                    });
                                th.start();
                            } else {
                                // The selection happened while the panel was stopped, or just
                                // after the editor was opened, so the flag is armed again for the
                                // next selection.
                                mIsChecked = true;
                            }				
                        }
                        else {
                            // A built-in preset clears any held user preset settings and is sent
                            // as the position minus one.
                            mUserPresetSetting = null;
                            applyEqEffect(mAudioSessionID, 	
                                                position - 1,
                                                null, true);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Starts true, is cleared in onStop and after the editor is opened, and is set again in
     * onRestart or by the next user preset selection.
     */
    private boolean mIsChecked = true;

    /**
     * Sends a preset number with optional band levels; isEqPreset is false only for the off case.
     * A RemoteException leaves the result false.
     */
    private boolean applyEqEffect(int audioSessionID, 	
        int userPresetNum,
        short[] bandLevels, boolean isEqPreset) {
        MLog.i("applyEqEffect mPackageName= " + mPackageName
            + " userPresetNum= " + userPresetNum 
            + " audioSessionID=" + audioSessionID);

        boolean setEqualizer = false;

        try {
            setEqualizer = mService.setEqualizer(mPackageName, 
                audioSessionID, 
                userPresetNum, 
                SettingParcel.convertIntArray(bandLevels), isEqPreset);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return setEqualizer;
    }

}

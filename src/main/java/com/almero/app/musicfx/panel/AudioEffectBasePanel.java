/*
 * Serves as the base activity for the audio effect panels. onCreate applies a theme, sets up the
 * action bar and calls the subclass's initValue. It then starts AudioEffectManageService with the
 * package name and audio session ID, and calls setContentViewOnCreate. Unless mIsBinding was
 * cleared by then, it also binds to the service and registers two receivers that close the panel.
 * onDestroy undoes those same steps. Subclasses learn through onEffectServiceConnected and
 * onEffectServiceDisConnected when the shared mService reference becomes usable or goes away.
 */
package com.almero.app.musicfx.panel;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;

import com.almero.app.musicfx.R;
import com.almero.app.musicfx.audiofx.AudioEffectManageService;
import com.almero.app.musicfx.audiofx.IAudioEffectManageService;
import com.almero.app.musicfx.common.Global;
import com.almero.app.musicfx.utils.MLog;
import com.almero.app.musicfx.utils.Utils;

public abstract class AudioEffectBasePanel extends Activity{
	
	/**
	 * Holds the service proxy only between onServiceConnected and onServiceDisconnected or
	 * onDestroy; subclasses must check it for null before each call.
	 */
	protected IAudioEffectManageService mService = null;
	protected int mAudioSessionID = -1;
	protected String mPackageName = "";
	/**
	 * Decides whether onCreate binds and registers receivers and whether onDestroy unbinds and
	 * unregisters them, so it must not change after onCreate's binding step or the two sides would
	 * no longer match.
	 */
	protected boolean mIsBinding = true;	
	
	abstract public void setContentViewOnCreate();	
	abstract public void initValue(Bundle savedInstanceState);	
	abstract public void onEffectServiceConnected();	
	abstract public void onEffectServiceDisConnected();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MLog.d("Model[" + Global.getModelID() +"] Solution["+ Global.getSolutionName() +"] effect release["+Global.isEffectRelease()+"]");	
		// The theme is chosen before super.onCreate so that it takes effect for the views this
		// activity creates; any theme value other than the two listed falls back to the device
		// default light theme.
		switch (Global.getTheme()) {
		case Global.THEME_WHITE_PT:
			setTheme(16974596);
			break;	
			
		case Global.THEME_BLACK_PT:
			setTheme(16974597);
			break;	
			
		default:
			setTheme(android.R.style.Theme_DeviceDefault_Light);	
			break;	
		}
		super.onCreate(savedInstanceState);
		initActionbar();
		// Runs before the service intent is built, so any package name or session ID that a
		// subclass sets here is what reaches the intent extras below.
		initValue(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		/*start audio effect manage service*/
        Intent i = new Intent();
        i.setClass(this, AudioEffectManageService.class);
        i.putExtra("android.media.extra.PACKAGE_NAME", mPackageName);//EXTRA_PACKAGE_NAME       
        i.putExtra("android.media.extra.AUDIO_SESSION", mAudioSessionID);//EXTRA_AUDIO_SESSION
        // If initValue set the package name to null, the intent gets no action at all; the empty
        // default string takes the last branch and gets the plain control-session action.
        if (mPackageName != null) {
 			if(mPackageName.equals("com.almero.app.music"))
 				i.setAction("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION_OEM");
 			else if(mPackageName.equals("com.almero.app.movie"))
 				i.setAction("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION_OEM_MOVIE");
			else
				i.setAction("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION");
		}
        MLog.i("mPackageName: "+mPackageName+ " mAudioSessionID : " + mAudioSessionID ,true);        
        
        // The service is started as well as bound, so it keeps running after this panel unbinds in
        // onDestroy.
        startService(i);		
				
		setContentViewOnCreate();

		// Calling setBindingFail in initValue or setContentViewOnCreate is early enough to skip
		// all three steps here and the matching ones in onDestroy.
		if(getIsBinding()) bindService(new Intent(this, AudioEffectManageService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		if(getIsBinding()) Utils.registerListFinishReceiver(this, mListFinishListener);
        if(getIsBinding()) Utils.registerUnMountReceiver(this, mUnMountListener);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each release step is guarded by the same flag as its registration in onCreate, because
		// unbinding or unregistering something never bound or registered makes the platform throw.
		if(getIsBinding()) unbindService(mServiceConnection);
		if(getIsBinding()) Utils.unregisterUnMountReceiver(this, mUnMountListener);
        if(getIsBinding()) Utils.unregisterListFinishReceiver(this, mListFinishListener);		
        mService = null;
	}
	
	private void initActionbar(){	
		ActionBar actionbar = getActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowTitleEnabled(true);

		actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.music_tittle_bg));
		
		// Only AudioEffectSettingPanel gets the effect-setting title; AudioEffectEQPanel and every
		// other subclass get the EQ title.
		if(this instanceof AudioEffectSettingPanel)
			actionbar.setTitle(getString(R.string.TitleEffectSetting));
		else if(this instanceof AudioEffectEQPanel)

			actionbar.setTitle(getString(R.string.TitleEQSetting));

		else
			actionbar.setTitle(getString(R.string.TitleEQSetting));
		
	}
	
	/**
	 * Subclasses call this to stop this activity from binding to the service and from registering
	 * its receivers.
	 */
	protected void setBindingFail(){
		mIsBinding = false;
	}
	
	private boolean getIsBinding(){
		return mIsBinding;
	}	

    protected ServiceConnection mServiceConnection = new ServiceConnection() {  	
    	@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
    		// The hook runs only if the binder could be turned into a service proxy, so subclasses
    		// may use mService inside onEffectServiceConnected without a null check.
    		mService  = IAudioEffectManageService.Stub.asInterface(service);
    		if(mService != null) onEffectServiceConnected();
        }    	
    	@Override
        public void onServiceDisconnected(ComponentName className) {   
    		// The subclass hook runs before mService is cleared, so it can still reach the old
    		// reference, which may no longer answer calls.
    		onEffectServiceDisConnected();
       		mService = null;
        }
    };

	private BroadcastReceiver mListFinishListener = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            // Utils also registers this receiver for the search-result finish action, but only the
            // finish-all action closes the panel.
            if(action != null && action.equals("com.almero.app.music.action.FINISH_LIST_ALL")){
            	MLog.e("ACTION_FINISH_LIST");
            	AudioEffectBasePanel.this.finish();
            }
        }
    };

    private BroadcastReceiver mUnMountListener = new BroadcastReceiver(){
    	@Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	MLog.i("mSDCardRemoveListener:"+action);
            // Fires when storage with a file: URI is ejected, since the filter in Utils admits
            // only that scheme.
            if (action != null && action.equals(Intent.ACTION_MEDIA_EJECT)) {
            	AudioEffectBasePanel.this.finish();
        	}
        }
    };
	
}

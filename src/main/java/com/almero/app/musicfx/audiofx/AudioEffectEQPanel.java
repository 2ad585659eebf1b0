/*
 * Shows an equalizer screen for one audio session and calling package. It binds to
 * AudioEffectManageService, reads the band count, level range, center frequencies and preset names
 * from it, and builds a preset spinner plus one vertical slider per band. Spinner positions map
 * straight to preset numbers: the built-in presets come first, then a user slot, then a temp slot
 * one past it that has no spinner entry. Dragging a slider while a built-in preset is active
 * copies the live levels into a temp preset. That preset is applied on each release and later
 * saved as the user preset on Back, stop or reset, or dropped for the earlier preset on Up or a
 * new spinner choice. User presets live in SharedPreferences behind an in-memory cache, and
 * nothing reads the service until onServiceConnected has filled the info parcel and the slot
 * numbers.
 */
package com.almero.app.musicfx.audiofx;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.musicfx.R;
import com.almero.app.musicfx.common.Global;
import com.almero.app.musicfx.utils.MLog;
import com.almero.app.musicfx.utils.Utils;
import com.almero.app.musicfx.view.CustomVerticalSeekBar;

import java.util.ArrayList;
import java.util.HashMap;

public class AudioEffectEQPanel extends Activity {
    /**
     * Bundle keys for the current preset, the preset active before a temp edit, and the temp
     * levels in Equalizer.Settings string form; the first key is also read as an intent extra on a
     * fresh start.
     */
    public static final String EXTRAS_DEFAULT_EQ_PRESET = "mDefaultEqPreset";
    public static final String EXTRAS_DEFAULT_EQ_BACKUP_PRESET = "mBackupEqPreset";
    public static final String EXTRAS_DEFAULT_EQ_TEMPSETTING = "mTempEQSettingData";
    public static final int VERTICAL_BAR_RES_ID_OFFSET = 256;
    /**
     * Static, so every instance shares them; they stay -1 until a connection reports the preset
     * count, e.g. 10 built-in presets give user slot 10 and temp slot 11.
     */
    public static int EQUALIZER_PRESET_USER = -1;
    public static int EQUALIZER_PRESET_TEMP = -1;

    /**
     * Active preset number: a built-in index, the user slot, the temp slot, or -1 when neither the
     * intent nor saved state supplied one.
     */
    int mEQPreset  = -1;
    /**
     * Preset that was active when the pending temp edit began, put back by Up; -1 when no temp
     * edit is pending.
     */
    int mBackupEQPreset = -1;
    int mAudioSessionID  = -1;
    String mPackageName = "";

    IAudioEffectManageService mService = null;
    EQInfoParcel mAudioEffectEQInfoParcel = null;
    /**
     * Levels of the user preset while it is selected and of the temp preset while it is edited;
     * the slider listener writes into whichever one matches mEQPreset.
     */
    Equalizer.Settings mUserPresetSetting = null;
    Equalizer.Settings mTempPresetSetting = null;

    Spinner mEQSpinner = null;
    LinearLayout mEqBandsGroupLayout = null;
    /**
     * Half the level range, set by displayBandSlider; a slider's progress is always level plus
     * this value.
     */
    int mEQMidLevel = 0;
    CustomVerticalSeekBar[] mVeticalSeekBarArray =  null;
    /**
     * Cache of user presets by preset number, filled by saveUserPreset and by loadUserPreset's
     * reads from SharedPreferences.
     */
    HashMap<Integer, Equalizer.Settings> EqualizerUserPresetTable = new HashMap<>();


    ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            MLog.i("onServiceConnected");
            mService = IAudioEffectManageService.Stub.asInterface(service);
            MLog.i("onServiceConnected mService= " + mService);
            if(mService != null){
                try {
                    // A null parcel closes the screen, because every later step reads band and
                    // preset data from it.
                    mAudioEffectEQInfoParcel = mService.getEqualizerInfo();
                    
                    if (mAudioEffectEQInfoParcel == null){
                         Toast.makeText(AudioEffectEQPanel.this, "CPU Load limit exceeded for Fx Equalizer", Toast.LENGTH_SHORT).show();
                         finish();
                    }else {                    
                    // initialize the UI
                    SettingParcel audioEffectSetting = mService.getEffectSettingParcel(mPackageName);
                    // The user slot sits right after the built-in presets and the temp slot one
                    // past it; both stay -1, the "unset" preset value, until the service reports
                    // its preset count, so the temp state is also told by its settings.
                    EQUALIZER_PRESET_USER = mAudioEffectEQInfoParcel.mNumberOfPresets;
                    EQUALIZER_PRESET_TEMP = mAudioEffectEQInfoParcel.mNumberOfPresets + 1;
                        
                    // A preset from the intent or saved state wins; the service's stored preset
                    // for this package is used only when none was given.
                    if (mEQPreset == -1 && audioEffectSetting != null){
                        mEQPreset = audioEffectSetting.mEQPreset;
                    }
                    MLog.i("mAudioEffectEQInfoParcel=" + mAudioEffectEQInfoParcel.toString());
                    MLog.i("mEQPreset = " + mEQPreset);
                    displayEQPanelUI(mEQPreset);
                    }                 
                } catch (RemoteException e) {
                    // If a remote call fails, the screen stays without a spinner or sliders.
                    e.printStackTrace();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            MLog.i("mServiceConnection  onServiceDisconnected");
            mService = null;
        }
    };



    /**
     * Edits only the user or temp preset; a drag on a built-in preset is first turned into a temp
     * preset by onStartTrackingTouch.
     */
    SeekBar.OnSeekBarChangeListener mCustomVerticalSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            
            // throttle updates to one every 200 ms
            if((System.currentTimeMillis() - timestamp) >= 200){
                timestamp = System.currentTimeMillis();
                // Each slider's tag is its band index as a boxed Short, set in displayBandSlider.
                short index = (Short) seekBar.getTag();
                if(mEQPreset == EQUALIZER_PRESET_USER){
                    if(mUserPresetSetting != null){
                        // Progress runs from 0 to max minus min, so the level is progress minus
                        // the midpoint: with a range of -1500 to 1500, progress 1800 gives level
                        // 300.
                        mUserPresetSetting.bandLevels[index] = (short) (progress - mEQMidLevel);
                        MLog.i("mUserPresetSetting.bandLevels[" + index + "]=" + mUserPresetSetting.bandLevels[index]);
                    }
                }else if(mEQPreset == EQUALIZER_PRESET_TEMP){
                    if(mTempPresetSetting != null){
                        mTempPresetSetting.bandLevels[index] = (short) (progress- mEQMidLevel);
                        MLog.i("mTempPresetSetting.bandLevels[" + index + "]=" + mTempPresetSetting.bandLevels[index]);
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            int index= (Short)seekBar.getTag();
            // Any preset below the user slot is a built-in one, or -1; touching a slider then
            // forks a temp preset seeded from the session's current levels, so the built-in preset
            // itself is never edited.
            if(mEQPreset < EQUALIZER_PRESET_USER){
                int[] bands =  null;
                try {
                    bands = mService.getEqualizerBands(mAudioSessionID);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // If the service returns no levels, the preset stays as it was and the drag writes
                // nothing.
                if(bands != null) {
                    mTempPresetSetting = new Equalizer.Settings();
                    mBackupEQPreset = mEQPreset;
                    mEQPreset = mTempPresetSetting.curPreset =  (short) EQUALIZER_PRESET_TEMP;

                    // The temp slot has no spinner entry, so the user entry is shown, dimmed to
                    // mark an unsaved edit; the spinner listener ignores this selection while the
                    // temp state holds.
                    mEQSpinner.setSelection(EQUALIZER_PRESET_USER);
                    mEQSpinner.setAlpha(0.5f);

                    // Bands the service did not report are padded with 0, the flat level.
                    mTempPresetSetting.numBands = mAudioEffectEQInfoParcel.mNumberOfBands;
                    mTempPresetSetting.bandLevels = new short[mTempPresetSetting.numBands];

                    for(int i = 0; (mTempPresetSetting.bandLevels != null) && (i < mTempPresetSetting.bandLevels.length); i++) {
                        if(i < bands.length) {
                            mTempPresetSetting.bandLevels[i] = (short) bands[i];
                        }else {
                            mTempPresetSetting.bandLevels[i] = 0;
                        }
                    }                   
                }
            }
            
            if(mEQPreset == EQUALIZER_PRESET_USER){
                if (mUserPresetSetting != null){
                    MLog.i("onStartTrackingTouch[" + index + "]="+ mUserPresetSetting.bandLevels[index]);
                }
            }else if(mEQPreset == EQUALIZER_PRESET_TEMP){
                if (mTempPresetSetting != null){
                    MLog.i("EQUALIZER_PRESET_TEMP onStartTrackingTouch[" + index + "]="+ mTempPresetSetting.bandLevels[index]);
                }
            }
            
            // Refreshes the menu so the reset item, shown only for user and temp presets, appears
            // at once.
            invalidateOptionsMenu();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {
            // The final value is written here even when the 200 ms throttle skipped the last
            // progress change, then sent to the service; only the user preset is persisted, the
            // temp one stays in memory until saved.
            short index = (Short)seekbar.getTag();
            if(mEQPreset == EQUALIZER_PRESET_USER) {
                if(mUserPresetSetting != null){
                    mUserPresetSetting.bandLevels[index] = (short) (seekbar.getProgress() - mEQMidLevel);
                    MLog.i("onStopTrackingTouch[" + index + "]="+ mUserPresetSetting.bandLevels[index]);
                    applyEqEffect(mAudioSessionID, mEQPreset, mUserPresetSetting.bandLevels);
                    // Save user preset
                    saveUserPreset(mEQPreset,mUserPresetSetting);
                }
            }else if(mEQPreset == EQUALIZER_PRESET_TEMP) {
                if(mTempPresetSetting != null){
                    mTempPresetSetting.bandLevels[index] = (short) (seekbar.getProgress() - mEQMidLevel);
                    MLog.i("onStopTrackingTouch[" + index + "]="+ mTempPresetSetting.bandLevels[index]);
                    applyEqEffect(mAudioSessionID, mEQPreset, mTempPresetSetting.bandLevels);
                }
            }
        }
    };

    /**
     * Static, so the throttle window is shared by every listener instance.
     */
    static private long timestamp = 0;
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MLog.i("onCreateOptionsMenu");

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_userpreset_reset, menu);

        return true;
    }
    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MLog.i("onPrepareOptionsMenu");
        // Reset is offered only while the levels are editable, that is in the user or temp preset.
        MenuItem  item = menu.findItem(R.id.menu_userpreset_reset);
        
        if((mEQPreset == EQUALIZER_PRESET_USER)|(mEQPreset == EQUALIZER_PRESET_TEMP) ){  
            item.setVisible(true);
        }else{
            item.setVisible(false);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MLog.i("onOptionsItemSelected");

        // A second selection within one second of an accepted one is ignored.
        if (setItemClickLock(1000)) {
            return false;
        }

        switch (item.getItemId()) {

        case android.R.id.home:
            // Up undoes any unsaved temp edit, returning the session to the preset active before
            // it, and then closes.
            restoreEQSetting();
            finish();
            break;

        case R.id.menu_userpreset_reset:
            MLog.i("onOptionsItemSelected menu_userpreset_reset");
            resetBandSlider();
            break;

        default:
            return super.onOptionsItemSelected(item);
        }

        return true;
    }
    
    
    private static final int MSG_RELEASE_CLICK_LOCK = 1;
    private boolean mClickLock = false;
    
    /**
     * Returns whether the lock was already held. A free lock with a positive interval is taken and
     * freed by a delayed message after interval ms; an interval of 0 frees it at once and cancels
     * that message; other calls change nothing.
     */
    protected boolean setItemClickLock(int interval) {
        boolean clickLock = mClickLock;

        if (mClickLock == false && interval > 0) {
            mClickLock = true;
            mHandler.sendEmptyMessageDelayed(MSG_RELEASE_CLICK_LOCK, interval);
        } else if (interval == 0) {
                 mHandler.removeMessages(MSG_RELEASE_CLICK_LOCK);
                mClickLock = false;
        }

        return clickLock;
    }

    /**
     * Built during construction on the main thread, so the release message is handled on the same
     * thread that reads mClickLock.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case MSG_RELEASE_CLICK_LOCK:
                MLog.i("EQPanel main handler get msg: Release Item Lock !");
                mClickLock = false;
                break;
            }
        }
    };
    
    
    /**
     * Sets every band of the current user or temp preset to 0. A temp preset is saved into the
     * user slot without a toast; a user preset is applied and saved. Sliders are then rebuilt from
     * an all-zero array, which puts each thumb at the midpoint.
     */
    private void resetBandSlider(){
        Equalizer.Settings tempSettings = loadUserPreset(mEQPreset);
        // A fresh int array is all zeros, so it needs no fill loop.
        int[] tempBand = new int[tempSettings.numBands];
        for(int i = 0; i < tempSettings.numBands; i++) {
            tempSettings.bandLevels[i] = 0;
        }
        if (mEQPreset == EQUALIZER_PRESET_TEMP){
            mTempPresetSetting = tempSettings;
            saveToUserPresetTempPreset(true);
        } else if (mEQPreset == EQUALIZER_PRESET_USER){
            mUserPresetSetting = tempSettings;
            applyEqEffect(mAudioSessionID, EQUALIZER_PRESET_USER, tempSettings.bandLevels);
            saveUserPreset(mEQPreset,tempSettings);
        }
        displayBandSlider(tempBand, true, getResources().getConfiguration().orientation);
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView to take effect.
        if(Global.isDeviceDefaultTheme()) {
            setTheme(android.R.style.Theme_DeviceDefault_Light);
        }
        super.onCreate(savedInstanceState);
        MLog.i("onCreate");
        
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);

        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setTitle(getString(R.string.TitleEQSetting));
        
        Intent activityIntent = getIntent();
        MLog.i("onCreate getIntent(): " + activityIntent);

        if(savedInstanceState != null){
            MLog.i("onCreate savedInstanceState: " + savedInstanceState);
            // After recreation, the temp preset's band levels come back from their string form,
            // because that edit exists only in memory; in a new process the temp slot is not
            // known yet, so the saved string marks it.
            mEQPreset = savedInstanceState.getInt(EXTRAS_DEFAULT_EQ_PRESET);
            mAudioSessionID = savedInstanceState.getInt(AudioEffect.EXTRA_AUDIO_SESSION);
            mPackageName = savedInstanceState.getString(AudioEffect.EXTRA_PACKAGE_NAME);
            mBackupEQPreset = savedInstanceState.getInt(EXTRAS_DEFAULT_EQ_BACKUP_PRESET);
            if (savedInstanceState.getString(EXTRAS_DEFAULT_EQ_TEMPSETTING) != null){
                mTempPresetSetting = new Equalizer.Settings(savedInstanceState.getString(EXTRAS_DEFAULT_EQ_TEMPSETTING));
            }
        }else if (activityIntent != null){
            MLog.i("onCreate getIntent() activityIntent: " + activityIntent);
            // A fresh start takes session, preset and package from the intent, with -1 for a
            // missing session or preset, and has no pending temp edit.
            mAudioSessionID = activityIntent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1);
            mEQPreset = activityIntent.getIntExtra(EXTRAS_DEFAULT_EQ_PRESET, -1);
            mPackageName = activityIntent.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME);
            mBackupEQPreset = -1;
            mTempPresetSetting = null;
        }
        MLog.i("savedInstanceState: mEQPreset="+ mEQPreset + " mAudioSessionID=" + mAudioSessionID + " mPackageName="+ mPackageName +  " mBackupEQPreset=" + mBackupEQPreset + " mTempPresetSetting:" + mTempPresetSetting);


        setContentView(R.layout.music_effect_eq_setting);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starting the service as well as binding keeps it running after onDestroy unbinds.
        Intent i = new Intent();
        i.setClass(this, AudioEffectManageService.class);
        startService(i);
        // The spinner and sliders are built only once onServiceConnected has the service's data.
        bindService(new Intent(this, AudioEffectManageService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        
    }
    @Override
    protected void onStart() {
        MLog.i("onStart");
        
        super.onStart();
    }

    @Override
    protected void onStop() {
        MLog.i("onStop isChangingConfigurations(): " + isChangingConfigurations());
        // A real stop, not a configuration change, saves any pending temp edit as the user preset,
        // so leaving the screen keeps the edit.
        if(!isChangingConfigurations())
            saveToUserPresetTempPreset(false);
        
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        MLog.i("onDestroy");

        // Unbinding here pairs with the bind in onCreate.
        unbindService(mServiceConnection);
        mService = null;
        mCustomVerticalSeekBarListener = null;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        MLog.i("onSaveInstanceState");
        outState.putInt(EXTRAS_DEFAULT_EQ_PRESET, mEQPreset);
        outState.putInt(AudioEffect.EXTRA_AUDIO_SESSION, mAudioSessionID);
        outState.putString(AudioEffect.EXTRA_PACKAGE_NAME, mPackageName);
        outState.putInt(EXTRAS_DEFAULT_EQ_BACKUP_PRESET, mBackupEQPreset);
        // Only a pending temp edit needs its levels saved; user presets are already in
        // SharedPreferences and built-in ones come from the service.
        if (mEQPreset == EQUALIZER_PRESET_TEMP && mTempPresetSetting != null){
            outState.putString(EXTRAS_DEFAULT_EQ_TEMPSETTING, mTempPresetSetting.toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        MLog.i("onBackPressed()");
        // With a pending temp edit, Back saves it as the user preset and stays on screen; the next
        // Back, now on the user preset, leaves.
        if (mEQPreset == EQUALIZER_PRESET_TEMP && mTempPresetSetting != null){
            saveToUserPresetTempPreset(false);
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        MLog.i("onConfigurationChanged()");
        try {
            // Runs only when the activity handles the change itself; rebuilding picks the slider
            // layout and background for the new orientation.
            displayEQPanelUI(mEQPreset);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Needs the service bound and the info parcel loaded. In the temp state the spinner shows the
     * dimmed user entry and the temp levels are sent to the session again; sliders are then drawn
     * from the levels the service reports.
     */
    private void displayEQPanelUI(int defaultValue) throws RemoteException {
        mEQSpinner = (Spinner) findViewById(R.id.eqsetting_equalizer_spinner);
        mEQSpinner.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        if (defaultValue == EQUALIZER_PRESET_TEMP){
            displayEqSelectSpinner(mEQSpinner, EQUALIZER_PRESET_USER);
            mEQSpinner.setAlpha(0.5f);
            applyEqEffect(mAudioSessionID, mEQPreset, mTempPresetSetting.bandLevels);
        }else{
            displayEqSelectSpinner(mEQSpinner, defaultValue);
        }
        displayBandSlider(mService.getEqualizerBands(mAudioSessionID), true, getResources().getConfiguration().orientation);
    }

    private void displayEqSelectSpinner(Spinner eqSpinner, int defaultValue){
        if(eqSpinner != null){
            MLog.i("displayEqSelectSpinner defaultValue="+ defaultValue);
            ArrayList<String> spinItems = Utils.getEqualizerText(getBaseContext(), false, true);
            // Positions must equal preset numbers, so the list needs one name per built-in preset
            // plus the user entry; e.g. with 10 presets it needs 11 items, the last at position
            // 10. A list of any other length is rebuilt from the service's names.
            if(spinItems.size() != mAudioEffectEQInfoParcel.mPresetText.length + 1){
                spinItems.clear();
                for(short i = 0; (mAudioEffectEQInfoParcel.mPresetText != null)&& (i < mAudioEffectEQInfoParcel.mPresetText.length); i++) {
                    spinItems.add(mAudioEffectEQInfoParcel.mPresetText[i]);
                }
                spinItems.add(getString(R.string.TitleUserPreset));
            }
             
            eqSpinner.setVisibility(View.VISIBLE);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item , spinItems);
     
            eqSpinner.setAdapter(adapter);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            eqSpinner.setTag(spinItems);
            eqSpinner.setSelection(defaultValue);
            eqSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapter, View view,int position, long id) {
                    MLog.i("onSpinChangeSeleced[" + position + "]");
                    // The dimmed user entry chosen when a temp edit starts arrives here too;
                    // returning keeps that edit alive.
                    if((position == EQUALIZER_PRESET_USER)&&mEQPreset == EQUALIZER_PRESET_TEMP) {
                        return;
                    }
                    if(mService != null){
                        // Any pending temp edit is dropped without applying its backup, because
                        // the chosen preset is applied just below.
                        cancelEQSetting(position, false);
                        mEQPreset = (short)position;
    
                        if(position == EQUALIZER_PRESET_USER){
                            mUserPresetSetting = loadUserPreset(position);
                            // The user preset sends its own levels; built-in presets send none and
                            // the service uses the preset.
                            applyEqEffect(mAudioSessionID, position, mUserPresetSetting.bandLevels);
                        }else{
                            mUserPresetSetting = null;
                            applyEqEffect(mAudioSessionID, position, null);
                        }

                        if(view != null) {
                            // Deferred to the view's queue; the sliders are then redrawn from what
                            // the service reports for the session.
                            view.post(new Runnable() {
                                public void run() {
                                    updateBandSlider(getCurrentEqulizerBands(),true,getResources().getConfiguration().orientation);
                                }
                            });
                        }
                        
                        invalidateOptionsMenu();
                        
                    }
                }
                public void onNothingSelected(AdapterView<?> adapter) {
                    MLog.i("onNothingSelected[" + adapter + "]");
                }
            });
        }
    }

    /**
     * Moves existing sliders to new levels without rebuilding views, using the same midpoint as
     * displayBandSlider; it needs the slider array to have at least band.length entries.
     */
    private void updateBandSlider(int[] band, boolean isEditable, int orientation){
        MLog.i("updateBandSlider");
        if(band != null) {
            short minEQLevel = mAudioEffectEQInfoParcel.mBandLevelRange[0];
            short maxEQLevel = mAudioEffectEQInfoParcel.mBandLevelRange[1];

            int midEQLevel = (maxEQLevel - minEQLevel)/2;
            MLog.list("band", band);
            for(int i=0; i<band.length; i++){
                if(mVeticalSeekBarArray[i] != null){
                    if(isEditable)
                        mVeticalSeekBarArray[i].setOnSeekBarChangeListener(mCustomVerticalSeekBarListener);
                    else
                        mVeticalSeekBarArray[i].setOnSeekBarChangeListener(null); 
                    // Same mapping as displayBandSlider: progress is the level plus half the
                    // range.
                    mVeticalSeekBarArray[i].setProgressAndThumbImage(band[i]+midEQLevel);
                    mVeticalSeekBarArray[i].setEnabled(isEditable);
                }
            }
        }
    }
    
    /**
     * Rebuilds the slider row from scratch: one inflated bar per entry in band, with max equal to
     * the range width and progress equal to level plus midpoint, plus a frequency label. It also
     * sets mEQMidLevel, which the listener needs to turn progress back into levels.
     */
    private void displayBandSlider(int[] band, boolean isEditable, int orientation) {
        MLog.i("displayBandSlider band: " + band);
        if(band != null) {
            short minEQLevel = mAudioEffectEQInfoParcel.mBandLevelRange[0];
            short maxEQLevel = mAudioEffectEQInfoParcel.mBandLevelRange[1];

            mEQMidLevel = (maxEQLevel - minEQLevel)/2;

            int paddingVertical = getResources().getDimensionPixelSize(R.dimen.vertical_seekbar_padding_vertical);
	    int paddingHorizontal = getResources().getDimensionPixelSize(R.dimen.vertical_seekbar_padding_horizontal);
	    
            int seekbarResourceID;
            int eqBackgroundResourceID;
            
	    if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                seekbarResourceID = R.layout.vertical_seekbar_land;
                eqBackgroundResourceID = R.drawable.equalizer_bg_land;
            }else{
                seekbarResourceID = R.layout.vertical_seekbar;
                eqBackgroundResourceID = R.drawable.equalizer_bg;
            }

            mEqBandsGroupLayout = (LinearLayout)findViewById(R.id.body_vertival_slide_group);
            // Old bars are removed so repeated calls, such as after rotation, do not stack rows.
            mEqBandsGroupLayout.removeAllViews();
            mEqBandsGroupLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        	mEqBandsGroupLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);
	    mEqBandsGroupLayout.setBackgroundResource(eqBackgroundResourceID);

            short bands =  (short)band.length;

            LinearLayout eqBandsLayout = new LinearLayout(this);
            LinearLayout.LayoutParams eqBandsLayoutParmas = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            eqBandsLayout.setLayoutParams(eqBandsLayoutParmas);
            eqBandsLayout.setOrientation(LinearLayout.HORIZONTAL);
            eqBandsLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
            eqBandsLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);

            mVeticalSeekBarArray = new CustomVerticalSeekBar[bands];

            for(short i = 0; i < bands; i++) {
                LayoutInflater inflater = LayoutInflater.from(this);
                LinearLayout eqBarlayout = (LinearLayout) inflater.inflate(seekbarResourceID, null);

                CustomVerticalSeekBar bar = ((CustomVerticalSeekBar)eqBarlayout.findViewById(R.id.eq_slider));
                
                if(bar != null) {
                    mVeticalSeekBarArray[i] = bar;

                    // E.g. a range of -1500 to 1500 gives max 3000 and midpoint 1500, so level 0
                    // puts the thumb at the centre.
                    bar.setMax(maxEQLevel - minEQLevel);
                    bar.setProgressAndThumbImage(mEQMidLevel + band[i]);
                    // The loop index is a short, so the tag is a boxed Short; the listener casts
                    // it back to Short and would fail on an Integer.
                    bar.setTag(i);
                    bar.setEnabled(isEditable);
                    bar.setFocusable(true);
                    MLog.i("displayBandSlider setEnabled");

                    Drawable pointerDrawble = getResources().getDrawable(R.drawable.seek_thumb_equalizer);
                    bar.setThumb(pointerDrawble);
		    bar.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
		    
		    if(isEditable) {
                        bar.setOnSeekBarChangeListener(mCustomVerticalSeekBarListener);
                    }
                    bar.invalidate();
                }

                TextView freqTextView = (TextView) eqBarlayout.findViewById(R.id.text_eq_band);
                TextView freqTextUnitView = (TextView) eqBarlayout.findViewById(R.id.text_eq_band_unit);

                // Read per band index, so the parcel needs a center frequency for every band
                // shown.
                float bandCenterFreq = mAudioEffectEQInfoParcel.mCenterFreq[i] / 1000; // milliHertz to Hertz
                String szBandCenterFreq;
                
                // E.g. 3600 Hz is shown as 3.6 KHz, and 230 Hz as 230 Hz.
                if( bandCenterFreq >= 1000) {
                    szBandCenterFreq = ""+ bandCenterFreq/1000f ;
                    freqTextView.setText(szBandCenterFreq);
                    freqTextUnitView.setText("KHz");
                } else {
                    szBandCenterFreq = "" + (int) bandCenterFreq;
                    freqTextView.setText(szBandCenterFreq);
                    freqTextUnitView.setText("Hz"); 
                }
                eqBandsLayout.addView(eqBarlayout);
            }

            mEqBandsGroupLayout.addView(eqBandsLayout);
            mEqBandsGroupLayout.invalidate();
            MLog.i("displayBandSlider over");
        }
    }

    /**
     * Sends the preset number and, for user or temp presets, its levels as ints to the service for
     * this package and session; built-in presets pass null levels. Returns false if the remote
     * call fails, and needs mService set.
     */
    private boolean applyEqEffect(int audioSessionID, int userPresetNum, short[] bandLevels){
        boolean setEqualizer = false;

        MLog.i("applyEqEffect mPackageName= "+  mPackageName + " userPresetNum= " + userPresetNum + " audioSessionID=" + audioSessionID);
        MLog.i("applyEqEffect mService= "+  mService);
        try {
            setEqualizer = mService.setEqualizer(mPackageName, audioSessionID, userPresetNum, SettingParcel.convertIntArray(bandLevels), true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return setEqualizer;
    }

    /**
     * Returns a copy of the session's current levels, or null when unbound or when the call fails;
     * updateBandSlider skips a null array.
     */
    public int[] getCurrentEqulizerBands() {
        int[] bands = null;
        try {
            if(mService != null)
                bands = mService.getEqualizerBands(mAudioSessionID);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return (bands != null) ? bands.clone() : null;
    }

    public void saveUserPreset(int userPresetNum, Equalizer.Settings equalizerSetting){
        MLog.i("saveUserPreset(userPresetNum="+userPresetNum+ " equalizerSetting=" + equalizerSetting.toString() + ")");
        // Key is the package name, EQ and the preset number, e.g. package P with user slot 10
        // gives P_EQ_10, so each calling package keeps its own user preset.
        String UserPresetKey = mPackageName + "_" + "EQ" + "_" + userPresetNum;
        SharedPreferences preference = getSharedPreferences("audioFxSettingPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();

        editor.putString(UserPresetKey, (equalizerSetting != null)? equalizerSetting.toString():"");
        // apply writes in the background; the cache is updated at once, so loadUserPreset sees the
        // new value before the write finishes.
        editor.apply();
        EqualizerUserPresetTable.put(userPresetNum, equalizerSetting);
    }

    /**
     * Looks in the cache, then parses and caches the stored string, and otherwise builds a flat
     * preset of mNumberOfBands zero levels, so it never returns null. A cached object is returned
     * itself, so a caller that edits it also edits the cache.
     */
    public Equalizer.Settings loadUserPreset(int userPresetNum){
        Equalizer.Settings equalizerSetting = null;
        String UserPresetKey = mPackageName + "_" + "EQ" + "_" + userPresetNum;
        SharedPreferences preference = getSharedPreferences("audioFxSettingPreference", Context.MODE_PRIVATE);

        if(EqualizerUserPresetTable.containsKey(userPresetNum))
            equalizerSetting = EqualizerUserPresetTable.get(userPresetNum);
        
        if (equalizerSetting == null) {
            String setting = preference.getString(UserPresetKey, null);

            if(setting != null){
                equalizerSetting = new Equalizer.Settings(setting);
                EqualizerUserPresetTable.put(userPresetNum, equalizerSetting);
            }
        }

        if(equalizerSetting == null) {
            equalizerSetting = new Equalizer.Settings();
            equalizerSetting.numBands = mAudioEffectEQInfoParcel.mNumberOfBands;
            equalizerSetting.bandLevels =  new short[mAudioEffectEQInfoParcel.mNumberOfBands];
            for(int i=0; (equalizerSetting.bandLevels != null) && (i < equalizerSetting.bandLevels.length) ; i++) {
                equalizerSetting.bandLevels[i] = 0;
            }
        }
        MLog.i("loadUserPreset :: userPresetNum="+userPresetNum + " equalizerSetting="+ equalizerSetting.toString());
        return equalizerSetting;
    }
    
    private void restoreEQSetting(){
        // Only a pending temp edit is undone: the earlier preset is applied with no explicit
        // levels, and the sliders follow what the service then reports.
        if(mEQPreset == EQUALIZER_PRESET_TEMP){
            mEQPreset = mBackupEQPreset;
            mBackupEQPreset = -1;

            applyEqEffect(mAudioSessionID, mEQPreset, null);
            updateBandSlider(getCurrentEqulizerBands(), true, getResources().getConfiguration().orientation);
            mUserPresetSetting = null;
            mTempPresetSetting = null;
        }
    }

    /**
     * Leaves the temp state by switching to preset, optionally applying it and refreshing the
     * sliders; the spinner is undimmed in every case, so mEQSpinner must already exist.
     */
    private void cancelEQSetting(int preset,boolean applyEffect){
        MLog.d("cancelEQSetting");
        if(mEQPreset == EQUALIZER_PRESET_TEMP){
            mEQPreset = preset;
            mBackupEQPreset = -1;
            if (applyEffect){
                applyEqEffect(mAudioSessionID, mEQPreset, null);
                updateBandSlider(getCurrentEqulizerBands(), true, getResources().getConfiguration().orientation);
            }
            mUserPresetSetting = null;
            mTempPresetSetting = null;
        }
        mEQSpinner.setAlpha(1.0f);
    }

    /**
     * Promotes a pending temp edit to the user preset: stores it, selects the user entry, applies
     * its levels and, unless called for a reset, shows a toast.
     */
    private void saveToUserPresetTempPreset(boolean isResetMode){
        MLog.d("saveToUserPreset");
        if(mEQPreset == EQUALIZER_PRESET_TEMP && mTempPresetSetting != null){
            mEQPreset = mTempPresetSetting.curPreset = (short)EQUALIZER_PRESET_USER;
            mBackupEQPreset = -1;
            saveUserPreset(mEQPreset,mTempPresetSetting);
            mEQSpinner.setSelection(mEQPreset);
            // Rebuilt from the temp string, so the user and temp settings do not share one level
            // array.
            mUserPresetSetting = new Equalizer.Settings(mTempPresetSetting.toString());
            mTempPresetSetting = null;
            
            applyEqEffect(mAudioSessionID, mEQPreset, mUserPresetSetting.bandLevels);
            
            if (!isResetMode)
                Toast.makeText(this, R.string.SettingNotiSaveToUserPreset, Toast.LENGTH_SHORT).show();
        }
        // The spinner is found only once the service has answered.
        if (mEQSpinner != null)
            mEQSpinner.setAlpha(1.0f);
    }

}

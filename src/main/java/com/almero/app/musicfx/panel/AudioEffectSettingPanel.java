/*
 * Runs the sound-effect settings screen for one audio session. It reads the caller's session id
 * and package name, waits for the effect service, then pulls that package's saved settings and the
 * equalizer preset list from the service and pushes them into switches, sliders and spinners. User
 * changes go back through the applyXXEffect helpers, each one service call keyed by package name
 * and session id. The slider listeners, the check listener and the two spinner listeners share
 * per-effect state fields with the setXXXUI methods. A refresh broadcast or a restart re-enables
 * the controls or reloads them.
 */
package com.almero.app.musicfx.panel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.musicfx.R;
import com.almero.app.musicfx.audiofx.AudioEffectManageService;
import com.almero.app.musicfx.audiofx.EQInfoParcel;
import com.almero.app.musicfx.audiofx.SettingParcel;
import com.almero.app.musicfx.common.Global;
import com.almero.app.musicfx.utils.MLog;
import com.almero.app.musicfx.utils.Utils;
import com.almero.app.musicfx.view.EventSpinner;

import java.util.ArrayList;

/**
 * Acts as the check listener for every effect switch; onCheckedChanged tells the switches apart by
 * comparing the button with the stored switch fields, so those fields must point at the current
 * views.
 */
public class AudioEffectSettingPanel extends AudioEffectBasePanel implements CompoundButton.OnCheckedChangeListener {
    /**
     * Broadcast action whose boolean extra "state" re-enables or disables the bass boost,
     * virtualizer and loudness controls; the receiver is registered in onCreate and removed in
     * onDestroy.
     */
    public static final String ACTION_PANEL_UI_REFRESH = "com.almero.app.musicfx.panel.AudioEffectSettingPanel.action.refresh";
    private static final String TAG = "VMusicFX_SettingP";
    /**
     * Spinner position of the user preset entry, set to the preset count plus one once equalizer
     * info arrives. Until then it stays -1, which no spinner position can equal, so the
     * user-preset branch cannot run.
     */
    public static int EQUALIZER_PRESET_USER = -1;
    /**
     * Strengths recorded when a drag starts and updated by user moves; each stop handler sends its
     * value once the finger lifts.
     */
    private int mBassBoostProgress = 0;
    private int mVirtualizerProgress = 0;
    private int mTrebleEnhanceProgress = 0;
    /**
     * True outside a drag. While a drag runs the flag is false, so onProgressChanged only records
     * the value and the service gets one call on release instead of one per step.
     */
    private boolean mVirtualizerByOTG = true;
    private boolean mBassBoostByOTG = true;
    private boolean mTrebleEnhanceByOTG = true;

    /**
     * Gates the user-preset branch of the equalizer spinner: it becomes false in onStop or after
     * the editor is launched, and true again in onRestart or after one blocked selection.
     */
    private boolean mIsChecked = true;

    private EventSpinner mEQSpinner = null;
    private Switch mBassBoostOnOffButton = null;
    private SeekBar mBassBoostSlide = null;
    private Switch mVirtualizerOnOffButton = null;
    private SeekBar mVirtualizerSlide = null;
    private Switch mTrebleEnhanceOnOffButton = null;
    private SeekBar mTrebleEnhanceSlide = null;
    private Spinner mReverbDropdown = null;
    private Switch mLoudnessMaximizerOnOffButton = null;
    /**
     * Settings last read from the service for this package, or a fresh default parcel when the
     * service returned none; the equalizer spinner writes its position into mEQPreset and reads
     * mEQPresetArray when it opens the user preset.
     */
    private SettingParcel mAudioEffectSettingParcel = null;
    /**
     * Preset names and count from the service; while this is null the controls are not filled in
     * and the equalizer spinner list is never built.
     */
    private EQInfoParcel mAudioEffectEQInfoParcel = null;
    private SeekBar.OnSeekBarChangeListener mVirtualizerSliderListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            if(seekBar != null)
            {
                MLog.i(TAG, "VirtualizerProgress onStopTrackingTouch=" + mVirtualizerProgress);
                // The strength recorded during the drag is sent once, and only with the switch on;
                // an off switch means the new position is just kept on the slider.
                if(mVirtualizerOnOffButton != null && mVirtualizerOnOffButton.isChecked())
                {
                    if(mService != null)
                    {
                        applyVTEffect(mVirtualizerProgress, true);
                    }
                }
                // Reset even when nothing was sent, so later changes from code or keys apply right
                // away again.
                mVirtualizerByOTG = true;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            if(seekBar != null)
            {
                mVirtualizerByOTG = false;
                // Seeds the stored strength so a tap without movement still sends the current
                // value on release.
                mVirtualizerProgress = seekBar.getProgress();
                MLog.i(TAG, "onStartTrackingTouch = " + seekBar.getProgress());
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if(seekBar != null)
            {
                MLog.i(TAG, "onProgressChanged = " + progress);
                // Only user moves overwrite the stored strength. Outside a drag the new progress is
                // sent, so a refresh from code sends the strength it shows.
                if(fromUser == true)
                {
                    mVirtualizerProgress = progress;
                }
                // During a drag the flag is false and the service is skipped; example: dragging
                // from 200 to 600 records every step but sends only 600, at release.
                if(mVirtualizerByOTG == true && mVirtualizerOnOffButton != null && mVirtualizerOnOffButton.isChecked())
                {
                    if(mService != null)
                    {
                        applyVTEffect(progress, true);
                    }

                }
            }
        }
    };
    /**
     * Same drag-then-release scheme as the virtualizer slider, driving bass boost through
     * applyBBEffect.
     */
    private SeekBar.OnSeekBarChangeListener mBassBoostSliderListener = new SeekBar.OnSeekBarChangeListener()
    {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            if(seekBar != null)
            {
                MLog.i(TAG, "BassBoostProgress onStopTrackingTouch=" + mBassBoostProgress);
                if(mBassBoostOnOffButton != null && mBassBoostOnOffButton.isChecked())
                {
                    if(mService != null)
                    {
                        applyBBEffect(mBassBoostProgress, true);
                    }
                }
                mBassBoostByOTG = true;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            if(seekBar != null)
            {
                // Blocks per-step sends until onStopTrackingTouch sets the flag back.
                mBassBoostByOTG = false;
                mBassBoostProgress = seekBar.getProgress();
                MLog.i(TAG, "onStartTrackingTouch = ");
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if(seekBar != null)
            {
                MLog.i(TAG, "onProgressChanged = " + progress);
                if(fromUser == true)
                {
                    mBassBoostProgress = progress;
                }
                if(mBassBoostByOTG == true && mBassBoostOnOffButton != null && mBassBoostOnOffButton.isChecked())
                {
                    if(mService != null)
                    {
                        applyBBEffect(progress, true);
                    }
                }
            }
        }
    };
    /**
     * Same scheme for treble enhance; onCreate drops this listener when that effect is
     * unavailable, and initUI then never looks up the treble slider.
     */
    private SeekBar.OnSeekBarChangeListener mTrebleEnhanceSliderListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            if(seekBar != null)
            {
                MLog.i(TAG, "TrebleEnhanceProgress onStopTrackingTouch=" + mTrebleEnhanceProgress);
                if(mTrebleEnhanceOnOffButton != null && mTrebleEnhanceOnOffButton.isChecked())
                {
                    if(mService != null)
                    {
                        applyTEEffect(mTrebleEnhanceProgress, true);
                    }
                }
                mTrebleEnhanceByOTG = true;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            if(seekBar != null)
            {
                mTrebleEnhanceByOTG = false;
                mTrebleEnhanceProgress = seekBar.getProgress();
                MLog.i(TAG, "onStartTrackingTouch = ");
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if(seekBar != null)
            {
                MLog.i(TAG, "onProgressChanged = " + progress);
                if(fromUser == true)
                {
                    mTrebleEnhanceProgress = progress;
                }
                if(mTrebleEnhanceByOTG == true && mTrebleEnhanceOnOffButton != null && mTrebleEnhanceOnOffButton.isChecked())
                {
                    if(mService != null)
                    {
                        applyTEEffect(progress, true);
                    }
                }
            }
        }
    };
    /**
     * Applies the broadcast state to three effects at once, keeping each slider enabled only when
     * its switch is already on; a missing extra counts as false. Treble enhance is not touched
     * here.
     */
    private BroadcastReceiver mUIPanelRefreshListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent != null && intent.getAction() != null)
            {
                MLog.i(TAG, "mUIPanelRefreshListener:" + intent.getAction());
                if(intent.getAction().equals(ACTION_PANEL_UI_REFRESH))
                {
                    boolean state = intent.getBooleanExtra("state", false);
                    // A switch field that is still null counts as off, so the matching slider ends
                    // up disabled.
                    setBassBoostUIEnabler(state, mBassBoostOnOffButton == null ? false : mBassBoostOnOffButton.isChecked());
                    setVitualizerUIEnabler(state, mVirtualizerOnOffButton == null ? false : mVirtualizerOnOffButton.isChecked());
                    setLoudnessMaximizerUIEnabler(state, mLoudnessMaximizerOnOffButton == null ? false : mLoudnessMaximizerOnOffButton.isChecked());
                }
            }
        }
    };

    /**
     * The session id defaults to 0 when the extra is absent. Android only supplies a calling
     * package when the panel was started for a result, and settings are read and written per
     * package name, so an empty name makes the panel report the binding failure and close.
     */
    @Override
    public void initValue(Bundle savedInstanceState)
    {
        // the calling package name is mandatory.
        mAudioSessionID = getIntent().getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0);
        mPackageName = getCallingPackage();
        if (TextUtils.isEmpty(mPackageName))
        {
            Toast.makeText(this,
                    "The calling application must use the startActivityForResult(Intent, int) method to launch the control panel so that its package name is indicated and used by the control panel application to keep track of changes for this particular application.",
                    Toast.LENGTH_SHORT).show();
            setBindingFail();
            finish();
        }
    }

    /**
     * Loads the package's settings and the equalizer info, fills every control, then builds the
     * equalizer spinner's list and listener. A RemoteException leaves both fields as they were,
     * which on first connection means null and the early return below.
     */
    @Override
    public void onEffectServiceConnected()
    {
        MLog.i(TAG, "onServiceConnected mPackageName = " + mPackageName + " mAudioSessionID = " + mAudioSessionID);
        try
        {
            if(mService != null)
            {
                mAudioEffectSettingParcel = mService.getEffectSettingParcel(mPackageName);
                mAudioEffectEQInfoParcel = mService.getEqualizerInfo();
            }
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        // With no equalizer info neither the effect controls nor the preset list are set up here.
        if(mAudioEffectEQInfoParcel == null)
        {
            // The panel stays open after this toast with its controls unfilled and no equalizer
            // list.
            Toast.makeText(this, "CPU Load limit exceeded for Fx Equalizer", Toast.LENGTH_SHORT).show();
            return;
        }
        else
        {
            // The spinner list has the unset entry at 0 and the presets at 1 to N, so the user
            // entry sits at N + 1; example: five presets give position 6.
            EQUALIZER_PRESET_USER = mAudioEffectEQInfoParcel.mNumberOfPresets + 1;

            if(mAudioEffectSettingParcel != null)
            {
                // Each setter sets progress or selection before calling setChecked, and setChecked
                // with this panel as listener reaches onCheckedChanged whenever the state flips,
                // which applies the effect at the strength just shown.
                setEqualizerUI(mAudioSessionID, mAudioEffectSettingParcel.isEqualizer, mAudioEffectSettingParcel.mEQPreset);
                setBassBoostUI(mAudioEffectSettingParcel.isBassBoost, mAudioEffectSettingParcel.mBassBoostStrength);
                setVirtualizerUI(mAudioEffectSettingParcel.isVirtualizer, mAudioEffectSettingParcel.mVirtualizerStrength);
            MLog.d(TAG, "setPresetReverbUI mAudioEffectSettingParcel.mPresetReverbPreset: " + mAudioEffectSettingParcel.mPresetReverbPreset);
                setPresetReverbUI(mAudioEffectSettingParcel.isPresetReverb, mAudioEffectSettingParcel.mPresetReverbPreset);
                setTrebleEnhanceUI(mAudioEffectSettingParcel.isTrebleEnhance, mAudioEffectSettingParcel.mTrebleEnhanceStrength);
                setLoudnessMaximizerUI(mAudioEffectSettingParcel.isLoudnessMaximizer);
            }
            else
            {
                // The preset list and its listener read the defaults from here.
                mAudioEffectSettingParcel = new SettingParcel();
                setEqualizerUI(mAudioSessionID, false, 0);
                // The default strengths are the middle of the 0..1000 slider range set in initUI.
                setBassBoostUI(false, AudioEffectManageService.BASSBOOST_DEFAULT_VALUE);
                setVirtualizerUI(false, AudioEffectManageService.VIRTUALIZER_DEFAULT_VALUE);
                setPresetReverbUI(false, 0);
                setTrebleEnhanceUI(false, AudioEffectManageService.TREBLEENHANCE_DEFAULT_VALUE);
                setLoudnessMaximizerUI(false);
            }

        }

        try
        {
            // Runs after the setters, so the spinner gets its adapter and listener and its
            // selection is set again on the new list; it also runs after a fresh default parcel
            // was created, using that parcel's isEqualizer and mEQPreset.
            displayEQPanelUI(mAudioEffectSettingParcel.isEqualizer, mAudioEffectSettingParcel.mEQPreset);
        }
        catch(RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onEffectServiceDisConnected()
    {
        MLog.i(TAG, "mServiceConnection  onServiceDisconnected");
    }

    @Override
    public void setContentViewOnCreate()
    {
        setContentView(R.layout.music_effect_setting);
    }

    /**
     * Hides the treble and loudness sections when Global reports them unavailable, before initUI
     * wires the sliders, then registers the refresh receiver that onDestroy unregisters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MLog.i(TAG, "onCreate>> isTE?: " + Global.isTEAvailable() + "/ isLM?: " + Global.isLMAvailable());

        if(!Global.isTEAvailable())
        {
            LinearLayout teContainer = (LinearLayout)findViewById(R.id.eqsetting_trebleenhance_layout);
            teContainer.setVisibility(View.GONE);
            mTrebleEnhanceSliderListener = null;
        }
        if(!Global.isLMAvailable())
        {
            LinearLayout llmContainer = (LinearLayout)findViewById(R.id.eqsetting_loudnessmaximizer_layout);
            llmContainer.setVisibility(View.GONE);
        }

        initUI();
        registerReceiver(mUIPanelRefreshListener, new IntentFilter(ACTION_PANEL_UI_REFRESH));
    }

    /**
     * All three sliders use a 0 to 1000 range, the same bound onCheckedChanged sets again;
     * strengths from the service are written to them unscaled.
     */
    private void initUI()
    {
        mBassBoostSlide = (SeekBar)findViewById(R.id.eqsetting_bassboost_slide);
        if(mBassBoostSlide != null)
        {
            mBassBoostSlide.setMax(1000);
            mBassBoostSlide.setOnSeekBarChangeListener(mBassBoostSliderListener);
        }
        mVirtualizerSlide = (SeekBar)findViewById(R.id.eqsetting_virtualizer_slide);
        if(mVirtualizerSlide != null)
        {
            mVirtualizerSlide.setMax(1000);
            mVirtualizerSlide.setOnSeekBarChangeListener(mVirtualizerSliderListener);
        }
        if(Global.isTEAvailable())
        {
            mTrebleEnhanceSlide = (SeekBar)findViewById(R.id.eqsetting_trebleenhance_slide);
            if(mTrebleEnhanceSlide != null)
            {
                mTrebleEnhanceSlide.setMax(1000);
                mTrebleEnhanceSlide.setOnSeekBarChangeListener(mTrebleEnhanceSliderListener);
            }
        }
    }

    @Override
    protected void onStart()
    {
        MLog.i(TAG, "onStart");
        super.onStart();
    }

    /**
     * Reloads settings from the service because they may have changed while the panel was hidden,
     * then reopens the user-preset gate that onStop closed.
     */
    @Override
    protected void onRestart()
    {
        MLog.i(TAG, "onRestart");
        refreshPanelUI();
        mIsChecked = true;
        super.onRestart();
    }

    @Override
    protected void onStop()
    {
        MLog.i(TAG, "onStop");
        // Keeps the user-preset branch from opening the editor while the panel is not visible.
        mIsChecked = false;
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        MLog.i(TAG, "onDestroy");
        unregisterReceiver(mUIPanelRefreshListener);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        MLog.i(TAG, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home button closes the panel; other items go to the superclass, whose result is
        // returned.
        boolean returnValue = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                {
                    finish();
                    break;
                }
            default:
                {
                    returnValue = super.onOptionsItemSelected(item);
                    break;
                }
        }
        return returnValue;
    }

    /**
     * Same load-and-fill as onEffectServiceConnected, but without rebuilding the equalizer spinner
     * or showing a toast; it does nothing while the service is not bound.
     */
    private void refreshPanelUI()
    {
        if(mService != null)
        {
            try
            {
                mAudioEffectSettingParcel = mService.getEffectSettingParcel(mPackageName);
                mAudioEffectEQInfoParcel = mService.getEqualizerInfo();
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
            // Without equalizer info the controls were never set up, as on service connection.
            if(mAudioEffectEQInfoParcel == null)
            {
                return;
            }

            if(mAudioEffectSettingParcel != null)
            {
                setEqualizerUI(mAudioSessionID, mAudioEffectSettingParcel.isEqualizer, mAudioEffectSettingParcel.mEQPreset);
                setBassBoostUI(mAudioEffectSettingParcel.isBassBoost, mAudioEffectSettingParcel.mBassBoostStrength);
                setVirtualizerUI(mAudioEffectSettingParcel.isVirtualizer, mAudioEffectSettingParcel.mVirtualizerStrength);
                setPresetReverbUI(mAudioEffectSettingParcel.isPresetReverb, mAudioEffectSettingParcel.mPresetReverbPreset);
                setTrebleEnhanceUI(mAudioEffectSettingParcel.isTrebleEnhance, mAudioEffectSettingParcel.mTrebleEnhanceStrength);
                setLoudnessMaximizerUI(mAudioEffectSettingParcel.isLoudnessMaximizer);
            }
            else
            {
                mAudioEffectSettingParcel = new SettingParcel();
                setEqualizerUI(mAudioSessionID, false, 0);
                setBassBoostUI(false, AudioEffectManageService.BASSBOOST_DEFAULT_VALUE);
                setVirtualizerUI(false, AudioEffectManageService.VIRTUALIZER_DEFAULT_VALUE);
                setPresetReverbUI(false, 0);
                setTrebleEnhanceUI(false, AudioEffectManageService.TREBLEENHANCE_DEFAULT_VALUE);
                setLoudnessMaximizerUI(false);
            }
        }
    }

    /**
     * The switch follows isEnabled alone, while the slider needs both isEnabled and the switch
     * being on; example: headset connected but effect off leaves the switch usable and the slider
     * greyed.
     */
    private void setVitualizerUIEnabler(boolean isEnabled, boolean isOn)
    {
        if(mVirtualizerOnOffButton != null)
        {
            mVirtualizerOnOffButton.setEnabled(isEnabled);
            mVirtualizerOnOffButton.setFocusable(isEnabled);
        }
        if(mVirtualizerSlide != null)
        {
            mVirtualizerSlide.setEnabled(isEnabled && isOn);
            mVirtualizerSlide.setFocusable(!isEnabled || !isOn ? false : true);
        }
    }

    /**
     * Same rule as the virtualizer enabler, applied to the bass boost switch and slider.
     */
    private void setBassBoostUIEnabler(boolean isEnabled, boolean isOn)
    {
        if(mBassBoostOnOffButton != null)
        {
            mBassBoostOnOffButton.setEnabled(isEnabled);
            mBassBoostOnOffButton.setFocusable(isEnabled);
        }
        if(mBassBoostSlide != null)
        {
            mBassBoostSlide.setEnabled(isEnabled && isOn);
            mBassBoostSlide.setFocusable(!isEnabled || !isOn ? false : true);
        }
    }

    /**
     * Touches only the switch, since loudness has no slider.
     */
    private void setLoudnessMaximizerUIEnabler(boolean isEnabled, boolean isOn)
    {
        if(mLoudnessMaximizerOnOffButton != null)
        {
            mLoudnessMaximizerOnOffButton.setEnabled(!isEnabled);
            mLoudnessMaximizerOnOffButton.setFocusable(!isEnabled ? true : false);
        }
    }

    /**
     * Selects the stored preset on the equalizer spinner without building its list; eqText serves
     * only the range check, and the adapter comes from displayEqSelectSpinner.
     */
    private void setEqualizerUI(int audioSessionID, boolean isOn, int currentValue)
    {
        MLog.i(TAG, "setEqualizerUI onoff = " + isOn + " defaultValue=" + currentValue);
        mEQSpinner = (EventSpinner)findViewById(R.id.eqsetting_equalizer_button);
        if(mEQSpinner != null)
        {
            String[] eqText = new String[mAudioEffectEQInfoParcel.mPresetText.length + 1];
            eqText[0] = getString(R.string.TitleUnSet);
            for (int i = 0; i < mAudioEffectEQInfoParcel.mPresetText.length; i++)
            {
                eqText[i + 1] = mAudioEffectEQInfoParcel.mPresetText[i];
            }

            if (isOn)
            {
                // Shifts by one because position 0 is the unset entry; example: preset 2 with the
                // equalizer on selects position 3.
                currentValue = currentValue + 1;
                // The accepted range is 1 to the name count plus one; example: five names accept 1
                // to 6, and a stored 7 becomes 8 and falls back to the user entry at
                // mNumberOfPresets + 1.
                if (currentValue >= 1 && currentValue < eqText.length + 1)
                {
                    mEQSpinner.setSelection(currentValue);
                }
                else
                {
                    mEQSpinner.setSelection(mAudioEffectEQInfoParcel.mNumberOfPresets + 1);
                }
            }
            else
            {
                mEQSpinner.setSelection(0);
            }
            // The tag keeps the shifted value when on and the unshifted one when off.
            mEQSpinner.setTag(currentValue);
        }
    }

    /**
     * First mirrors isOn onto switch and slider, then, while the service is bound, lets the
     * headset state override enabling through setBassBoostUIEnabler; without the service the
     * switch stays disabled whenever the effect is off.
     */
    private void setBassBoostUI(boolean isOn, int currentValue)
    {
        MLog.i(TAG, "setBassBoostUI onoff = " + isOn + " defaultValue=" + currentValue);
        mBassBoostOnOffButton = (Switch)findViewById(R.id.eqsetting_bassboost_button);
        mBassBoostSlide = (SeekBar)findViewById(R.id.eqsetting_bassboost_slide);
        if(mBassBoostSlide != null)
        {
            // Setting progress also reaches the slider listener, which sends the value at once if
            // the switch is already on from an earlier fill.
            mBassBoostSlide.setProgress(currentValue);
            mBassBoostSlide.setEnabled(isOn);
        }
        if (mBassBoostOnOffButton != null)
        {
            // The listener is attached before setChecked so that a state flip applies the effect.
            mBassBoostOnOffButton.setOnCheckedChangeListener(this);
            mBassBoostOnOffButton.setChecked(isOn);
            mBassBoostOnOffButton.setEnabled(isOn);
            mBassBoostOnOffButton.setFocusable(isOn);
        }

        if(mService != null)
        {
            try
            {
                // Example: with the headset unplugged the switch and slider stay disabled even
                // though bass boost is on.
                boolean isEarjackOn = mService.isHeadsetConnected();
                setBassBoostUIEnabler(isEarjackOn, isOn);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as setBassBoostUI for the virtualizer switch and slider.
     */
    private void setVirtualizerUI(boolean isOn, int currentValue)
    {
        MLog.i(TAG, "setVirtualizerUI onoff = " + isOn + " defaultValue=" + currentValue);
        mVirtualizerOnOffButton = (Switch)findViewById(R.id.eqsetting_virtualizer_button);
        mVirtualizerSlide = (SeekBar)findViewById(R.id.eqsetting_virtualizer_slide);
        if (mVirtualizerSlide != null)
        {
            mVirtualizerSlide.setProgress(currentValue);
            mVirtualizerSlide.setEnabled(isOn);
        }
        if (mVirtualizerOnOffButton != null)
        {
            mVirtualizerOnOffButton.setOnCheckedChangeListener(this);
            mVirtualizerOnOffButton.setChecked(isOn);
            mVirtualizerOnOffButton.setEnabled(isOn);
            mVirtualizerOnOffButton.setFocusable(isOn);
        }

        if(mService != null)
        {
            try
            {
                boolean isEarjackOn = mService.isHeadsetConnected();
                setVitualizerUIEnabler(isEarjackOn, isOn);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike bass boost and the virtualizer, this runs no headset check and leaves the switch's
     * enabled state alone; when Global reports treble enhance unavailable nothing is touched and
     * its view fields stay null.
     */
    private void setTrebleEnhanceUI(boolean isOn, int currentValue)
    {
        if(Global.isTEAvailable())
        {
            MLog.i(TAG, "setTrebleEnhanceUI onoff = " + isOn + " defaultValue=" + currentValue);
            mTrebleEnhanceOnOffButton = (Switch)findViewById(R.id.eqsetting_trebleenhance_button);
            mTrebleEnhanceSlide = (SeekBar)findViewById(R.id.eqsetting_trebleenhance_slide);
            if (mTrebleEnhanceSlide != null)
            {
                mTrebleEnhanceSlide.setProgress(currentValue);
                mTrebleEnhanceSlide.setEnabled(isOn);
            }
            if (mTrebleEnhanceOnOffButton != null)
            {
                mTrebleEnhanceOnOffButton.setOnCheckedChangeListener(this);
                mTrebleEnhanceOnOffButton.setChecked(isOn);
            }
        }
    }

    /**
     * The switch is first enabled only when isOn, then the headset check through
     * setLoudnessMaximizerUIEnabler sets its final state while the service is bound.
     */
    private void setLoudnessMaximizerUI(boolean isOn)
    {
        if(Global.isLMAvailable())
        {
            MLog.i(TAG, "setLoudnessMaximizerUI onoff = " + isOn);
            mLoudnessMaximizerOnOffButton = (Switch)findViewById(R.id.eqsetting_loudnessmaximizer_button);
            if (mLoudnessMaximizerOnOffButton != null)
            {
                mLoudnessMaximizerOnOffButton.setOnCheckedChangeListener(this);
                mLoudnessMaximizerOnOffButton.setChecked(isOn);
                mLoudnessMaximizerOnOffButton.setEnabled(isOn);
                mLoudnessMaximizerOnOffButton.setFocusable(isOn);
            }

            if(mService != null)
            {
                try
                {
                    boolean isEarjackOn = mService.isHeadsetConnected();
                    setLoudnessMaximizerUIEnabler(isEarjackOn, isOn);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setPresetReverbUI(boolean isOn, int currentValue)
    {
        MLog.i(TAG, "setPresetReverbUI onoff = " + isOn + " defaultValue=" + currentValue);
        // Looked up again on each call so the field points at the current view before the posted
        // runnable reads it.
        mReverbDropdown = (Spinner)findViewById(R.id.eqsetting_presetReverb_spinner);
        setPresetReverbSpinner(mReverbDropdown, isOn, currentValue);
    }

    /**
     * Rebuilds the list on each call: the unset entry at 0, then six room and hall presets, so a
     * spinner position goes to the service unchanged as the reverb preset number. The tag holds
     * the item list.
     */
    private void setPresetReverbSpinner(Spinner spinner, boolean isOn, int currentValue)
    {
        if (spinner != null)
        {
            MLog.i(TAG, "setPresetReverbSpinner onoff = " + isOn + " defaultValue=" + currentValue);
            ArrayList<String> spinItems = new ArrayList<String>();
            spinItems.add(getString(R.string.presetReverbTitleUnSet));
            spinItems.add(getString(R.string.presetReverbTitleSmallRoom));
            spinItems.add(getString(R.string.presetReverbTitleMediumRoom));
            spinItems.add(getString(R.string.presetReverbTitleLargerRoom));
            spinItems.add(getString(R.string.presetReverbTitleMediumHall));
            spinItems.add(getString(R.string.presetReverbTitleLargerHall));
            spinItems.add(getString(R.string.presetReverbTitlePlate));

            spinner.setVisibility(View.VISIBLE);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinItems);
            spinner.setAdapter(adapter);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setTag(spinItems);

            // With reverb on the stored preset number is used directly as the position; off
            // selects the unset entry.
            if (isOn)
            {
                spinner.setSelection(currentValue);
            }
            else
            {
                spinner.setSelection(0);
            }

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // A null view makes the selection apply nothing.
                    if (view != null)
                    {
                        MLog.i(TAG, "onSpinChangeSeleced = " + position + " :" + view.toString());
                        if (mService != null)
                        {
                            // Position 0 turns reverb off instead of selecting a preset; example:
                            // choosing position 3 sends preset 3 with enable true.
                            if (position == 0)
                            {
                                applyPREffect(position, false);
                            }
                            else
                            {
                                applyPREffect(position, true);
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
            // Posted so it runs after the spinner has laid out its child views, then tints the
            // first child's text to match whether the spinner is enabled.
            spinner.post(new Runnable()
            {
                public void run()
                {
                    if(mReverbDropdown.isEnabled())
                    {
                        if(mReverbDropdown != null && mReverbDropdown.getChildAt(0) != null)
                            ((TextView)mReverbDropdown.getChildAt(0)).setTextColor(getResources().getColor(R.color.list_main_item_text_color));
                    }
                    else
                    {
                        if(mReverbDropdown != null && mReverbDropdown.getChildAt(0) != null)
                            ((TextView)mReverbDropdown.getChildAt(0)).setTextColor(getResources().getColor(R.color.list_dimmed_item_text_color));
                    }
                }
            });
        }
    }

    /**
     * Fires for user taps and for setChecked from the setXXXUI methods, so refilling the UI sends
     * each effect whose switch flips, at the slider's current progress. If turning an effect on
     * fails, the switch is put back off, which runs this method again with isChecked false and
     * sends that effect off; the slider is disabled as well.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        boolean effectReturn = false;
        if(buttonView != null && mService != null)
        {
            MLog.i(TAG, "onCheckedChanged = " + isChecked);
            Utils.setHapticFeedBack(buttonView, HapticFeedbackConstants.KEYBOARD_TAP);
            // The switch branches only act when their slider field is set, so the slider progress
            // is always there to send.
            if (buttonView.equals(mBassBoostOnOffButton))
            {
                if (mBassBoostSlide != null)
                {
                    mBassBoostSlide.setEnabled(isChecked);
                    mBassBoostSlide.setMax(1000);
                    mBassBoostSlide.setFocusable(isChecked);

                    effectReturn = applyBBEffect(mBassBoostSlide.getProgress(), isChecked);
                    if (isChecked && !effectReturn)
                    {
                        MLog.e(TAG, "mService.setBassBoost() fail");
                        buttonView.setChecked(false);
                        mBassBoostSlide.setEnabled(false);
                        mBassBoostSlide.setFocusable(false);
                    }
                }
            }
            else if (buttonView.equals(mVirtualizerOnOffButton))
            {
                if (mVirtualizerSlide != null)
                {
                    mVirtualizerSlide.setEnabled(isChecked);
                    mVirtualizerSlide.setMax(1000);
                    mVirtualizerSlide.setFocusable(isChecked);

                    effectReturn = applyVTEffect(mVirtualizerSlide.getProgress(), isChecked);
                    if (isChecked && !effectReturn)
                    {
                        MLog.e(TAG, "mService.setVirtualizer() fail");
                        buttonView.setChecked(false);
                        mVirtualizerSlide.setEnabled(false);
                        mVirtualizerSlide.setFocusable(false);
                    }
                }
            }
            else if (buttonView.equals(mTrebleEnhanceOnOffButton))
            {
                if (mTrebleEnhanceSlide != null)
                {
                    mTrebleEnhanceSlide.setEnabled(isChecked);
                    mTrebleEnhanceSlide.setMax(1000);
                    mTrebleEnhanceSlide.setFocusable(isChecked);

                    effectReturn = applyTEEffect(mTrebleEnhanceSlide.getProgress(), isChecked);
                    if (isChecked && !effectReturn)
                    {
                        MLog.e(TAG, "mService.setTrebleEnhance() fail");
                        buttonView.setChecked(false);
                        mTrebleEnhanceSlide.setEnabled(false);
                        mTrebleEnhanceSlide.setFocusable(false);
                    }
                }
            }
            else if (buttonView.equals(mLoudnessMaximizerOnOffButton))
            {
                if (mLoudnessMaximizerOnOffButton != null)
                {
                    // Loudness has no strength control, so 0 is always sent.
                    effectReturn = applyLMEffect(0, isChecked);
                    if (isChecked && !effectReturn)
                    {
                        MLog.e(TAG, "mService.setLoudnessMaximizer() fail");
                        buttonView.setChecked(false);
                    }
                }
            }
        }
    }

    /**
     * Sends a preset index and band levels converted from shorts, with isSaveData as the last
     * flag; returns false when unbound or when the remote call throws. It is called from a
     * background thread by the user-preset branch.
     */
    private boolean setEqualizerBand(int defaultEqPreset, short[] bandData, boolean isSaveData)
    {
        boolean result = false;
        MLog.i(TAG, "setEqualizerBand userPresetNum=" + defaultEqPreset + " onoff:" + isSaveData + " bandLevels=" + bandData);
        if(bandData != null)
        {
            MLog.list("Bands", bandData);
        }
        try
        {
            if (mService != null)
            {
                result = mService.setEqualizer(mPackageName, mAudioSessionID, defaultEqPreset, SettingParcel.convertIntArray(bandData), isSaveData);
                return result;
            }
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Looks up the equalizer spinner again and hands it to displayEqSelectSpinner together with
     * the stored on/off state and preset.
     */
    private void displayEQPanelUI(boolean isOn, int defaultValue) throws RemoteException
    {
        mEQSpinner = (EventSpinner)findViewById(R.id.eqsetting_equalizer_button);
        MLog.d(TAG, "displayEQPanelUI mEQSpinner: " + mEQSpinner);
        displayEqSelectSpinner(mEQSpinner, isOn, defaultValue);
    }

    private void displayEqSelectSpinner(EventSpinner eqSpinner, boolean isOn, int defaultValue)
    {
        if (eqSpinner != null)
        {
            MLog.i(TAG, "displayEqSelectSpinner defaultValue=" + defaultValue +" onoff="+ isOn);
            // Prefers the list from Utils.getEqualizerText and rebuilds it from the service's
            // names when its length is not the name count plus two: the unset entry, each preset,
            // then the user entry. Example: five names require seven entries, positions 0 to 6.
            ArrayList<String> spinItems = Utils.getEqualizerText(getBaseContext(), true, true);
            if(spinItems.size() != mAudioEffectEQInfoParcel.mPresetText.length + 2)
            {
                spinItems.clear();
                spinItems.add(getString(R.string.TitleUnSet));
                for (short i = 0; mAudioEffectEQInfoParcel.mPresetText != null && i < mAudioEffectEQInfoParcel.mPresetText.length; i++)
                {
                    spinItems.add(mAudioEffectEQInfoParcel.mPresetText[i]);
                }
                spinItems.add(getString(R.string.TitleUserPreset));
            }

            eqSpinner.setVisibility(View.VISIBLE);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinItems);
            eqSpinner.setAdapter(adapter);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            eqSpinner.setTag(spinItems);

            if (isOn)
            {
                // Stored preset n maps to position n + 1, the same shift as in setEqualizerUI but
                // without its range fallback.
                eqSpinner.setSelection(defaultValue + 1);
            }
            else
            {
                eqSpinner.setSelection(0);
            }

            eqSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, final int position, long id)
                {
                    MLog.d(TAG, "EventSpinner onSpinChangeSeleced[" + position + "]");
                    if (mService != null)
                    {
                        // Records the raw spinner position in the local parcel; for presets the
                        // service receives position minus one.
                        mAudioEffectSettingParcel.mEQPreset = (short) position;
                        // Position 0 turns the equalizer off; example: with five presets, position
                        // 3 applies preset 2, and position 6 is the user entry.
                        if ( position == 0)
                        {
                            applyEqEffect(position, null, false);
                        }
                        else if (position == EQUALIZER_PRESET_USER)
                        {
                            MLog.i(TAG, "EventSpinner userpreset isChecked: " + mIsChecked);
                            if(mIsChecked)
                            {
                                // The band write runs off the main thread. The editor starts only
                                // if the service accepted it, and it receives the session, package
                                // and user preset index; the gate then stays closed until
                                // onRestart or a blocked selection reopens it.
                                Thread th = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // position - 1 equals mNumberOfPresets, the user preset
                                        // index, and the bands come from the loaded settings.
                                        boolean isOK = setEqualizerBand(position-1, mAudioEffectSettingParcel.mEQPresetArray, true);
                                        if(isOK) {
                                            Intent userIntent = new Intent();
                                            userIntent.setClass(AudioEffectSettingPanel.this, AudioEffectEQPanel.class);
                                            userIntent.putExtra("android.media.extra.AUDIO_SESSION", mAudioSessionID);
                                            userIntent.putExtra("android.media.extra.PACKAGE_NAME", mPackageName);
                                            userIntent.putExtra("mDefaultEqPreset", position - 1);
                                            startActivity(userIntent);
                                            mIsChecked = false;
                                        }
                                    }
                                });
                                th.start();
                            }
                            else
                            {
                                mIsChecked = true;
                            }
                        }
                        else
                        {
                            applyEqEffect(position-1, null, true);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
        }
    }

    /**
     * Callers here pass null band data and rely on the preset index and on/off flag; returns the
     * service result, or false when unbound or when the remote call throws.
     */
    private boolean applyEqEffect(int presetNum, short[] data, boolean onoff)
    {
        boolean result = false;
        MLog.i(TAG, "applyEqEffect mPackageName= " + mPackageName + " userPresetNum= " + presetNum + " audioSessionID=" + mAudioSessionID, true);
        try
        {
            if (mService != null)
            {
                result = mService.setEqualizer(mPackageName, mAudioSessionID, presetNum,  SettingParcel.convertIntArray(data), onoff);
            }
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the service result, or false when unbound or when the remote call throws; the reverb
     * spinner ignores the result.
     */
    private boolean applyPREffect(int presetNum, boolean enable)
    {
        boolean result = false;
        MLog.i(TAG, "applyPREffect mPackageName= " + mPackageName + " userPresetNum= " + presetNum + " audioSessionID=" + mAudioSessionID, true);
        try
        {
            if (mService != null)
            {
                result = mService.setPresetReverb(mPackageName, mAudioSessionID, presetNum, enable);
            }
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Called from the slider listeners and onCheckedChanged; a false result is what makes
     * onCheckedChanged turn the switch back off.
     */
    private boolean applyBBEffect(int strength, boolean onoff)
    {
        boolean result = false;
        MLog.i(TAG, "applyBBEffect mPackageName= " + mPackageName + " strength= " + strength + " audioSessionID=" + mAudioSessionID, true);
        try
        {
            if (mService != null)
            {
                result = mService.setBassBoost(mPackageName, mAudioSessionID, strength, onoff);
            }
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same contract as applyBBEffect, with one more fixed argument passed to the service on every
     * call.
     */
    private boolean applyVTEffect(int strength, boolean onoff)
    {
        boolean result = false;
        MLog.i(TAG, "applyVTEffect mPackageName= " + mPackageName + " strength= " + strength + " audioSessionID=" + mAudioSessionID, true);
        try
        {
            if (mService != null)
            {
                result = mService.setVirtualizer(mPackageName, mAudioSessionID, strength, onoff, 3);
            }
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same contract as applyBBEffect, for treble enhance.
     */
    private boolean applyTEEffect(int strength, boolean onoff)
    {
        boolean result = false;
        MLog.i(TAG, "applyTEEffect mPackageName= " + mPackageName + " strength= " + strength + " audioSessionID=" + mAudioSessionID, true);
        try
        {
            if (mService != null)
            {
                result = mService.setTrebleEnhance(mPackageName, mAudioSessionID, strength, onoff);
            }
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same contract as applyBBEffect; onCheckedChanged always passes strength 0.
     */
    private boolean applyLMEffect(int strength, boolean onoff)
    {
        boolean result = false;
        MLog.i(TAG, "applyLMEffect mPackageName= " + mPackageName + " strength= " + strength + " audioSessionID=" + mAudioSessionID, true);
        try
        {
            if (mService != null)
            {
                result = mService.setLoudnessMaximizer(mPackageName, mAudioSessionID, strength, onoff);
            }
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        return result;
    }
}

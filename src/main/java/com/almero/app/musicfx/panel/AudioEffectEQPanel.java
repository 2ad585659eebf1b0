/*
 * Shows an equalizer screen whose preset spinner and per-band vertical sliders drive the effect
 * service held by the base panel. Preset ids 0 to N-1 are the service's built-in presets, N is the
 * user preset and N+1 is a temporary one; N is known only after the service connects and reports
 * its preset count. Dragging a slider on a built-in preset moves the screen into the temporary
 * preset, seeded from the current bands. Releasing a slider sends the levels to the service. The
 * temporary preset becomes the user preset on back, on stop or on reset. User presets are kept in
 * private shared preferences, keyed by package name and preset id, behind an in-memory table.
 */
package com.almero.app.musicfx.panel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.musicfx.R;
import com.almero.app.musicfx.audiofx.EQInfoParcel;
import com.almero.app.musicfx.audiofx.SettingParcel;
import com.almero.app.musicfx.common.Global;
import com.almero.app.musicfx.common.NXPGlobal;
import com.almero.app.musicfx.common.QSoundGlobal;
import com.almero.app.musicfx.effect.EffectEqualizer;
import com.almero.app.musicfx.effect.EffectEqualizer.Settings;
import com.almero.app.musicfx.utils.MLog;
import com.almero.app.musicfx.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class AudioEffectEQPanel extends AudioEffectBasePanel {

    /**
     * Bundle and intent keys for the preset id, the string form of the temporary settings, and the
     * built-in preset that was active before the temporary one.
     */
    public static final String EXTRAS_DEFAULT_EQ_PRESET = "mDefaultEqPreset";
    public static final String EXTRAS_DEFAULT_EQ_TEMPSETTING = "mTempEQSettingData";
    public static final String EXTRAS_DEFAULT_EQ_BACKUP_PRESET = "mBackupEqPreset";
    /**
     * Both ids stay -1 until onEffectServiceConnected sets them to the service's preset count and
     * that count plus one. Being static, they are shared by every instance of this panel.
     */
    public static int EQUALIZER_PRESET_USER = -1;
    public static int EQUALIZER_PRESET_TEMP = -1;

    /**
     * Message that the handler receives once the click lock set by setItemClickLock expires.
     */
    private static final int MSG_RELEASE_CLICK_LOCK = 1;

    /**
     * Time of the last accepted onProgressChanged update. It is static, so one 200 ms throttle
     * covers all sliders and all instances.
     */
    private static long timestamp = 0;
    /**
     * Progress value at which setBandSlideThumb shows the "max" thumb image, computed by
     * getBandSlideMaxValue.
     */
    private int mSlideMaxValue = 0;
    /**
     * Active preset id: a built-in index, EQUALIZER_PRESET_USER, EQUALIZER_PRESET_TEMP, or -1 when
     * the intent gave none.
     */
    private int mEQPreset = -1;
    /**
     * Built-in preset that was active when a slider touch switched to the temporary preset.
     * restoreEQSetting returns to it; it is -1 otherwise.
     */
    private int mBackupEQPreset = -1;

    /**
     * Offset between slider progress and band level, equal to half the level range. With a range
     * of [-1500, 1500] it is 1500, so progress 2000 means level 500.
     */
    private int mEQMidLevel = 0;
    /**
     * True while a menu click is being ignored. It is set by setItemClickLock and cleared by the
     * handler.
     */
    private boolean mClickLock = false;
    /**
     * Set on any slider release. onStop reads it to decide whether to show the "saved to user
     * preset" toast.
     */
    private boolean mSeekBarChanged = false;

    private Spinner mEQSpinner = null;
    private LinearLayout mEqBandsGroupLayout = null;
    /**
     * One slider per band, indexed by band number. On NXP the first bands are skipped, so their
     * slots stay null.
     */
    private SeekBar[] mVeticalSeekBarArray = null;

    // from service
    private EQInfoParcel mAudioEffectEQInfoParcel = null;

    // user preset setting data
    private Settings mUserPresetSetting = null;
    // temp preset setting data
    private Settings mTempPresetSetting = null;

    /**
     * Cache of user presets by preset id, filled by saveUserPreset and loadUserPreset so that
     * shared preferences are parsed at most once per id.
     */
    private HashMap<Integer, EffectEqualizer.Settings> mEqualizerUserPresetTable = new HashMap<Integer, EffectEqualizer.Settings>();

    /**
     * Shared by all band sliders. Each slider's tag holds its band index as a Short, set in
     * displayBandSlider.
     */
    private OnSeekBarChangeListener mCustomVerticalSeekBarListener = new OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The tag is the band index; the slider's progress maps to a level by subtracting
            // mEQMidLevel.
            short index = (Short) seekBar.getTag();
            // While dragging, levels are stored at most once per 200 ms and never sent to the
            // service. onStopTrackingTouch stores and applies the final value.
            if (System.currentTimeMillis() - timestamp >= 200) {
                timestamp = System.currentTimeMillis();

                if (mEQPreset == EQUALIZER_PRESET_USER) {
                    if (mUserPresetSetting != null) {
                        mUserPresetSetting.bandLevels[index] = (short) (progress - mEQMidLevel);
                        MLog.i("VMusicFX_EQP", "mUserPresetSetting.bandLevels[" + index + "]="
                                + mUserPresetSetting.bandLevels[index]);
                    }
                } else if (mEQPreset == EQUALIZER_PRESET_TEMP) {
                    if (mTempPresetSetting != null) {
                        mTempPresetSetting.bandLevels[index] = (short) (progress - mEQMidLevel);
                        MLog.i("VMusicFX_EQP", "mTempPresetSetting.bandLevels[" + index + "]="
                                + mTempPresetSetting.bandLevels[index]);
                    }
                }
            }
        }

        // Runs when a finger lands on a slider, before any progress change, so the preset switch
        // below happens before the levels are edited.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Passing half of mSlideMaxValue selects the plain thumb while dragging; for example,
            // 750 against a max of 1500 matches neither the max case nor zero.
            short index = (Short) seekBar.getTag();
            // Update slide image
            setBandSlideThumb(mVeticalSeekBarArray[index], mSlideMaxValue / 2, mSlideMaxValue);

            // Touching a slider on a built-in preset switches to a temp preset
            // seeded with the current band levels
            if (mEQPreset < EQUALIZER_PRESET_USER) {
                // The seed levels come from the service, because the active preset is built-in
                // here.
                int[] bands = getCurrentEqulizerBands();
                if (bands != null) {
                    // The chained assignment below sets both the panel's preset and the settings'
                    // curPreset to the TEMP id.
                    mTempPresetSetting = new Settings();
                    mBackupEQPreset = mEQPreset;
                    mEQPreset = mTempPresetSetting.curPreset = (short) EQUALIZER_PRESET_TEMP;
                    // The spinner shows the "User Preset" entry, dimmed to mark the edit as
                    // temporary. Its listener ignores this USER selection because the preset is
                    // already TEMP.
                    mEQSpinner.setSelection(EQUALIZER_PRESET_USER);
                    mEQSpinner.setAlpha(0.5f);

                    // The array is sized by the service's band count. Bands missing from the seed
                    // are padded with 0; for example, 5 bands with a 3-value seed give [b0, b1,
                    // b2, 0, 0].
                    mTempPresetSetting.numBands = mAudioEffectEQInfoParcel.mNumberOfBands;
                    mTempPresetSetting.bandLevels = new short[mTempPresetSetting.numBands];
                    for (int i = 0; mTempPresetSetting.bandLevels != null
                            && i < mTempPresetSetting.bandLevels.length; i++) {
                        if (i < bands.length) {
                            mTempPresetSetting.bandLevels[i] = (short) bands[i];
                        } else {
                            mTempPresetSetting.bandLevels[i] = 0;
                        }
                    }
                }
            }

            if (mEQPreset == EQUALIZER_PRESET_USER) {
                if (mUserPresetSetting != null) {
                    MLog.i("VMusicFX_EQP",
                            "onStartTrackingTouch[" + index + "]="
                                    + mUserPresetSetting.bandLevels[index]);
                }
            } else if (mEQPreset == EQUALIZER_PRESET_TEMP) {
                if (mTempPresetSetting != null) {
                    MLog.i("VMusicFX_EQP", "EQUALIZER_PRESET_TEMP onStartTrackingTouch[" + index + "]="
                            + mTempPresetSetting.bandLevels[index]);
                }
            }

            // Refreshes the menu so that the reset button becomes enabled for the user or
            // temporary preset.
            invalidateOptionsMenu();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // On release, the thumb image is chosen from the final progress, so the max or min
            // image appears only at those exact values.
            short index = (Short) seekBar.getTag();
            // Update slide image
            setBandSlideThumb(mVeticalSeekBarArray[index], seekBar.getProgress(), mSlideMaxValue);

            mSeekBarChanged = true;
            if (mEQPreset == EQUALIZER_PRESET_USER) {
                if (mUserPresetSetting != null) {
                    // The final level is stored here, since the throttled onProgressChanged may
                    // have skipped the last movement.
                    mUserPresetSetting.bandLevels[index] = (short) (seekBar.getProgress() - mEQMidLevel);
                    MLog.i("VMusicFX_EQP", "onStopTrackingTouch[" + index + "]="
                            + mUserPresetSetting.bandLevels[index]);
                    applyEqEffect(mAudioSessionID, mEQPreset, mUserPresetSetting.bandLevels);

                    // User preset edits are persisted on every release; temporary edits are
                    // persisted only when saveToUserPresetTempPreset commits them.
                    saveUserPreset(mEQPreset, mUserPresetSetting);
                }
            } else if (mEQPreset == EQUALIZER_PRESET_TEMP) {
                if (mTempPresetSetting != null) {
                    mTempPresetSetting.bandLevels[index] = (short) (seekBar.getProgress() - mEQMidLevel);
                    MLog.i("VMusicFX_EQP", "onStopTrackingTouch[" + index + "]="
                            + mTempPresetSetting.bandLevels[index]);
                    applyEqEffect(mAudioSessionID, mEQPreset, mTempPresetSetting.bandLevels);
                }
            }

        }
    };

    /**
     * Handles only the click-lock release scheduled by setItemClickLock.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_RELEASE_CLICK_LOCK:
                    MLog.i("VMusicFX_EQP", "EQPanel main handler get msg: Release Item Lock !");
                    mClickLock = false;
                    break;
            }
        }
    };

    @Override
    public void initValue(Bundle savedInstanceState) {
        // Reads the session id, package name and preset either from the saved state or from the
        // launching intent. Called by the base panel before the service connects.
        Intent activityIntent = null;
        if (savedInstanceState != null) {
            MLog.i("VMusicFX_EQP", "onCreate savedInstanceState: " + savedInstanceState);
            // Restores state written by onSaveInstanceState. The temp settings are rebuilt from
            // their string form, which is saved only for a TEMP preset; in a new process the TEMP
            // id is not known until the service connects.
            mEQPreset = savedInstanceState.getInt(EXTRAS_DEFAULT_EQ_PRESET);
            mAudioSessionID = savedInstanceState.getInt(AudioEffect.EXTRA_AUDIO_SESSION);
            mPackageName = savedInstanceState.getString(AudioEffect.EXTRA_PACKAGE_NAME);

            mBackupEQPreset = savedInstanceState.getInt(EXTRAS_DEFAULT_EQ_BACKUP_PRESET);
            if (savedInstanceState.getString(EXTRAS_DEFAULT_EQ_TEMPSETTING) != null) {
                mTempPresetSetting = new Settings(
                        savedInstanceState.getString(EXTRAS_DEFAULT_EQ_TEMPSETTING));
            }
        } else {
            activityIntent = getIntent();
            if (activityIntent != null) {
                MLog.i("VMusicFX_EQP", "onCreate getIntent() activityIntent: " + activityIntent);
                // A missing session id or preset becomes -1. A preset of -1 is later replaced by
                // the preset the service has stored for the package.
                mAudioSessionID = activityIntent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1);
                mEQPreset = activityIntent.getIntExtra(EXTRAS_DEFAULT_EQ_PRESET, -1);
                mPackageName = activityIntent.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME);

                // A fresh launch starts with no temporary edit to restore.
                mBackupEQPreset = -1;
                mTempPresetSetting = null;
            }
        }
        MLog.i("VMusicFX_EQP", "savedInstanceState: mEQPreset=" + mEQPreset + " mAudioSessionID="
                + mAudioSessionID + " mPackageName=" + mPackageName + " mBackupEQPreset="
                + mBackupEQPreset + " mTempPresetSetting:" + mTempPresetSetting);
    }

    @Override
    public void onEffectServiceConnected() {
        // Runs once the service is bound. Only from here on are the preset ids and band info
        // known, and only then can the UI be built.
        MLog.i("VMusicFX_EQP", "onServiceConnected mService= " + mService);
        if (mService != null) {
            try {
                mAudioEffectEQInfoParcel = mService.getEqualizerInfo();
                // A null info parcel means the service could not give an equalizer, so the screen
                // closes.
                if (mAudioEffectEQInfoParcel == null) {
                    Toast.makeText(this, "CPU Load limit exceeded for Fx Equalizer",
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    SettingParcel audioEffectSetting = mService.getEffectSettingParcel(mPackageName);
                    // The user preset is placed just after the built-in presets, matching the
                    // spinner's last entry, and the temporary preset after that.
                    EQUALIZER_PRESET_USER = mAudioEffectEQInfoParcel.mNumberOfPresets;
                    EQUALIZER_PRESET_TEMP = mAudioEffectEQInfoParcel.mNumberOfPresets + 1;

                    // Only an unset preset falls back to the one the service holds for this
                    // package.
                    if (mEQPreset == -1 && audioEffectSetting != null) {
                        mEQPreset = audioEffectSetting.mEQPreset;
                    }

                    MLog.i("VMusicFX_EQP", "mAudioEffectEQInfoParcel=" + mAudioEffectEQInfoParcel.toString());
                    MLog.i("VMusicFX_EQP", "mEQPreset = " + mEQPreset);

                    displayEQPanelUI(mEQPreset);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onEffectServiceDisConnected() {
        MLog.i("VMusicFX_EQP", "mServiceConnection  onServiceDisconnected");
    }

    @Override
    public void setContentViewOnCreate() {
        setContentView(R.layout.music_effect_eq_setting);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MLog.i("VMusicFX_EQP", "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_userpreset_reset, menu);
        return true;
    }

    /**
     * Enables the reset button only for the user or temporary preset. Its click listener is
     * attached again each time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MLog.i("VMusicFX_EQP", "onPrepareOptionsMenu");
        MenuItem item = menu.findItem(R.id.menu_userpreset_reset);
        Button btn = (Button) item.getActionView().findViewById(R.id.userpreset_reset_btn);

        if ((mEQPreset == EQUALIZER_PRESET_USER) | (mEQPreset == EQUALIZER_PRESET_TEMP)) {
            btn.setEnabled(true);
        } else {
            btn.setEnabled(false);
        }

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MLog.i("VMusicFX_EQP", "onOptionsItemSelected menu_userpreset_reset");
                resetBandSlider();
            }
        });

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MLog.i("VMusicFX_EQP", "onOptionsItemSelected");
        boolean result = false;

        // The first click within a 1000 ms window locks out the next ones; for example, two taps
        // 300 ms apart act once.
        if (setItemClickLock(1000)) {
            return result;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation discards temporary edits. restoreEQSetting switches back to the
                // built-in preset first, so onStop finds no temporary preset to commit.
                restoreEQSetting();
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Returns the lock state from before the call; true means the caller should ignore the click.
     * A positive time locks only if unlocked and schedules the release. A time of 0 cancels any
     * pending release and unlocks at once.
     */
    protected boolean setItemClickLock(int lockTime) {
        boolean lockBackUp = mClickLock;
        if (!mClickLock && lockTime > 0) {
            mClickLock = true;
            mHandler.sendEmptyMessageDelayed(MSG_RELEASE_CLICK_LOCK, lockTime);
        } else if (lockTime == 0) {
            mHandler.removeMessages(MSG_RELEASE_CLICK_LOCK);
            mClickLock = false;
        }
        return lockBackUp;
    }

    /**
     * Zeroes every band of the current user or temporary preset, then saves it and applies it. The
     * sliders are redrawn at level 0.
     */
    private void resetBandSlider() {
        // The returned object may be the entry cached in mEqualizerUserPresetTable, so zeroing it
        // also changes the cached preset.
        Settings tempSettings = loadUserPreset(mEQPreset);
        // All-zero levels used only to redraw the sliders; an int array starts filled with zeros.
        int[] tempBand = new int[tempSettings.numBands];
        for (int i = 0; i < tempBand.length; i++) {
            tempSettings.bandLevels[i] = 0;
        }
        if (mEQPreset == EQUALIZER_PRESET_TEMP) {
            mTempPresetSetting = tempSettings;
            // Resetting a temporary preset also commits it as the user preset, and that call
            // applies the effect.
            saveToUserPresetTempPreset();
        } else if (mEQPreset == EQUALIZER_PRESET_USER) {
            mUserPresetSetting = tempSettings;
            applyEqEffect(mAudioSessionID, EQUALIZER_PRESET_USER, tempSettings.bandLevels);
            saveUserPreset(mEQPreset, tempSettings);
        }

        displayBandSlider(tempBand, true, getResources().getConfiguration().orientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MLog.i("VMusicFX_EQP", "onCreate");
    }

    @Override
    protected void onStart() {
        super.onStart();
        MLog.i("VMusicFX_EQP", "onStart");
    }

    @Override
    protected void onStop() {
        // A rotation or other configuration change keeps the temporary edit pending; any other
        // stop commits it as the user preset.
        if (!isChangingConfigurations()) {
            saveToUserPresetTempPreset();
        }

        if (isFinishing()) {
            // After a temporary commit the preset is USER, so the toast also shows when that
            // commit happened in this same onStop.
            if (mSeekBarChanged && mEQPreset == EQUALIZER_PRESET_USER) {
                Toast.makeText(this, R.string.SettingNotiSaveToUserPreset, Toast.LENGTH_SHORT)
                        .show();
            }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        MLog.i("VMusicFX_EQP", "onDestroy");
        // The listener is dropped so that sliders still holding it cannot reach this activity
        // after destruction.
        mCustomVerticalSeekBarListener = null;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        MLog.i("VMusicFX_EQP", "onSaveInstanceState");

        outState.putInt(EXTRAS_DEFAULT_EQ_PRESET, mEQPreset);
        outState.putInt(AudioEffect.EXTRA_AUDIO_SESSION, mAudioSessionID);
        outState.putString(AudioEffect.EXTRA_PACKAGE_NAME, mPackageName);

        outState.putInt(EXTRAS_DEFAULT_EQ_BACKUP_PRESET, mBackupEQPreset);
        // The temporary settings are saved as the string that the Settings(String) constructor in
        // initValue parses.
        if (mEQPreset == EQUALIZER_PRESET_TEMP && mTempPresetSetting != null) {
            outState.putString(EXTRAS_DEFAULT_EQ_TEMPSETTING, mTempPresetSetting.toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        MLog.i("VMusicFX_EQP", "onBackPressed()");
        // With a pending temporary edit, the first back press only commits it and keeps the screen
        // open. The preset is then USER, so the next press goes to super and finishes.
        if (mEQPreset == EQUALIZER_PRESET_TEMP && mTempPresetSetting != null) {
            saveToUserPresetTempPreset();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Rebuilds the spinner and sliders so that the band layout for the new orientation is
     * inflated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        MLog.i("VMusicFX_EQP", "onConfigurationChanged()");
        try {
            displayEQPanelUI(mEQPreset);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Binds the spinner to the given preset and rebuilds the sliders from the current bands. It
     * needs the info parcel from the service, and a TEMP preset needs mTempPresetSetting to be
     * set.
     */
    private void displayEQPanelUI(int defaultValue) throws RemoteException {
        mEQSpinner = (Spinner) findViewById(R.id.eqsetting_equalizer_spinner);
        mEQSpinner.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // A temporary preset has no spinner entry of its own, so it is shown as the dimmed user
        // entry. Its levels are sent again to the service.
        if (defaultValue == EQUALIZER_PRESET_TEMP) {
            displayEqSelectSpinner(mEQSpinner, EQUALIZER_PRESET_USER);
            mEQSpinner.setAlpha(0.5f);
            applyEqEffect(mAudioSessionID, mEQPreset, mTempPresetSetting.bandLevels);
        } else {
            displayEqSelectSpinner(mEQSpinner, defaultValue);
        }
        displayBandSlider(getCurrentEqulizerBands(), true, getResources().getConfiguration().orientation);

    }

    /**
     * Fills the spinner with the preset names, selects defaultValue and installs the listener that
     * switches presets.
     */
    private void displayEqSelectSpinner(Spinner eqSpinner, int defaultValue) {
        if (eqSpinner != null) {
            MLog.i("VMusicFX_EQP", "displayEqSelectSpinner defaultValue=" + defaultValue);
            ArrayList<String> spinItems = Utils.getEqualizerText(getBaseContext(), false, true);
            // The list from Utils is kept only when it has one entry per service preset plus the
            // user entry; otherwise it is rebuilt from the service's names with the user title
            // appended.
            if (spinItems.size() != mAudioEffectEQInfoParcel.mPresetText.length + 1) {
                spinItems.clear();
                for (short i = 0; mAudioEffectEQInfoParcel.mPresetText != null
                        && i < mAudioEffectEQInfoParcel.mPresetText.length; i++) {
                    spinItems.add(mAudioEffectEQInfoParcel.mPresetText[i]);
                }
                spinItems.add(getString(R.string.TitleUserPreset));
            }
            eqSpinner.setVisibility(View.VISIBLE);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, spinItems);
            eqSpinner.setAdapter(adapter);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            eqSpinner.setTag(spinItems);
            eqSpinner.setSelection(defaultValue);
            eqSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                    MLog.i("VMusicFX_EQP", "onSpinChangeSeleced[" + position + "]");

                    // This case is the programmatic selection made when a slider touch enters the
                    // temporary preset, so the temporary levels are kept.
                    if (position == EQUALIZER_PRESET_USER && mEQPreset == EQUALIZER_PRESET_TEMP) {
                        // do nothing...
                    } else {
                        if (mService != null) {

                            // Leaving a temporary preset clears it without applying, since the new
                            // preset is applied just below.
                            cancelEQSetting(position, false);
                            mEQPreset = (short) position;
                            if (position == EQUALIZER_PRESET_USER) {
                                // The user preset comes from the cache, from preferences or as all
                                // zeros, and its levels are sent. A built-in preset is sent with
                                // null levels so that the service uses the preset itself.
                                mUserPresetSetting = loadUserPreset(position);
                                applyEqEffect(mAudioSessionID, position,
                                        mUserPresetSetting.bandLevels);
                            } else {
                                mUserPresetSetting = null;
                                applyEqEffect(mAudioSessionID, position, null);
                            }
                            if (view != null) {
                                // The slider refresh waits until after layout. Sliders are created
                                // on first use and otherwise moved to the new levels.
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mVeticalSeekBarArray == null) {
                                            displayBandSlider(getCurrentEqulizerBands(),
                                                    true, getResources().getConfiguration().orientation);
                                        } else {
                                            updateBandSlider(getCurrentEqulizerBands(), true,
                                                    getResources().getConfiguration().orientation);
                                        }
                                    }
                                });
                            }

                            invalidateOptionsMenu();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapter) {
                    MLog.i("VMusicFX_EQP", "onNothingSelected[" + adapter + "]");
                }
            });
        }
    }

    /**
     * Moves the existing sliders to the given levels without inflating views again, and attaches
     * or detaches the shared listener. Null band slots, such as those skipped on NXP, are left
     * alone.
     */
    private void updateBandSlider(int[] band, boolean isEditable, int orientation) {
        MLog.i("VMusicFX_EQP", "updateBandSlider");
        if (band != null) {
            band = checkBandLevel(band);

            short minEQLevel = mAudioEffectEQInfoParcel.mBandLevelRange[0];
            short maxEQLevel = mAudioEffectEQInfoParcel.mBandLevelRange[1];
            // Same offset as mEQMidLevel. For example, a range of [-1200, 1200] gives 1200, so
            // level -300 sets progress 900.
            int midEQLevel = (maxEQLevel - minEQLevel) / 2;

            MLog.list("band", band);

            for (int i = 0; i < band.length; i++) {
                if (mVeticalSeekBarArray != null && mVeticalSeekBarArray[i] != null) {
                    if (isEditable) {
                        mVeticalSeekBarArray[i].setOnSeekBarChangeListener(mCustomVerticalSeekBarListener);
                    } else {
                        mVeticalSeekBarArray[i].setOnSeekBarChangeListener(null);
                    }

                    mVeticalSeekBarArray[i].setProgress(band[i] + midEQLevel);
                    mVeticalSeekBarArray[i].setEnabled(isEditable);
                }
            }
        }
    }

    /**
     * Clears the band container and inflates one slider layout per band, from the landscape or
     * portrait resource. Each slider shows its center frequency. It sets mEQMidLevel,
     * mSlideMaxValue and mVeticalSeekBarArray, which the listener and updateBandSlider rely on.
     */
    private void displayBandSlider(int[] band, boolean isEditable, int orientation) {
        MLog.i("VMusicFX_EQP", "displayBandSlider band: " + band);
        short maxEQLevel;
        short minEQLevel;

        if (band != null) {
            band = checkBandLevel(band);

            minEQLevel = mAudioEffectEQInfoParcel.mBandLevelRange[0];
            maxEQLevel = mAudioEffectEQInfoParcel.mBandLevelRange[1];

            mEQMidLevel = (maxEQLevel - minEQLevel) / 2;
            mSlideMaxValue = getBandSlideMaxValue(mEQMidLevel);

            int seekbarResourceID = 0;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                seekbarResourceID = R.layout.vertical_seekbar_land;
            } else {
                seekbarResourceID = R.layout.vertical_seekbar;
            }

            mEqBandsGroupLayout = (LinearLayout) findViewById(R.id.body_vertival_slide_group);

            mEqBandsGroupLayout.removeAllViews();
            mEqBandsGroupLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
            mEqBandsGroupLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);
            mEqBandsGroupLayout.setBackgroundResource(R.color.setting_background);

            short bands = (short) band.length;
            short bandStartNum = 0;
            // On NXP, the first EQUALIZER_BAND_NUM_EXCLUDE bands get no slider.
            if (Global.isNXPSolution()) {
                bandStartNum = NXPGlobal.EQUALIZER_BAND_NUM_EXCLUDE;
            }

            LinearLayout eqBandsLayout = new LinearLayout(this);
            LayoutParams eqBandsLayoutParmas = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            eqBandsLayout.setLayoutParams(eqBandsLayoutParmas);
            eqBandsLayout.setOrientation(LinearLayout.HORIZONTAL);
            eqBandsLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
            eqBandsLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);

            // The array is sized for all bands so that a slider's tag can index it directly.
            mVeticalSeekBarArray = new SeekBar[bands];
            for (short i = bandStartNum; i < bands; i++) {
                LayoutInflater inflater = LayoutInflater.from(this);
                LinearLayout eqBarlayout = (LinearLayout) inflater.inflate(seekbarResourceID,
                        null);

                SeekBar bar = (SeekBar) eqBarlayout.findViewById(R.id.eq_slider);

                if (bar != null) {
                    mVeticalSeekBarArray[i] = bar;

                    // Progress runs from 0 to the width of the level range, and a level is shown
                    // at level plus the midpoint.
                    bar.setMax(maxEQLevel - minEQLevel);
                    bar.setProgress(band[i] + mEQMidLevel);
                    bar.setTag(Short.valueOf(i));
                    bar.setEnabled(isEditable);

                    // Update slide image
                    setBandSlideThumb(bar, band[i] + mEQMidLevel, mSlideMaxValue);

                    bar.setFocusable(false);

                    MLog.i("VMusicFX_EQP", "displayBandSlider setEnabled");

                    if (isEditable) {
                        bar.setOnSeekBarChangeListener(mCustomVerticalSeekBarListener);
                    }
                }

                TextView freqTextView = (TextView) eqBarlayout.findViewById(R.id.text_eq_band);
                TextView freqTextUnitView = (TextView) eqBarlayout.findViewById(R.id.text_eq_band_unit);

                String szBandCenterFreq = "";
                // The center frequency is divided by 1000 and, from 1000 up, divided again and
                // labelled KHz. For example, 14000000 gives 14000, shown as "14.0" KHz, and 60000
                // gives "60" Hz.
                float bandCenterFreq = (mAudioEffectEQInfoParcel.mCenterFreq[i] / 1000);

                if (bandCenterFreq >= 1000) {
                    szBandCenterFreq = "" + (bandCenterFreq / 1000);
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

            MLog.i("VMusicFX_EQP", "displayBandSlider over");
        }
    }

    /**
     * Only on NXP, clamps each level into the service's range, writing into the given array, which
     * is also returned. For example, with range [-1500, 1500], -2000 becomes -1500 and 1800
     * becomes 1500.
     */
    private int[] checkBandLevel(int[] band) {
        if (Global.isNXPSolution()) {
            if (mAudioEffectEQInfoParcel != null && mAudioEffectEQInfoParcel.mBandLevelRange != null) {
                for (int i = 0; i < band.length; i++) {
                    if (band[i] < 0 && band[i] < mAudioEffectEQInfoParcel.mBandLevelRange[0]) {
                        band[i] = mAudioEffectEQInfoParcel.mBandLevelRange[0];
                    }

                    if (band[i] > 0 && band[i] > mAudioEffectEQInfoParcel.mBandLevelRange[1]) {
                        band[i] = mAudioEffectEQInfoParcel.mBandLevelRange[1];
                    }
                }
            }
        }
        MLog.list("VMusicFX_EQP", band, "checkBandLevel", true);
        return band;
    }

    /**
     * Sends the preset and levels to the service for this package and session. It returns the
     * service's answer, or false when the service is missing or the call throws. Null levels are
     * used for built-in presets.
     */
    private boolean applyEqEffect(int audioSessionID, int userPresetNum, short[] bandLevels) {
        MLog.i("VMusicFX_EQP", "applyEqEffect" + " mPackageName= " + mPackageName + " userPresetNum= "
                + userPresetNum + " audioSessionID=" + audioSessionID);
        MLog.list("VMusicFX_EQP", bandLevels, "applyEqEffect", true);
        try {
            if (mService != null) {
                return mService.setEqualizer(mPackageName, audioSessionID, userPresetNum,
                        SettingParcel.convertIntArray(bandLevels), true);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * For the user or temporary preset, levels come from the in-memory settings, falling back to
     * loadUserPreset. For a built-in preset they are read from the service for the session. The
     * result is null when nothing is available.
     */
    public int[] getCurrentEqulizerBands() {
        int[] bands = null;
        if (mEQPreset == EQUALIZER_PRESET_USER || mEQPreset == EQUALIZER_PRESET_TEMP) {
            Settings setting = null;
            if (mEQPreset == EQUALIZER_PRESET_USER) {
                MLog.i("getCurrentEqulizerBands(): get from user setting");
                setting = mUserPresetSetting;
            } else if (mEQPreset == EQUALIZER_PRESET_TEMP) {
                MLog.i("getCurrentEqulizerBands(): get from temp setting");
                setting = mTempPresetSetting;
            }

            if (setting == null || setting.bandLevels == null) {
                MLog.i("getCurrentEqulizerBands(): get from saved data");
                setting = loadUserPreset(mEQPreset);
            }

            if (setting != null && setting.bandLevels != null) {
                bands = new int[setting.bandLevels.length];
                for (int i = 0; i < setting.bandLevels.length; i++) {
                    bands[i] = setting.bandLevels[i];
                }
            }
        } else {
            try {
                if (mService != null) {
                    MLog.i("getCurrentEqulizerBands(): get from service");
                    bands = mService.getEqualizerBands(mAudioSessionID);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if (bands != null) {
            MLog.list("VMusicFX_EQP", bands, "getCurrentEqulizerBands()", true);
            // A copy is returned so that checkBandLevel's in-place clamping works on the caller's
            // own array.
            bands = bands.clone();
        }

        return bands;
    }

    /**
     * Stores the settings' string form in shared preferences under "<package>_EQ_<id>", for
     * example "pkg_EQ_10", and caches the same object in the table.
     */
    public void saveUserPreset(int userPresetNum, EffectEqualizer.Settings equalizerSetting) {
        MLog.i("VMusicFX_EQP", "saveUserPreset" + "(userPresetNum=" + userPresetNum + " equalizerSetting="
                + equalizerSetting.toString() + ")");
        String UserPresetKey = mPackageName + "_EQ_" + userPresetNum;
        SharedPreferences preference = getSharedPreferences("audioFxSettingPreference",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(UserPresetKey, equalizerSetting != null ? equalizerSetting.toString() : "");

        editor.apply();

        mEqualizerUserPresetTable.put(userPresetNum, equalizerSetting);
    }

    /**
     * Lookup order is the memory table, then shared preferences (parsed and cached), then a fresh
     * all-zero setting sized to the service's band count. The fresh setting is not cached, so it
     * is never null on return.
     */
    public EffectEqualizer.Settings loadUserPreset(int userPresetNum) {
        EffectEqualizer.Settings equalizerSetting = null;
        String UserPresetKey = mPackageName + "_EQ_" + userPresetNum;

        SharedPreferences preference = getSharedPreferences("audioFxSettingPreference",
                Activity.MODE_PRIVATE);
        if (mEqualizerUserPresetTable.containsKey(userPresetNum)) {
            equalizerSetting = mEqualizerUserPresetTable.get(userPresetNum);
        }

        if (equalizerSetting == null) {
            String setting = preference.getString(UserPresetKey, null);
            if (setting != null) {
                equalizerSetting = new EffectEqualizer.Settings(setting);
                mEqualizerUserPresetTable.put(userPresetNum, equalizerSetting);
            }
        }

        if (equalizerSetting == null) {
            equalizerSetting = new EffectEqualizer.Settings();
            equalizerSetting.numBands = mAudioEffectEQInfoParcel.mNumberOfBands;
            equalizerSetting.bandLevels = new short[mAudioEffectEQInfoParcel.mNumberOfBands];

            for (int i = 0; equalizerSetting.bandLevels != null
                    && i < equalizerSetting.bandLevels.length; i++) {
                equalizerSetting.bandLevels[i] = 0;
            }
        }

        MLog.i("VMusicFX_EQP", "loadUserPreset" + " :: userPresetNum=" + userPresetNum
                + " equalizerSetting=" + equalizerSetting.toString());
        return equalizerSetting;
    }

    /**
     * Used on Up navigation. It leaves a temporary preset for the built-in one it replaced,
     * applies that preset, moves the sliders, and drops both in-memory settings.
     */
    private void restoreEQSetting() {
        if (mEQPreset == EQUALIZER_PRESET_TEMP) {
            mEQPreset = mBackupEQPreset;
            mBackupEQPreset = -1;
            applyEqEffect(mAudioSessionID, mEQPreset, null);
            updateBandSlider(getCurrentEqulizerBands(), true, getResources().getConfiguration().orientation);
            mUserPresetSetting = null;
            mTempPresetSetting = null;
        }
    }

    /**
     * Clears a temporary preset when the spinner picks another one. When applyEffect is false, the
     * caller applies the new preset. The dimming is cleared in every case.
     */
    private void cancelEQSetting(int preset, boolean applyEffect) {
        MLog.d("VMusicFX_EQP", "cancelEQSetting");
        if (mEQPreset == EQUALIZER_PRESET_TEMP) {
            mEQPreset = preset;
            mBackupEQPreset = -1;
            if (applyEffect) {
                applyEqEffect(mAudioSessionID, mEQPreset, null);
                updateBandSlider(getCurrentEqulizerBands(), true, getResources().getConfiguration().orientation);
            }
            mUserPresetSetting = null;
            mTempPresetSetting = null;
        }
        mEQSpinner.setAlpha(1.0f);
    }

    /**
     * Commits the temporary settings as the user preset: it persists them, selects the user entry,
     * keeps a separate copy rebuilt from their string form as the active user settings, and
     * applies it.
     */
    private void saveToUserPresetTempPreset() {
        MLog.d("VMusicFX_EQP", "saveToUserPreset");
        // The TEMP id is -1, as is an unset preset, until the service connects, so the temp
        // settings are checked too.
        if (mEQPreset == EQUALIZER_PRESET_TEMP && mTempPresetSetting != null) {
            mEQPreset = mTempPresetSetting.curPreset = (short) EQUALIZER_PRESET_USER;
            mBackupEQPreset = -1;
            saveUserPreset(mEQPreset, mTempPresetSetting);
            mEQSpinner.setSelection(mEQPreset);
            mUserPresetSetting = new Settings(mTempPresetSetting.toString());
            mTempPresetSetting = null;

            applyEqEffect(mAudioSessionID, mEQPreset, mUserPresetSetting.bandLevels);
        }
        // The spinner is found only once the service has answered.
        if (mEQSpinner != null) {
            mEQSpinner.setAlpha(1.0f);
        }
    }

    /**
     * Takes the midpoint progress and returns the progress at which the max thumb is shown.
     */
    private int getBandSlideMaxValue(int eqMidLevel) {
        // Progress value that selects the "max" thumb image. It is 1500 by default and offset from
        // the midpoint by the solution's band range on NXP and QSound.
        int slideMaxValue = 1500;
        if (Global.isNXPSolution()) {
            slideMaxValue = eqMidLevel + NXPGlobal.EQUALIZER_BAND_RANGE_MAX;
        } else if (Global.isQSoundSolution()) {
            slideMaxValue = eqMidLevel + QSoundGlobal.EQUALIZER_BAND_RANGE_MAX;
        }
        return slideMaxValue;
    }
    /**
     * Chooses the thumb image from an exact progress value: the max image at slideMaxValue, the
     * min image at 0, and the plain image otherwise.
     */
    private void setBandSlideThumb(SeekBar seekBar, int value, int slideMaxValue) {
        Drawable pointerDrawble;
        MLog.v("value: " + value);
        if (value == slideMaxValue) {
            pointerDrawble = getResources().getDrawable(R.drawable.seek_thumb_equalizer_max);
        } else if (value == 0) {
            pointerDrawble = getResources().getDrawable(R.drawable.seek_thumb_equalizer_min);
        } else {
            pointerDrawble = getResources().getDrawable(R.drawable.seek_thumb_equalizer);
        }
        seekBar.setThumb(pointerDrawble);
    }

}

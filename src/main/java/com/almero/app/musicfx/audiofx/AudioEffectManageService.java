/*
 * Runs effects for other apps' audio sessions. Open and close intents arrive through
 * onStartCommand, and a package-to-session table catches a package that reopens under a new
 * session. Stored per-package settings are pushed through setEffects into one AudioEffectInstance
 * per session. Bound clients reach the same setters through ServiceStub; each applies the change
 * live, then writes it to a cached per-package AudioEffectDBSetting. Headset broadcasts back up or
 * restore bass boost, virtualizer and loudness, and another broadcast sets an equalizer preset
 * directly. If an effect cannot be applied, other sessions' effects are released and the call is
 * retried once.
 */
package com.almero.app.musicfx.audiofx;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.almero.app.musicfx.R;
import com.almero.app.musicfx.common.Global;
import com.almero.app.musicfx.common.MVEffectGlobal;
import com.almero.app.musicfx.common.NXPGlobal;
import com.almero.app.musicfx.common.QSoundGlobal;
import com.almero.app.musicfx.common.SnapshotsNXP;
import com.almero.app.musicfx.common.SnapshotsQSound;
import com.almero.app.musicfx.db.AudioEffectDBSetting;
import com.almero.app.musicfx.effect.EffectEqualizer;
import com.almero.app.musicfx.panel.AudioEffectEQPanel;
import com.almero.app.musicfx.utils.MLog;
import com.almero.app.musicfx.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class AudioEffectManageService extends Service {
    public static final int BASSBOOST_DEFAULT_VALUE = 500;
    public static final int VIRTUALIZER_DEFAULT_VALUE = 500;
    public static final int TREBLEENHANCE_DEFAULT_VALUE = 500;
    public static final int LOUDNESSMAXIMIZER_DEFAULT_VALUE = 0;

    /**
     * Cache of persisted settings keyed by package name. setEffectDBSettings creates and stores
     * entries on first write. getEffectSettingParcel only reads it and builds a throwaway setting
     * when the package is absent. Emptied by clearAudioEffectInstance.
     */
    final ConcurrentHashMap<String, AudioEffectDBSetting> mEffectDBSettingMap
                    = new ConcurrentHashMap<String, AudioEffectDBSetting>();
    /**
     * Live effect holders keyed by audio session id. setEffects inserts or replaces the entry
     * after every call and releaseEffects removes one. releaseEffectAllExceptMe and
     * releaseEffectAll empty it completely.
     */
    final ConcurrentHashMap<Integer, AudioEffectInstance> mEffectInstanceMap
                    = new ConcurrentHashMap<Integer, AudioEffectInstance>();
    /**
     * Last session id each package opened. An open for a package already present under a different
     * id is treated as a leaked session: the old id's effects are released before the new id is
     * stored. A close removes the package whatever id it held.
     */
    final ConcurrentHashMap<String, Integer> mPackageAndSessionIDTable
                    = new ConcurrentHashMap<String, Integer>();

    /**
     * Created once and returned from every onBind, so all bound clients share one stub.
     */
    private final IBinder mBinder = new ServiceStub(this);
    /**
     * Cached equalizer capabilities; null means not yet queried, or the last query threw. Filled
     * eagerly in onCreate and kept through onLowMemory and clearAudioEffectInstance.
     */
    private EQInfoParcel mEqualizerInfo = null;

    /**
     * Wired and Bluetooth A2DP output states. Seeded from AudioManager in onCreate, then updated
     * by HeadsetConnectionReceiver. isHeadsetConnected and the debounced runnable both OR them, so
     * either one counts as a headset.
     */
    private boolean mEJHeadsetPluged = false;
    private boolean mBTHeadsetPluged = false;

    private BroadcastReceiver mSystemChangeReceiver = null;
    private HeadsetConnectionReceiver mHeadsetConnectionReceiver = new HeadsetConnectionReceiver();

    private DirectEQSettingReceiver mDirectEQSettingReceiver = new DirectEQSettingReceiver();

    /**
     * Created while the service object is constructed on the main thread, so posts land on the
     * main looper. Used for the lack-of-resource toast and to debounce headset changes.
     */
    private Handler mAudioEffectServiceHandler = new Handler();

    /**
     * When the collector finalizes the service, releases any effects it still holds and empties
     * all three maps. This is the same cleanup that onDestroy and onLowMemory run through
     * clearAudioEffectInstance.
     */
    @Override
    protected void finalize() throws Throwable {
        MLog.d("VMusicFX_Service", "finalize()");
        clearAudioEffectInstance();
        if (mEffectDBSettingMap != null) {
            mEffectDBSettingMap.clear();
        }
        if (mEffectInstanceMap != null) {
            mEffectInstanceMap.clear();
        }
        if (mPackageAndSessionIDTable != null) {
            mPackageAndSessionIDTable.clear();
        }
        super.finalize();
    }

    /**
     * Handles one open or close intent. Only intents carrying both a package name and a non-zero
     * session id do anything; a missing session extra reads as 0 and is skipped. A null intent, as
     * a sticky restart delivers, is ignored entirely. The three open actions are handled alike, as
     * are the three close actions; any other action falls through to the end log.
     */
    private void processAudioEffectOpenClose(Context context, Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            String packageName = intent.getStringExtra("android.media.extra.PACKAGE_NAME");
            int audioSessionId = intent.getIntExtra("android.media.extra.AUDIO_SESSION", 0);
            MLog.i("VMusicFX_Service", "START:"+action+" packageName:"+packageName+" AudioSessionID:"+audioSessionId, true);

            if(packageName != null && audioSessionId != 0) {
                // The conditions use the non-short-circuit |, so all three equals calls run, but
                // the outcome is the same as with ||.
                if(action != null &&
                                (action.equals("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION") |
                                 action.equals("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION_OEM") |
                                 action.equals("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION_OEM_MOVIE"))) {
                    Integer oldSessionId = mPackageAndSessionIDTable.get(packageName);
                    if (oldSessionId != null) {
                        // oldSessionId is unboxed here, so ids compare by value. Example: a
                        // package recorded with session 17 opens session 42; 17 is dropped from
                        // the table and its effects released before 42 is stored below.
                        if (oldSessionId != audioSessionId) {
                            mPackageAndSessionIDTable.remove(packageName);
                            releaseEffects(oldSessionId.intValue());
                            MLog.e("VMusicFX_Service", "###########################################");
                            MLog.e("VMusicFX_Service", "Effect Handler Leak.Detected. packageName:"+packageName);
                            MLog.e("VMusicFX_Service", "Old Session ID:"+oldSessionId);
                            MLog.e("VMusicFX_Service", "Force remove handler");
                            MLog.e("VMusicFX_Service", "###########################################");
                        }
                    }

                    // Stored before the movie branch returns, so the movie package's session is
                    // tracked like any other.
                    mPackageAndSessionIDTable.put(packageName, audioSessionId);

                    // With the movie feature on, the movie package gets effects from the snapshot
                    // extras in the intent rather than its stored settings, and none of the steps
                    // below run for it.
                    if (Global.isMVAvailable() && packageName.equals("com.almero.app.movie")) {
                        setMovieEffect(intent, audioSessionId, packageName);
                        return;
                    }

                    // A repeated open of the id already recorded keeps the existing effects; for
                    // example, session 42 opened twice is configured only once. A first open for
                    // the package has oldSessionId null and goes to the else branch.
                    if (oldSessionId != null && oldSessionId.intValue() == audioSessionId) {
                        MLog.e("VMusicFX_Service", "Same audio sessionID. No set effect! audioSessionID: "+audioSessionId);
                        // Same audio sessionID. do not update effect.
                    } else {
                        MLog.e("VMusicFX_Service", "SessionID is not equal. Set Effect! oldSessionID/audioSessionID: "+oldSessionId+"/"+audioSessionId);
                        // Read from the per-package cache, or from a freshly built
                        // AudioEffectDBSetting when the package has not been cached.
                        SettingParcel settings = getEffectSettingParcel(packageName);

                        // Each of the six effect types is sent, enabled or not, and the enable
                        // flag carries the state into controlEffect. The two branches for each
                        // type differ only in that flag, except the equalizer, which gets band
                        // levels only when enabled.
                        if (settings.isEqualizer) {
                            setEffects(packageName, audioSessionId,
                                            AudioEffectInstance.EQUALIZER,
                                            settings.mEQPreset,
                                            SettingParcel.convertIntArray(settings.mEQPresetArray),
                                            true);
                        } else {
                            setEffects(packageName, audioSessionId,
                                            AudioEffectInstance.EQUALIZER,
                                            settings.mEQPreset,
                                            null, false);
                        }

                        if (settings.isBassBoost) {
                            setEffects(packageName, audioSessionId,
                                            AudioEffectInstance.BASSBOOST,
                                            settings.mBassBoostStrength, true);
                        } else {
                            setEffects(packageName, audioSessionId,
                                            AudioEffectInstance.BASSBOOST,
                                            settings.mBassBoostStrength, false);
                        }

                        // The virtualizer type passed here is the same value the shorter
                        // setEffects overloads use as their default.
                        if (settings.isVirtualizer) {
                            setEffects(packageName, audioSessionId,
                                            AudioEffectInstance.VIRTUALIZER,
                                            settings.mVirtualizerStrength, true, 3);
                        } else {
                            setEffects(packageName, audioSessionId,
                                            AudioEffectInstance.VIRTUALIZER,
                                            settings.mVirtualizerStrength, false, 3);
                        }

                        if (settings.isPresetReverb) {
                            setEffects(packageName, audioSessionId,
                                            AudioEffectInstance.PRESETREVRB,
                                            settings.mPresetReverbPreset, true);
                        } else {
                            setEffects(packageName, audioSessionId,
                                            AudioEffectInstance.PRESETREVRB,
                                            settings.mPresetReverbPreset, false);
                        }

                        // When the treble or loudness feature is unavailable,
                        // getEffectSettingParcel leaves these two settings at the new
                        // SettingParcel's initial values, and they are still sent.
                        if (settings.isTrebleEnhance) {
                            setEffects(packageName, audioSessionId,
                                            AudioEffectInstance.TREBLEENHANCE,
                                            settings.mTrebleEnhanceStrength, true);
                        } else {
                            setEffects(packageName, audioSessionId,
                                            AudioEffectInstance.TREBLEENHANCE,
                                            settings.mTrebleEnhanceStrength, false);
                        }

                        if (settings.isLoudnessMaximizer) {
                            setEffects(packageName, audioSessionId,
                                            AudioEffectInstance.LOUDNESSMAXIMIZER,
                                            settings.mLoudnessMaximizerStrength, true);
                        } else {
                            setEffects(packageName, audioSessionId,
                                            AudioEffectInstance.LOUDNESSMAXIMIZER,
                                            settings.mLoudnessMaximizerStrength, false);
                        }
                    }

                } else if (action != null &&
                                (action.equals("android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION") |
                                 action.equals("android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION_OEM") |
                                 action.equals("android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION_OEM_MOVIE"))) {
                    // Releases by the session id in the close intent, not the one in the table, so
                    // that session's effects go even if the package had been recorded under
                    // another id.
                    mPackageAndSessionIDTable.remove(packageName);
                    releaseEffects(audioSessionId);
                }
            }
            // Logged for every non-null intent, including ones skipped for a missing package or
            // session.
            MLog.i("VMusicFX_Service", "  END:"+action, true);
        }
    }

    /**
     * Registers the headset and direct-preset receivers, marks ProcessKill true and adds the
     * shutdown listener. It then queries equalizer capabilities once and last seeds the headset
     * flags from AudioManager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        MLog.i("VMusicFX_Service", "onCreate()");
        mEJHeadsetPluged = false;
        mBTHeadsetPluged = false;
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(mHeadsetConnectionReceiver, intentFilter);

        IntentFilter intentDirectEQsetting = new IntentFilter(
                        "com.almero.music.player.action.SET_PRESET");
        registerReceiver(mDirectEQSettingReceiver, intentDirectEQsetting);

        // Written true while the service runs and set false again in onDestroy and on system
        // shutdown.
        setProcessKill(true);
        registerSystemChangeListener();
        // Queried here on the main thread, so later binder calls normally get the cached parcel.
        // This briefly creates a MediaPlayer and possibly a temporary equalizer.
        mEqualizerInfo = getEqualizerInfo();

        //set HeadsetPluged_Init
        setHeadsetPluged();

        MLog.i("VMusicFX_Service", "onCreate() Over");
    }

    /**
     * START_STICKY makes the system restart the service after it is killed and then call this with
     * a null intent, which processAudioEffectOpenClose skips.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MLog.i("VMusicFX_Service", "onStartCommand() intent:"+intent);
        processAudioEffectOpenClose(this, intent);
        return START_STICKY;
    }

    /**
     * Releases every session's effects before dropping the receivers. The shutdown receiver is
     * unregistered only if registerSystemChangeListener created it, and the field is nulled so a
     * later registration would recreate it.
     */
    @Override
    public void onDestroy() {
        MLog.i("VMusicFX_Service", "onDestroy()");
        clearAudioEffectInstance();
        unregisterReceiver(mHeadsetConnectionReceiver);
        unregisterReceiver(mDirectEQSettingReceiver);

        setProcessKill(false);
        if (mSystemChangeReceiver != null)
        {
            unregisterReceiver(mSystemChangeReceiver);
            mSystemChangeReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        MLog.i("VMusicFX_Service", "onBind()");
        return mBinder;
    }

    /**
     * Applies an equalizer preset or band levels to a session with the effect forced on, but
     * writes nothing to the stored settings. A later open of a new session for the package still
     * loads the previously saved equalizer.
     */
    protected synchronized boolean setEqualizerPreview(final String packageName, final int audioSessionID, final int presetNum, final int[] bandLevels) {
        MLog.d("VMusicFX_Service", "setEQualizerPreview  audioSessionID=" + audioSessionID + "  presetNum=" + presetNum);
        return setEffects(packageName, audioSessionID, AudioEffectInstance.EQUALIZER, presetNum, bandLevels, true);
    }

    /**
     * Applies first and persists only if that succeeded, so a failed attempt leaves the saved
     * setting untouched. The temporary preset number is applied but never saved.
     */
    protected synchronized boolean setEqualizer(String packageName, int audioSessionID, int presetNum, int[] bandLevels, boolean onoff) {
        MLog.d("VMusicFX_Service", "setEQualizer packageName=" + packageName + "  audioSessionID=" + audioSessionID + "  presetNum=" + presetNum + "  onoff=" + onoff);
        if (setEffects(packageName, audioSessionID, AudioEffectInstance.EQUALIZER, presetNum, bandLevels, onoff)) {
            if (presetNum != AudioEffectEQPanel.EQUALIZER_PRESET_TEMP) {
                setEffectDBSettings(packageName, AudioEffectDBSetting.EQUALIZER, presetNum, bandLevels, onoff);
            }
            return true;
        }
        return false;
    }

    /**
     * Like the other setters, a failed setEffects returns false without saving. On success the
     * strength and flag are saved for the package, with no band levels.
     */
    protected synchronized boolean setBassBoost(String packageName, int audioSessionID, int strength, boolean onoff) {
        MLog.d("VMusicFX_Service", "setBassBoost packageName=" + packageName + "  audioSessionID=" + audioSessionID + "  strength=" + strength + "  onoff=" + onoff);
        if (setEffects(packageName, audioSessionID, AudioEffectInstance.BASSBOOST, strength, onoff)) {
            setEffectDBSettings(packageName, AudioEffectDBSetting.BASSBOOST, strength, null, onoff);
            return true;
        }
        return false;
    }

    /**
     * The virtualizer type is applied but not saved, because setEffectDBSettings receives only the
     * strength and flag. Reopened sessions use the fixed type from processAudioEffectOpenClose.
     */
    protected synchronized boolean setVirtualizer(String packageName, int audioSessionID, int strength, boolean onoff, int virtualizerType) {
        MLog.d("VMusicFX_Service", "setVirtualizer packageName=" + packageName + "  audioSessionID=" + audioSessionID + "  strength=" + strength + "  onoff=" + onoff + "  virtualizerType= "+virtualizerType);
        if (setEffects(packageName, audioSessionID, AudioEffectInstance.VIRTUALIZER, strength, onoff, virtualizerType)) {
            setEffectDBSettings(packageName, AudioEffectDBSetting.VIRTUALIZER, strength, null, onoff);
            return true;
        }
        return false;
    }

    protected synchronized boolean setPresetReverb(String packageName, int audioSessionID, int presetNum, boolean onoff) {
        MLog.d("VMusicFX_Service", "setPresetReverb packageName=" + packageName + "  audioSessionID=" + audioSessionID + "  presetNum=" + presetNum + "  onoff=" + onoff);
        if (setEffects(packageName, audioSessionID, AudioEffectInstance.PRESETREVRB, presetNum, onoff)) {
            setEffectDBSettings(packageName, AudioEffectDBSetting.PRESETREVRB, presetNum, null, onoff);
            return true;
        }
        return false;
    }

    protected synchronized boolean setTrebleEnhance(String packageName, int audioSessionID, int strength, boolean onoff) {
        MLog.d("VMusicFX_Service", "setTrebleEnhance packageName=" + packageName + "  audioSessionID=" + audioSessionID + "  strength=" + strength + "  onoff=" + onoff);
        if (setEffects(packageName, audioSessionID, AudioEffectInstance.TREBLEENHANCE, strength, onoff)) {
            setEffectDBSettings(packageName, AudioEffectDBSetting.TREBLEENHANCE, strength, null, onoff);
            return true;
        }
        return false;
    }

    /**
     * Holds no lock across both steps; setEffects and setEffectDBSettings each take the service
     * lock separately.
     */
    protected boolean setLoudnessMaximizer(String packageName, int audioSessionID, int strength, boolean onoff) {
        MLog.d("VMusicFX_Service", "setLoudnessMaximizer packageName=" + packageName + "  audioSessionID=" + audioSessionID + "  strength=" + strength + "  onoff=" + onoff);
        if (setEffects(packageName, audioSessionID, AudioEffectInstance.LOUDNESSMAXIMIZER, strength, onoff)) {
            setEffectDBSettings(packageName, AudioEffectDBSetting.LOUDNESSMAXIMIZER, strength, null, onoff);
            return true;
        }
        return false;
    }

    /**
     * These three overloads only fill in defaults for the full setEffects below: no band levels
     * where none are given, and virtualizer type 3 where no type is given.
     */
    private synchronized boolean setEffects(String packageName, int audioSessionID, int effectType, int value, int[] bandLevels, boolean onoff) {
        return setEffects(packageName, audioSessionID, effectType, value, bandLevels,onoff, 3);
    }

    private synchronized boolean setEffects(String packageName, int audioSessionID, int effectType, int value, boolean onoff) {
        return setEffects(packageName, audioSessionID, effectType, value, null, onoff, 3);
    }

    private synchronized boolean setEffects(String packageName, int audioSessionID, int effectType, int value, boolean onoff, int virtualizerType) {
        return setEffects(packageName, audioSessionID, effectType, value, null, onoff, virtualizerType);
    }

    /**
     * Looks up the session's holder, creating one tied to the package if none exists, and asks it
     * to apply one effect. A false result is read as running out of effect resources: every other
     * session's effects are released, the map is emptied, and the same call is retried once.
     * Example: sessions 10 and 11 are live and 12 fails; 10 and 11 lose their effects, 12 is
     * retried, and afterwards the map holds only 12. The caller gets the retry's result.
     */
    private synchronized boolean setEffects(String packageName, int audioSessionID, int effectType, int value, int[] bandLevels, boolean onoff, int virtualizerType) {
        AudioEffectInstance audioEffectInstance = mEffectInstanceMap.get(audioSessionID);
        if (audioEffectInstance == null) {
            MLog.i("VMusicFX_Service", "make New AudioEffectInstance Instance() type("+effectType+")");
            audioEffectInstance = new AudioEffectInstance(packageName, this);
        }

        boolean nRet = audioEffectInstance.controlEffect(audioSessionID, effectType, value, bandLevels, onoff, virtualizerType);

        if(nRet == false) {
            releaseEffectAllExceptMe(audioEffectInstance);
            nRet = audioEffectInstance.controlEffect(audioSessionID, effectType, value, bandLevels, onoff, virtualizerType);
            // Bound clients call in on binder threads, which have no Looper to show a toast on.
            mAudioEffectServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AudioEffectManageService.this, R.string.popupAudioEffectLackOfResource, Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Put back on every path, including a failed retry and a brand-new holder. After
        // releaseEffectAllExceptMe this re-adds the only entry left.
        mEffectInstanceMap.put(audioSessionID, audioEffectInstance);

        return nRet;
    }

    /**
     * Removes the holder before releasing it, so a later setEffects for the same id builds a new
     * one. An unknown id only logs.
     */
    private synchronized void releaseEffects(int audioSessionID) {
        AudioEffectInstance audioEffectInstance = mEffectInstanceMap.remove(audioSessionID);
        MLog.d("VMusicFX_Service", "releaseEffects("+audioSessionID+")");
        if (audioEffectInstance != null) {
            audioEffectInstance.releaseEffect(AudioEffectInstance.EQUALIZER);
            audioEffectInstance.releaseEffect(AudioEffectInstance.BASSBOOST);
            audioEffectInstance.releaseEffect(AudioEffectInstance.PRESETREVRB);
            audioEffectInstance.releaseEffect(AudioEffectInstance.VIRTUALIZER);
            audioEffectInstance.releaseEffect(AudioEffectInstance.TREBLEENHANCE);
            audioEffectInstance.releaseEffect(AudioEffectInstance.LOUDNESSMAXIMIZER);

            MLog.i("VMusicFX_Service", "releaseEffects audioSessionID = "+audioEffectInstance.mAudioSessionID);
        }
    }

    /**
     * Unlike releaseEffects, keeps the holder in the map, so a later setEffects reuses it rather
     * than creating another. Unknown ids are ignored.
     */
    private synchronized void disableEffects(int audioSessionID) {
        AudioEffectInstance audioEffectInstance = mEffectInstanceMap.get(audioSessionID);
        if (audioEffectInstance != null) {
            audioEffectInstance.disableEffect(AudioEffectInstance.EQUALIZER);
            audioEffectInstance.disableEffect(AudioEffectInstance.BASSBOOST);
            audioEffectInstance.disableEffect(AudioEffectInstance.PRESETREVRB);
            audioEffectInstance.disableEffect(AudioEffectInstance.VIRTUALIZER);
            audioEffectInstance.disableEffect(AudioEffectInstance.TREBLEENHANCE);
            audioEffectInstance.disableEffect(AudioEffectInstance.LOUDNESSMAXIMIZER);

            MLog.i("VMusicFX_Service", "disableEffects audioSessionID = "+audioEffectInstance.mAudioSessionID);
        }
    }

    /**
     * Releases all six effect types of every holder except me, compared by equals, then empties
     * the whole map, me's entry included; setEffects puts me back afterwards. A null me releases
     * everything.
     */
    private synchronized void releaseEffectAllExceptMe(AudioEffectInstance me) {
        MLog.i("VMusicFX_Service", "releaseEffectAllExceptMe()");
        Collection<AudioEffectInstance> audioEffectInstanceCollection = mEffectInstanceMap.values();

        for (AudioEffectInstance instance : audioEffectInstanceCollection) {
            if (me != null && (me.equals(instance)) ) {
                continue;
            }
            instance.releaseEffect(AudioEffectInstance.EQUALIZER);
            instance.releaseEffect(AudioEffectInstance.BASSBOOST);
            instance.releaseEffect(AudioEffectInstance.PRESETREVRB);
            instance.releaseEffect(AudioEffectInstance.VIRTUALIZER);
            instance.releaseEffect(AudioEffectInstance.TREBLEENHANCE);
            instance.releaseEffect(AudioEffectInstance.LOUDNESSMAXIMIZER);

            MLog.i("VMusicFX_Service", "releaseEffectAllExceptMe audioSessionID = "+instance.mAudioSessionID);
        }

        mEffectInstanceMap.clear();
    }

    /**
     * The same release with no exception. Used by clearAudioEffectInstance on destroy, low memory
     * and finalization.
     */
    private synchronized void releaseEffectAll() {
        Collection<AudioEffectInstance> audioEffectInstanceCollection = mEffectInstanceMap.values();

        for (AudioEffectInstance instance : audioEffectInstanceCollection)
        {
            instance.releaseEffect(AudioEffectInstance.EQUALIZER);
            instance.releaseEffect(AudioEffectInstance.BASSBOOST);
            instance.releaseEffect(AudioEffectInstance.PRESETREVRB);
            instance.releaseEffect(AudioEffectInstance.VIRTUALIZER);
            instance.releaseEffect(AudioEffectInstance.TREBLEENHANCE);
            instance.releaseEffect(AudioEffectInstance.LOUDNESSMAXIMIZER);
        }

        mEffectInstanceMap.clear();
    }

    /**
     * Applies one backup or restore to every live session; what is saved or brought back is up to
     * AudioEffectInstance. The headset runnable calls these in pairs.
     */
    private synchronized void backupEffect(int effectType) {
        Collection<AudioEffectInstance> audioEffectInstanceCollection = mEffectInstanceMap.values();

        for (AudioEffectInstance instance : audioEffectInstanceCollection) {
            instance.backupEffect(effectType);
        }
    }

    private synchronized void restoreEffect(int effectType) {
        Collection<AudioEffectInstance> audioEffectInstanceCollection = mEffectInstanceMap.values();

        for (AudioEffectInstance instance : audioEffectInstanceCollection) {
            instance.restoreEffect(effectType);
        }
    }

    /**
     * fRelease true frees the session's effects and forgets the holder; false only disables them
     * and keeps the holder. Always returns true, whether or not the session was known.
     */
    protected synchronized boolean releaseEffectDirectly(int audioSessionId, boolean fRelease) {
        MLog.i("VMusicFX_Service", "releaseEffectDirectly(audioSessionID:"+audioSessionId+" fRelease:"+fRelease+")");
        if (fRelease ) {
            releaseEffects(audioSessionId);
        } else {
            disableEffects(audioSessionId);
        }
        return true;
    }

    /**
     * Drops the live effects and the per-package caches together. The next open for any package
     * then builds a new AudioEffectDBSetting and starts with no recorded session. The cached
     * equalizer info is kept.
     */
    private synchronized void clearAudioEffectInstance() {
        MLog.d("VMusicFX_Service", "clearAudioEffectInstance()");
        releaseEffectAll();

        if (mEffectDBSettingMap != null) {
            mEffectDBSettingMap.clear();
        }
        if (mPackageAndSessionIDTable != null) {
            mPackageAndSessionIDTable.clear();
        }
    }

    /**
     * Reads each band's current level from the session's live equalizer. Returns null when the
     * session has no holder or its equalizer was never created.
     */
    protected synchronized int[] getEqualizerBands(int audioSessionID) {
        AudioEffectInstance effectInstance = mEffectInstanceMap.get(audioSessionID);
        if (effectInstance != null && effectInstance.mEQ != null) {
            int numOfBand = effectInstance.mEQ.getNumberOfBands();
            int[] levels = new int[numOfBand];
            for (short i = 0; i < numOfBand; i++) {
                levels[i] = effectInstance.mEQ.getBandLevel(i);
            }
            return levels;
        }
        return null;
    }

    /**
     * Returns the cached parcel, filling it on first use. To query, it borrows the equalizer of
     * any live session, or else creates a temporary one at Global.EFFECT_SETTING_PRIORITY on the
     * session of a new MediaPlayer. Only the temporary equalizer and the player are released in
     * finally. recorverValue then fills whatever the query left empty.
     */
    protected synchronized EQInfoParcel getEqualizerInfo() {
        EQInfoParcel equalizerInfo = mEqualizerInfo;

        MLog.d("VMusicFX_Service", "getEqualizerUserPresets");
        if(mEqualizerInfo == null) {
            EffectEqualizer equalizer = null;
            boolean forceClearEqualizer = false;
            MLog.d("VMusicFX_Service", "No EQ Preset String");
            // A player is created on every uncached call, even when a live equalizer is borrowed,
            // and is released in finally either way.
            MediaPlayer mediaPlayer = new MediaPlayer();
            int session =  mediaPlayer.getAudioSessionId();

            try {
                if(mEffectInstanceMap != null) {
                    Collection<AudioEffectInstance> audioEffectInstanceCollection = mEffectInstanceMap.values();

                    for (AudioEffectInstance instance : audioEffectInstanceCollection) {
                        if(instance != null && instance.mEQ != null) {
                            MLog.i("VMusicFX_Service", "Find Equalizer Instance");
                            equalizer = instance.mEQ;
                            break;
                        }
                    }
                }

                if(equalizer == null) {
                    MLog.i("VMusicFX_Service", "make Equalizer Instance");
                    equalizer = new EffectEqualizer(Global.EFFECT_SETTING_PRIORITY, session);
                    forceClearEqualizer = true;
                }

                if(equalizer != null) {
                    mEqualizerInfo = new EQInfoParcel();

                    mEqualizerInfo.mNumberOfBands = equalizer.getNumberOfBands();
                    MLog.v("VMusicFX_Service", "mEqualizerInfo.mNumberOfBands = ["+mEqualizerInfo.mNumberOfBands+"]");

                    // On NXP the range is fixed, symmetric around zero, from NXPGlobal instead of
                    // being read from the effect.
                    if (Global.isNXPSolution()){
                        mEqualizerInfo.mBandLevelRange = new short[] {-NXPGlobal.EQUALIZER_BAND_RANGE_MAX, NXPGlobal.EQUALIZER_BAND_RANGE_MAX};
                    } else {
                    mEqualizerInfo.mBandLevelRange = equalizer.getBandLevelRange();
                    }
                    for (int i = 0; i < mEqualizerInfo.mBandLevelRange.length; i++) {
                        MLog.v("VMusicFX_Service", "mEqualizerInfo.mBandLevelRange[" + i + "] = ["+ mEqualizerInfo.mBandLevelRange[i]+"]");
                    }

                    mEqualizerInfo.mNumberOfPresets = equalizer.getNumberOfPresets();
                    MLog.v("VMusicFX_Service", "mEqualizerInfo.mNumberOfPresets = [" + mEqualizerInfo.mNumberOfPresets + "]");

                    mEqualizerInfo.mPresetText = new String[mEqualizerInfo.mNumberOfPresets];
                    for (short i = 0; i < mEqualizerInfo.mPresetText.length; i++) {
                        mEqualizerInfo.mPresetText[i] = equalizer.getPresetName(i).toString();
                        MLog.v("VMusicFX_Service", "mEqualizerInfo.mPresetText[" + i + "] = ["
                                        + mEqualizerInfo.mPresetText[i] + "]");
                    }

                    mEqualizerInfo.mCenterFreq = new int[mEqualizerInfo.mNumberOfBands];

                    //for NXP bandlevel control
                    if(Global.isNXPSolution()){
                        MLog.e("VMusicFX_Service", "NXP SET BAND LEVEL");
                        equalizer.setBandLevel((short)0,(short)0);
                        equalizer.setBandLevel((short)1,(short)0);
                        equalizer.setCenterFreq((short)2,95000);
                        equalizer.setQFactor((short)2,(short)60);
                    }

                    if (Global.isNXPSolution()) {
                        for (short i = 0; i < mEqualizerInfo.mCenterFreq.length; i++) {
                            mEqualizerInfo.mCenterFreq[i] = equalizer.getCenterFreq(i);
                            MLog.v("VMusicFX_Service", "NXP mEqualizerInfo.mCenterFreq[" + i
                                            + "] = [" + mEqualizerInfo.mCenterFreq[i] + "]");

                        }
                    } else {
                    for (short i = 0; i < mEqualizerInfo.mCenterFreq.length; i++) {
                        mEqualizerInfo.mCenterFreq[i] = equalizer.getCenterFreq(i);
                        MLog.v("VMusicFX_Service", "mEqualizerInfo.mCenterFreq[" + i
                                        + "] = [" + mEqualizerInfo.mCenterFreq[i] + "]");

                    }
                    }
                    equalizerInfo = mEqualizerInfo;
                }
            } catch(UnsupportedOperationException exception) {
                exception.printStackTrace();
            } catch(IllegalArgumentException exception) {
                exception.printStackTrace();
            } finally {
                if(forceClearEqualizer && equalizer != null)
                    equalizer.release();

                if(mediaPlayer != null)
                    mediaPlayer.release();
            }
            equalizerInfo = recorverValue (equalizerInfo);
            // A query that threw leaves no half-filled info behind; the next call asks again.
            mEqualizerInfo = equalizerInfo;
        }
        return equalizerInfo;
    }
    /**
     * Fills each missing or invalid field independently with platform defaults and returns the
     * same object; a null parcel is returned unchanged. The band count is fixed before the
     * centre-frequency array is sized from it. The preset count is fixed before the preset-name
     * length is checked against it.
     */
    public EQInfoParcel recorverValue (EQInfoParcel equalizerInfo) {


        if (equalizerInfo != null) {

            // For a non-positive band count, NXP takes its maximum, QSound takes 7 with few bands
            // or its own maximum, and anything else takes 5.
            if (equalizerInfo.mNumberOfBands <= 0) {
                if (Global.isNXPSolution()) {
                    equalizerInfo.mNumberOfBands = NXPGlobal.EQUALIZER_BAND_NUM_MAX;
                } else if (Global.isQSoundSolution() ) {
                    if (Global.isEQBandsFew()) {
                        equalizerInfo.mNumberOfBands = 7;
                    } else {
                        equalizerInfo.mNumberOfBands = QSoundGlobal.EQUALIZER_BAND_NUM_MAX;
                    }
                } else {
                    equalizerInfo.mNumberOfBands = 5;
                }
                MLog.e("VMusicFX_Service", "############################");
                MLog.e("VMusicFX_Service", "equalizerInfo.mNumberOfBands " + equalizerInfo.mNumberOfBands + "Value Fail..");
                MLog.e("VMusicFX_Service", "############################");
            }
            if (equalizerInfo.mBandLevelRange == null ) {
                // Example: on a platform that is neither NXP nor QSound, tempRange stays 1500 and
                // the range becomes [-1500, 1500].
                short tempRange = 1500;
                if (Global.isNXPSolution()) {
                    tempRange = NXPGlobal.EQUALIZER_BAND_RANGE_MAX;
                } else if (Global.isQSoundSolution()) {
                    tempRange = QSoundGlobal.EQUALIZER_BAND_RANGE_MAX;
                }
                equalizerInfo.mBandLevelRange = new short[2];
                equalizerInfo.mBandLevelRange[0] = (short)(tempRange * -1);
                equalizerInfo.mBandLevelRange[1] = tempRange;
                MLog.e("VMusicFX_Service", "############################");
                MLog.e("VMusicFX_Service", "equalizerInfo.mBandLevelRange[2] Value Fail..");
                MLog.e("VMusicFX_Service", "############################");
            }
            if (equalizerInfo.mNumberOfPresets <= 0) {
                // Example: with neither isEQFix nor isEQOverQSound, a reported count of 0 becomes
                // 10.
                if (Global.isEQFix()) {
                    equalizerInfo.mNumberOfPresets = 20;
                } else if (Global.isEQOverQSound()) {
                    equalizerInfo.mNumberOfPresets = 22;
                } else {
                    equalizerInfo.mNumberOfPresets = 10;
                }
                MLog.e("VMusicFX_Service", "############################");
                MLog.e("VMusicFX_Service", "equalizerInfo.mNumberOfPresets Value Fail.." + equalizerInfo.mNumberOfPresets);
                MLog.e("VMusicFX_Service", "############################");
            }
            // Also rebuilt when the name count disagrees with the preset count, for example 0
            // names after the count was raised to 10 above. The replacement array's length is not
            // checked again.
            if (equalizerInfo.mPresetText == null || equalizerInfo.mPresetText.length != equalizerInfo.mNumberOfPresets) {
                equalizerInfo.mPresetText = Utils.getEqualizerTextStrArray(this, false, false);
                MLog.e("VMusicFX_Service", "############################");
                MLog.e("VMusicFX_Service", "equalizerInfo.mPresetText Value Fail..");
                MLog.e("VMusicFX_Service", "############################");
            }
            if (equalizerInfo.mCenterFreq == null) {

                // Writes 10 entries on NXP, 7 or 8 on QSound depending on isEQBandsFew, and 5
                // otherwise, matching the 7 and 5 band fallbacks above. The array itself has
                // mNumberOfBands slots.
                equalizerInfo.mCenterFreq = new int[equalizerInfo.mNumberOfBands];
                if (Global.isNXPSolution()) {
                    equalizerInfo.mCenterFreq[0] = 31000;
                    equalizerInfo.mCenterFreq[1] = 63000;
                    equalizerInfo.mCenterFreq[2] = 125000;
                    equalizerInfo.mCenterFreq[3] = 250000;
                    equalizerInfo.mCenterFreq[4] = 500000;
                    equalizerInfo.mCenterFreq[5] = 1000000;
                    equalizerInfo.mCenterFreq[6] = 2000000;
                    equalizerInfo.mCenterFreq[7] = 4000000;
                    equalizerInfo.mCenterFreq[8] = 8000000;
                    equalizerInfo.mCenterFreq[9] = 16000000;
                } else if (Global.isQSoundSolution()) {
                    if (Global.isEQBandsFew()) {
                        equalizerInfo.mCenterFreq[0] = 175000;
                        equalizerInfo.mCenterFreq[1] = 250000;
                        equalizerInfo.mCenterFreq[2] = 500000;
                        equalizerInfo.mCenterFreq[3] = 1000000;
                        equalizerInfo.mCenterFreq[4] = 2000000;
                        equalizerInfo.mCenterFreq[5] = 4000000;
                        equalizerInfo.mCenterFreq[6] = 5600000;
                    } else {
                        equalizerInfo.mCenterFreq[0] = 175000;
                        equalizerInfo.mCenterFreq[1] = 250000;
                        equalizerInfo.mCenterFreq[2] = 500000;
                        equalizerInfo.mCenterFreq[3] = 1000000;
                        equalizerInfo.mCenterFreq[4] = 2000000;
                        equalizerInfo.mCenterFreq[5] = 4000000;
                        equalizerInfo.mCenterFreq[6] = 8000000;
                        equalizerInfo.mCenterFreq[7] = 16000000;
                    }
                } else {
                    equalizerInfo.mCenterFreq[0] = 60000;
                    equalizerInfo.mCenterFreq[1] = 230000;
                    equalizerInfo.mCenterFreq[2] = 910000;
                    equalizerInfo.mCenterFreq[3] = 3600000;
                    equalizerInfo.mCenterFreq[4] = 14000000;
                }
                MLog.e("VMusicFX_Service", "############################");
                MLog.e("VMusicFX_Service", "equalizerInfo.mCenterFreq["+equalizerInfo.mNumberOfBands+"] Value Fail..");
                MLog.e("VMusicFX_Service", "############################");
            }
        }
        return equalizerInfo;


    }

    /**
     * Creates the package's setting with the base context on first write, updates one effect, and
     * stores it back, so later reads see this object. The setters call it right after a successful
     * apply.
     */
    public synchronized void setEffectDBSettings(String packageName, int effectType, int value, int[] bandLevels,boolean onoff) {
        AudioEffectDBSetting audioEffectDBSetting = mEffectDBSettingMap.get(packageName);
        if (audioEffectDBSetting == null) {
            audioEffectDBSetting = new AudioEffectDBSetting(packageName, getBaseContext());
        }
        audioEffectDBSetting.setEffectDBSetting(effectType, value, bandLevels, onoff);
        mEffectDBSettingMap.put(packageName, audioEffectDBSetting);
    }

    /**
     * Copies the package's stored state into a parcel for clients and for session opens. An
     * uncached package gets a fresh setting that is not added to the map, so each such call builds
     * a new one until setEffectDBSettings stores one.
     */
    protected SettingParcel getEffectSettingParcel(String packageName) {
        MLog.i("VMusicFX_Service", "getAudioEffectSetting PackageName="+packageName + " mEffectDBSettingMap= "+mEffectDBSettingMap);
        AudioEffectDBSetting audioEffectDBSetting = mEffectDBSettingMap.get(packageName);
        if(audioEffectDBSetting == null) {
            audioEffectDBSetting = new AudioEffectDBSetting(packageName, getBaseContext());
        }

        SettingParcel tmp = new SettingParcel();
        tmp.isEqualizer = audioEffectDBSetting.isEqualizer;
        tmp.mEQPreset = audioEffectDBSetting.mEQSetting.curPreset;
        tmp.mEQPresetArray = audioEffectDBSetting.mEQSetting.bandLevels;
        tmp.isBassBoost = audioEffectDBSetting.isBassBoost;
        tmp.mBassBoostStrength = audioEffectDBSetting.mBassBoostSetting.strength;
        tmp.isVirtualizer = audioEffectDBSetting.isVirtualizer;
        tmp.mVirtualizerStrength = audioEffectDBSetting.mVirtualizerSetting.strength;
        tmp.isPresetReverb = audioEffectDBSetting.isPresetReverb;
        tmp.mPresetReverbPreset = audioEffectDBSetting.mPresetReverbSetting.preset;

        //Treble/LoudeMaximizer set
        if(Global.isTEAvailable()){
            tmp.isTrebleEnhance = audioEffectDBSetting.isTrebleEnhance;
            tmp.mTrebleEnhanceStrength = audioEffectDBSetting.mTrebleEnhanceSetting.strength;
        }
        if(Global.isLMAvailable()){
            tmp.isLoudnessMaximizer = audioEffectDBSetting.isLoudnessMaximizer;
            // The loudness strength is narrowed to short for the parcel field.
            tmp.mLoudnessMaximizerStrength = (short)audioEffectDBSetting.mLoudnessMaximizerSetting.strength;
        }

        MLog.i("VMusicFX_Service", tmp.toString());

        return tmp;
    }

    /**
     * True if either the wired or the Bluetooth flag is set.
     */
    protected synchronized boolean isHeadsetConnected() {
        return (mEJHeadsetPluged | mBTHeadsetPluged);
    }

    /**
     * Frees every session's effects and the caches under memory pressure. Sessions already open
     * get no effects back until setEffects is called for them again.
     */
    @Override
    public void onLowMemory() {
        MLog.e("VMusicFX_Service", "onLowMemory");
        clearAudioEffectInstance();
        super.onLowMemory();
    }

    /**
     * Forwards each AIDL call, which runs on a binder thread, to the service method of the same
     * name. The service is held only through a WeakReference, so the stub kept by remote clients
     * does not by itself keep the service object reachable.
     */
    static class ServiceStub extends IAudioEffectManageService.Stub {
        WeakReference<AudioEffectManageService> mService;

        ServiceStub(AudioEffectManageService svc) {
            mService = new WeakReference<AudioEffectManageService>(svc);
        }

        @Override
        public boolean setEqualizer(String packageName, int audioSessionID, int presetNum, int[] bandLevels, boolean onoff) throws RemoteException {
            return mService.get().setEqualizer(packageName, audioSessionID, presetNum, bandLevels, onoff);
        }

        @Override
        public boolean setEqualizerPreview(String packageName, int audioSessionID, int presetNum, int[] bandLevels) throws RemoteException {
            return mService.get().setEqualizerPreview(packageName, audioSessionID, presetNum, bandLevels);
        }

        @Override
        public boolean setVirtualizer(String packageName, int audioSessionID, int strength, boolean onoff, int virtualizerType) throws RemoteException {
            return mService.get().setVirtualizer(packageName, audioSessionID, strength, onoff, virtualizerType);
        }

        @Override
        public boolean setBassBoost(String packageName, int audioSessionID, int strength, boolean onoff) throws RemoteException {
            return mService.get().setBassBoost(packageName, audioSessionID, strength, onoff);
        }

        @Override
        public boolean setPresetReverb(String packageName, int audioSessionID, int presetNum, boolean onoff) throws RemoteException {
            return mService.get().setPresetReverb(packageName, audioSessionID, presetNum, onoff);
        }

        @Override
        public SettingParcel getEffectSettingParcel(String packageName) throws RemoteException {
            return mService.get().getEffectSettingParcel(packageName);
        }

        @Override
        public EQInfoParcel getEqualizerInfo() throws RemoteException {
            return mService.get().getEqualizerInfo();
        }

        @Override
        public int[] getEqualizerBands(int audioSessionID) throws RemoteException {
            return mService.get().getEqualizerBands(audioSessionID);
        }

        @Override
        public boolean releaseEffectDirectly(int audioSessionID, boolean fRelease) throws RemoteException {
            return mService.get().releaseEffectDirectly(audioSessionID, fRelease);
        }

        @Override
        public boolean isHeadsetConnected() throws RemoteException {
            return mService.get().isHeadsetConnected();
        }

        @Override
        public boolean setTrebleEnhance(String packageName, int audioSessionID, int strength, boolean onoff) throws RemoteException {
            return mService.get().setTrebleEnhance(packageName, audioSessionID, strength, onoff);
        }

        @Override
        public boolean setLoudnessMaximizer(String packageName, int audioSessionID, int strength, boolean onoff) throws RemoteException {
            return mService.get().setLoudnessMaximizer(packageName, audioSessionID, strength, onoff);
        }
    }

    /**
     * Tracks wired and Bluetooth A2DP output. Each change updates its flag at once but defers the
     * effect switch by 400 ms. A new change within that window cancels the pending run, so only
     * the latest combined state is acted on.
     */
    private class HeadsetConnectionReceiver extends BroadcastReceiver {
        /**
         * Runs on the main handler and reads both flags when it runs, not when it is posted.
         */
        Runnable mHeadsetConnectProcess = new Runnable() {
            @Override
            public void run() {
                MLog.i("VMusicFX_Service", "HeadsetConnectionReceiver state EJ("+mEJHeadsetPluged+") BT("+mBTHeadsetPluged+")",true);

                boolean isEarjackOn = (mEJHeadsetPluged | mBTHeadsetPluged);
                processEarjack(isEarjackOn);
            }
        };

        /**
         * With no headset, bass boost and virtualizer are backed up and loudness is restored; with
         * a headset, the reverse. A refresh broadcast then carries the new state in the extra
         * named state.
         */
        private void processEarjack(boolean onoff) {
            if(onoff == false) {
                backupEffect(AudioEffectInstance.BASSBOOST);
                backupEffect(AudioEffectInstance.VIRTUALIZER);
                restoreEffect(AudioEffectInstance.LOUDNESSMAXIMIZER);
            } else {
                restoreEffect(AudioEffectInstance.BASSBOOST);
                restoreEffect(AudioEffectInstance.VIRTUALIZER);
                backupEffect(AudioEffectInstance.LOUDNESSMAXIMIZER);
            }
            Intent panelRefresh = new Intent("com.almero.app.musicfx.panel.AudioEffectSettingPanel.action.refresh");
            panelRefresh.putExtra("state", onoff);
            sendBroadcast(panelRefresh);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MLog.d("VMusicFX_Service", "HeadsetConnectionReceiver: "+intent.getAction(), true);

            if (intent != null) {
                int state = 0;

                if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                    // The wired plug extra is 1 when plugged and 0 when unplugged; a missing extra
                    // reads as unplugged.
                    state = intent.getIntExtra("state", 0);
                    mEJHeadsetPluged = (state == 1) ? true : false;
                    MLog.w("VMusicFX_Service", "ACTION_HEADSET_PLUG isHeadsetOn: "+mEJHeadsetPluged);
                    if(mAudioEffectServiceHandler != null)
                    {
                        mAudioEffectServiceHandler.removeCallbacks(mHeadsetConnectProcess);
                        mAudioEffectServiceHandler.postDelayed(mHeadsetConnectProcess, 400);
                    }
                }

                if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction()))
                {
                    boolean isChanged = false;

                    // Only fully connected or disconnected states change the flag. Intermediate
                    // states and a missing extra (-1) leave it unchanged and post nothing.
                    state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);

                    if(state == BluetoothA2dp.STATE_CONNECTED) {
                        mBTHeadsetPluged = true;
                        isChanged = true;
                    } else if(state == BluetoothAdapter.STATE_DISCONNECTED) {
                        mBTHeadsetPluged = false;
                        isChanged = true;
                    }

                    if(isChanged) {
                        MLog.w("BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED HeadsetPluged = isBluetoothA2dpOn(): "+mBTHeadsetPluged);
                        // Shares the runnable with the wired path. For example, a wired unplug
                        // followed by a Bluetooth connect within 400 ms triggers a single run that
                        // sees the Bluetooth flag set and restores bass boost and virtualizer.
                        mAudioEffectServiceHandler.removeCallbacks(mHeadsetConnectProcess);
                        mAudioEffectServiceHandler.postDelayed(mHeadsetConnectProcess, 400);
                    }
                }
            }
        }
    }

    /**
     * Sets an equalizer preset for a session from a broadcast, through the same setEqualizer the
     * binder uses, so a successful change is also saved for the package. With the user-preset
     * flag, the package's stored band levels go along with the new preset number; otherwise no
     * band levels are sent.
     */
    private class DirectEQSettingReceiver extends BroadcastReceiver {

        private final static String AUDIOEFFECT_ACTION_KEY_PACKAGE_NAME = "key_package_name";
        private final static String AUDIOEFFECT_ACTION_KEY_PRESET_NUMBER = "key_preset_number";
        private final static String AUDIOEFFECT_ACTION_KEY_AUDIO_SESSIONID = "key_audio_sessionid";
        private final static String AUDIOEFFECT_ACTION_KEY_EQ_ONOFF = "key_eq_onoff";

        /**
         * Copies of the last broadcast's extras, overwritten on each onReceive.
         */
        private String packageName;
        private int presetNumber;
        private int audioSessionId;
        private boolean eq_OnOff;
        private boolean isSetUserPreset;

        private final static String AUDIOEFFECT_ACTION_KEY_SET_USER_PRESET = "key_set_userpreset";

        @Override
        public void onReceive(Context context, Intent intent) {

            MLog.d("VMusicFX_Service", "DirectEQSettingReceiver onReceive "
                            + "mBinder = " + mBinder + " context: " + context
                            + " intent: " + intent);

            packageName = intent.getStringExtra(AUDIOEFFECT_ACTION_KEY_PACKAGE_NAME);
            // Missing extras default to preset 0, session -1 and equalizer off.
            presetNumber = intent.getIntExtra(AUDIOEFFECT_ACTION_KEY_PRESET_NUMBER, 0);
            audioSessionId = intent.getIntExtra(AUDIOEFFECT_ACTION_KEY_AUDIO_SESSIONID, -1);
            eq_OnOff = intent.getBooleanExtra(AUDIOEFFECT_ACTION_KEY_EQ_ONOFF, false);
            isSetUserPreset = intent.getBooleanExtra(AUDIOEFFECT_ACTION_KEY_SET_USER_PRESET, false);

            MLog.i("VMusicFX_Service", "DirectEQSettingReceiver PACKAGE NAME: "+ packageName);
            MLog.i("VMusicFX_Service", "DirectEQSettingReceiver PRESET_NUMBER: "+ presetNumber);
            MLog.i("VMusicFX_Service", "DirectEQSettingReceiver AUDIO_SESSIONID: "+ audioSessionId);
            MLog.i("VMusicFX_Service", "DirectEQSettingReceiver EQ_ONOFF: "+ eq_OnOff);
            MLog.i("VMusicFX_Service", "DirectEQSettingReceiver SET USER PRESET: "+ isSetUserPreset);

            boolean isOK;
            if (isSetUserPreset) {
                SettingParcel settings = getEffectSettingParcel(packageName);
                isOK = setEqualizer(
                                packageName, audioSessionId,
                                presetNumber,
                                SettingParcel.convertIntArray(settings.mEQPresetArray),
                                eq_OnOff);
            } else {
                isOK = setEqualizer(
                                packageName, audioSessionId,
                                presetNumber,
                                null,
                                eq_OnOff);
            }
            MLog.i("VMusicFX_Service", "DirectEQSettingReceiver set ok?: "+ isOK);

            // For an ordered broadcast, stops delivery to lower-priority receivers once the preset
            // has been handled.
            if(isOrderedBroadcast())
                abortBroadcast();
        }
    }

    /**
     * Registers the shutdown receiver at most once; onDestroy unregisters it and resets the field.
     */
    public void registerSystemChangeListener() {
        if (mSystemChangeReceiver == null) {
            mSystemChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(intent != null) {
                        String action = intent.getAction();
                        // On shutdown the ProcessKill flag is cleared, as onDestroy does.
                        if (action != null && action.equals(Intent.ACTION_SHUTDOWN)) {
                            MLog.e("VMusicFX_Service", "----ACTION_SHUTDOWN-----");
                            setProcessKill(false);
                        }
                    }
                }
            };

            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_SHUTDOWN);
            registerReceiver(mSystemChangeReceiver, iFilter);
        }
    }

    /**
     * Saves the flag in the private preference file. apply writes to disk asynchronously, and any
     * exception is only printed.
     */
    private void setProcessKill(boolean processKill) {
        try {
            SharedPreferences.Editor ed = getSharedPreferences("audioFxSettingPreference", MODE_PRIVATE).edit();
            ed.putBoolean("ProcessKill", processKill);
            ed.apply();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a movie snapshot and the loudness switch from intent extras. Snapshot on with a
     * number in [0, MOVIE_DEFAULT_EFFECT_NUM) applies that snapshot, and snapshot off applies the
     * entry at MOVIE_DEFAULT_EFFECT_NUM. Snapshot on with a number outside the range, such as the
     * default -1, applies nothing. Effects go through the public setters, so they are also saved
     * for the movie package.
     */
    private void setMovieEffect(Intent intent, int audioSessionID, String packageName) {
        SettingParcel movieSetting = null;

        //Snapshot on/off
        if(intent.hasExtra("KEY_SNAPSHOT_ONOFF") == true) {
            boolean effectOnOff = intent.getBooleanExtra("KEY_SNAPSHOT_ONOFF", false);
            int effectNum = intent.getIntExtra("KEY_SNAPSHOT_NUM", -1);

            if (effectOnOff && effectNum >= 0 && effectNum < MVEffectGlobal.MOVIE_DEFAULT_EFFECT_NUM) {
                movieSetting = getMovieSnapshots(effectNum);
            } else if(!effectOnOff) {
                movieSetting = getMovieSnapshots(MVEffectGlobal.MOVIE_DEFAULT_EFFECT_NUM);
            }

            MLog.d("VMusicFX_Service", "movie effect equalizer onoff: "+effectOnOff+" num: "+effectNum, true);

            // No snapshot exists on platforms that are neither NXP nor QSound, so nothing is
            // applied there. Loudness is left to the separate extra below.
            if(movieSetting != null && Global.isMVAvailable()){
                setEqualizer(packageName, audioSessionID,
                                movieSetting.mEQPreset,
                                SettingParcel.convertIntArray(movieSetting.mEQPresetArray),
                                movieSetting.isEqualizer);

                setBassBoost(packageName, audioSessionID,
                                movieSetting.mBassBoostStrength,
                                movieSetting.isBassBoost);
                setVirtualizer(packageName, audioSessionID,
                                movieSetting.mVirtualizerStrength,
                                movieSetting.isVirtualizer,
                                movieSetting.mVirtualizerType);

                setPresetReverb(packageName, audioSessionID,
                                movieSetting.mPresetReverbPreset,
                                movieSetting.isPresetReverb);

                setTrebleEnhance(packageName, audioSessionID,
                                movieSetting.mTrebleEnhanceStrength,
                                movieSetting.isTrebleEnhance);
            }
        }

        //Loudness onoff-only for movie
        if(intent.hasExtra("KEY_LOUDNESS_ONOFF") == true) {
            // A missing or negative value is ignored. 0 turns loudness off and any positive value
            // turns it on, with strength 0 in both cases.
            int loudnessOnOff = intent.getIntExtra("KEY_LOUDNESS_ONOFF", -1);
            MLog.d("VMusicFX_Service", "movie effect loudness  onoff: "+loudnessOnOff, true);
            if(loudnessOnOff >= 0 && Global.isLMAvailable()) {
                if(loudnessOnOff == 0) {

                    setLoudnessMaximizer(packageName, audioSessionID,
                                    0, false);
                } else {
                    setLoudnessMaximizer(packageName, audioSessionID,
                            0,true);
                }
            }
        }
    }

    /**
     * Chooses the snapshot table by platform: NXP first, then QSound, otherwise null.
     */
    private SettingParcel getMovieSnapshots(int effectNum ) {
        return Global.isNXPSolution() ? SnapshotsNXP.getSnapshot(effectNum) :
                        Global.isQSoundSolution() ? SnapshotsQSound.getSnapshot(effectNum) : null;
    }

    /**
     * Reads the current wired and Bluetooth A2DP state from AudioManager, so the flags are right
     * at start-up without waiting for a broadcast.
     */
    private void setHeadsetPluged() {
        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        mEJHeadsetPluged = audioManager.isWiredHeadsetOn();
        mBTHeadsetPluged = audioManager.isBluetoothA2dpOn();
    }
}

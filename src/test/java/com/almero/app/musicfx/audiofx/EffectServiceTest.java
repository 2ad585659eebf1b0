/*
 * Runs the effect service the way players and the system drive it. Host starts the service with
 * open, close and movie-snapshot intents, binds clients, and sends headset, Bluetooth, preset and
 * shutdown broadcasts. Each test then reads the result back through the binder, the stored
 * settings or the service's per-session map. The tests cover stored settings applied on open,
 * session replacement and release, and movie snapshots on two models. They also cover
 * headset-driven backup and restore with its delay, a busy effect engine reported to a client on
 * another thread, and the process-kill preference.
 */
package com.almero.app.musicfx.audiofx;

import static com.almero.app.musicfx.Host.MOVIE;
import static com.almero.app.musicfx.Host.MUSIC;
import static com.almero.app.musicfx.common.Global.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION;
import static com.almero.app.musicfx.common.Global.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION;
import static com.almero.app.musicfx.common.Global.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION_OEM_MOVIE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.os.Bundle;
import android.os.RemoteException;

import com.almero.app.musicfx.Host;
import com.almero.app.musicfx.R;
import com.almero.app.musicfx.common.Global;
import com.almero.app.musicfx.db.AudioEffectDBSetting;
import com.almero.app.musicfx.panel.AudioEffectSettingPanel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EffectServiceTest {
    /**
     * Assigned by each test or by openWithHeadsetEffects; tearDown destroys its service after
     * every test.
     */
    private Host host;

    @After
    public void tearDown() {
        host.service.destroy();
    }

    /**
     * Settings stored for the given package, which the service reads when a session opens.
     */
    private AudioEffectDBSetting stored(String packageName) {
        return new AudioEffectDBSetting(packageName, host.app);
    }

    /**
     * Builds the extras a movie player sends: an on/off flag and a number, each under its own key.
     */
    private Bundle extras(String key, boolean on, String key2, int value) {
        Bundle extras = new Bundle();
        extras.putBoolean(key, on);
        extras.putInt(key2, value);
        return extras;
    }

    /** Session 11 of the music player on IM-A880S, with bass boost and loudness maximizer stored on. */
    private AudioEffectInstance openWithHeadsetEffects() {
        host = new Host("IM-A880S");
        AudioEffectDBSetting settings = stored(MUSIC);
        settings.setEffectDBSetting(AudioEffectDBSetting.BASSBOOST, 600, null, true);
        settings.setEffectDBSetting(AudioEffectDBSetting.LOUDNESSMAXIMIZER, 0, null, true);
        // Starting hands the intent to the service and runs the looper, so the session's instance
        // is in the map on return.
        host.start(ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, MUSIC, 11, null);
        return host.service.get().mEffectInstanceMap.get(11);
    }

    @Test
    public void openingASessionAppliesTheStoredSettingsAndReleasesTheOlderOne() throws Exception {
        host = new Host("IM-A880S");
        AudioEffectDBSetting settings = stored(MUSIC);
        // Preset 20 with ten custom band levels, the band count of IM-A880S's equalizer.
        settings.setEffectDBSetting(AudioEffectDBSetting.EQUALIZER, 20, new int[] {50, 60, 100, 200, 300, 400, 500, 600, 700, -700}, true);
        settings.setEffectDBSetting(AudioEffectDBSetting.TREBLEENHANCE, 300, null, true);

        host.start(ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, MUSIC, 11, null);
        // NXP flattens the two lowest bands of a custom setting
        assertArrayEquals(new int[] {0, 0, 100, 200, 300, 400, 500, 600, 700, -700}, host.binder().getEqualizerBands(11));
        assertEquals(300, host.service.get().mEffectInstanceMap.get(11).mTrebleEnhancement.getRoundedStrength());

        // A second session from the same package replaces the first: session 11's effects are
        // released and session 12 gets the stored bands.
        host.start(ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, MUSIC, 12, null);
        assertNull(host.binder().getEqualizerBands(11));
        assertEquals(700, host.binder().getEqualizerBands(12)[8]);
    }

    @Test
    public void closingASessionReleasesItsEffects() throws Exception {
        host = new Host("IM-A870S");
        stored(MUSIC).setEffectDBSetting(AudioEffectDBSetting.PRESETREVRB, 2, null, true);
        host.start(ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, MUSIC, 11, null);
        AudioEffectInstance effects = host.service.get().mEffectInstanceMap.get(11);
        assertTrue(effects.mPresetReverb.getEnabled());

        // Closing removes the session from the map and releases the instance's reverb, leaving
        // that field null.
        host.start(ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION, MUSIC, 11, null);
        assertFalse(host.service.get().mEffectInstanceMap.containsKey(11));
        assertNull(effects.mPresetReverb);
    }

    @Test
    public void theMoviePlayerGetsASnapshotAndTheLoudnessMaximizer() throws Exception {
        host = new Host("IM-A880S");
        Bundle extras = extras("KEY_SNAPSHOT_ONOFF", true, "KEY_SNAPSHOT_NUM", 0);
        extras.putInt("KEY_LOUDNESS_ONOFF", 1);
        // Snapshot 0 with the loudness flag as 1. The movie package has no stored settings, so
        // session 21's ten bands come from the snapshot.
        host.start(ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION_OEM_MOVIE, MOVIE, 21, extras);

        assertArrayEquals(new int[] {300, 600, 700, 300, 0, -100, 0, 200, 400, 700}, host.binder().getEqualizerBands(21));
        assertTrue(host.service.get().mEffectInstanceMap.get(21).mLoudnessMaximizer.getEnabled());
    }

    /** A preset reverb on a phone whose effect engines are all in use. */
    @Implements(PresetReverb.class)
    public static class ShadowBusyPresetReverb extends ShadowAudioEffect {
        @Implementation
        protected void __constructor__(int priority, int audioSession) {
            throw new UnsupportedOperationException("no free effect engine");
        }
    }

    @Test
    @Config(shadows = ShadowBusyPresetReverb.class)
    public void aClientOnItsOwnThreadIsToldThatTheEffectsAreBusy() throws Exception {
        host = new Host("IM-A870S");
        // A one-slot array lets the lambda store the result; null would mean the call never
        // returned a value.
        final Boolean[] applied = {null};
        Thread client = new Thread(() -> {
            try {
                // The binder call runs on a thread other than the main one.
                applied[0] = host.binder().setPresetReverb(MUSIC, 5, 4, true);
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        });
        client.start();
        client.join();
        // Running the main looper after the join lets anything the service posted to it, such as
        // the toast, take effect before the checks.
        host.idle(0);
        assertEquals(Boolean.FALSE, applied[0]);
        assertEquals(host.app.getString(R.string.popupAudioEffectLackOfResource), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBoundClientSetsAndReadsAPackagesSettings() throws Exception {
        host = new Host("IM-A880S");
        IAudioEffectManageService client = host.binder();
        // Session 5 was never opened by a start intent; the calls still succeed and store their
        // values under the music package.
        assertTrue(client.setBassBoost(MUSIC, 5, 700, true));
        assertTrue(client.setPresetReverb(MUSIC, 5, 4, true));

        SettingParcel settings = client.getEffectSettingParcel(MUSIC);
        assertTrue(settings.isBassBoost);
        assertEquals(700, settings.mBassBoostStrength);
        assertEquals(4, settings.mPresetReverbPreset);
        assertEquals(10, client.getEqualizerInfo().mNumberOfBands);
    }

    @Test
    public void aHeadsetRestoresBassBoostAndBacksUpTheLoudnessMaximizer() throws Exception {
        AudioEffectInstance effects = openWithHeadsetEffects();
        assertFalse(effects.mBassBoost.getEnabled());
        assertTrue(effects.mLoudnessMaximizer.getEnabled());

        // A wired headset plug with state 1, meaning connected.
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // At 399 ms bass boost is still off and at 400 ms it is on, so the restore runs 400 ms
        // after the broadcast.
        host.idle(399);
        assertFalse(effects.mBassBoost.getEnabled());
        host.idle(1);
        assertTrue(effects.mBassBoost.getEnabled());
        assertEquals(600, effects.mBassBoost.getRoundedStrength());
        // While a headset is connected, the loudness maximizer is backed up and its field is null.
        assertNull(effects.mLoudnessMaximizer);
        assertTrue(host.binder().isHeadsetConnected());
        boolean refreshed = false;
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            // The panel is told to refresh with state true; any one matching broadcast among those
            // sent is enough.
            refreshed |= AudioEffectSettingPanel.ACTION_PANEL_UI_REFRESH.equals(sent.getAction()) && sent.getBooleanExtra("state", false);
        }
        assertTrue(refreshed);
    }

    @Test
    public void theDirectPresetBroadcastSetsThePackagesPreset() throws Exception {
        host = new Host("IM-A870S");
        host.start(ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, MUSIC, 11, null);
        // Preset 4 for session 11 with the equalizer on, sent as the music player would send it.
        host.app.sendBroadcast(new Intent(Global.ACTION_MUSICPLAYER_SET_PRESET_DIRECTLY)
                .putExtra("key_package_name", MUSIC).putExtra("key_preset_number", 4)
                .putExtra("key_audio_sessionid", 11).putExtra("key_eq_onoff", true));
        host.idle(0);

        SettingParcel settings = host.binder().getEffectSettingParcel(MUSIC);
        assertTrue(settings.isEqualizer);
        assertEquals(4, settings.mEQPreset);
        // The preset is both stored for the package and set on the session's live Equalizer.
        assertEquals(4, ((Equalizer) host.service.get().mEffectInstanceMap.get(11).mEQ.getInstance()).getCurrentPreset());
    }

    @Test
    public void shutdownClearsTheProcessKillPreference() {
        host = new Host("IM-A880S");
        // In both checks the default passed to getBoolean is the opposite of the expected value,
        // so a missing key fails them.
        assertTrue(host.app.getSharedPreferences(Global.AUIDOFX_PREFERENCE, 0).getBoolean("ProcessKill", false));
        host.app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        host.idle(0);
        assertFalse(host.app.getSharedPreferences(Global.AUIDOFX_PREFERENCE, 0).getBoolean("ProcessKill", true));
    }

    @Test
    public void qsoundMovieSnapshotsSetReverbAndTurnOffWithTheFlatSnapshot() throws Exception {
        // On IM-A900L the equalizer has five bands and, per the assertion below, there is no
        // loudness maximizer.
        host = new Host("IM-A900L");
        Bundle extras = extras("KEY_SNAPSHOT_ONOFF", true, "KEY_SNAPSHOT_NUM", 3);
        extras.putInt("KEY_LOUDNESS_ONOFF", 1);
        // Snapshot 3 sets five band levels and turns on reverb preset 5.
        host.start(ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION_OEM_MOVIE, MOVIE, 21, extras);
        AudioEffectInstance effects = host.service.get().mEffectInstanceMap.get(21);
        assertArrayEquals(new int[] {0, 300, 0, -100, -100}, host.binder().getEqualizerBands(21));
        assertTrue(effects.mPresetReverb.getEnabled());
        assertEquals(5, effects.mPresetReverb.getPreset());
        assertNull("no loudness maximizer on QSound", effects.mLoudnessMaximizer);

        // Snapshot 5 is past the ones the service handles, so the reverb preset set by snapshot 3
        // remains.
        host.start(ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION_OEM_MOVIE, MOVIE, 21, extras("KEY_SNAPSHOT_ONOFF", true, "KEY_SNAPSHOT_NUM", 5));
        assertEquals("a snapshot past the five named ones is ignored", 5, effects.mPresetReverb.getPreset());

        // Snapshot off with number -1 releases the equalizer and the reverb, and stores the
        // equalizer as off for the movie package.
        host.start(ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION_OEM_MOVIE, MOVIE, 21, extras("KEY_SNAPSHOT_ONOFF", false, "KEY_SNAPSHOT_NUM", -1));
        assertNull(effects.mEQ);
        assertNull(effects.mPresetReverb);
        assertFalse(host.binder().getEffectSettingParcel(MOVIE).isEqualizer);
    }

    @Test
    public void theDirectPresetBroadcastAppliesTheStoredUserBandsOnlyWhenAsked() throws Exception {
        host = new Host("IM-A870S");
        // Preset 3 is stored with five user band levels, the band count of IM-A870S.
        stored(MUSIC).setEffectDBSetting(AudioEffectDBSetting.EQUALIZER, 3, new int[] {100, 200, 300, 400, 500}, true);
        host.start(ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, MUSIC, 11, null);
        // On open, the stored preset 3 reaches the session rather than the stored user levels, and
        // its bands read as zero.
        assertArrayEquals(new int[5], host.binder().getEqualizerBands(11));

        Intent userPreset = new Intent(Global.ACTION_MUSICPLAYER_SET_PRESET_DIRECTLY).putExtra("key_package_name", MUSIC)
                .putExtra("key_preset_number", 20).putExtra("key_audio_sessionid", 11).putExtra("key_eq_onoff", true);
        // A copy, so the extra put on userPreset below does not alter this intent. With
        // key_set_userpreset false the bands stay at zero.
        host.app.sendBroadcast(new Intent(userPreset).putExtra("key_set_userpreset", false));
        host.idle(0);
        assertArrayEquals(new int[5], host.binder().getEqualizerBands(11));

        // With key_set_userpreset true, preset 20 brings in the stored user levels.
        host.app.sendBroadcast(userPreset.putExtra("key_set_userpreset", true));
        host.idle(0);
        assertArrayEquals(new int[] {100, 200, 300, 400, 500}, host.binder().getEqualizerBands(11));
    }

    @Test
    public void aBluetoothHeadsetConnectsAndDisconnectsLikeAWiredOne() throws Exception {
        AudioEffectInstance effects = openWithHeadsetEffects();

        // An A2DP connection counts as a plugged headset: after the same 400 ms, bass boost is on
        // and the loudness maximizer is released.
        host.app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_CONNECTED));
        host.idle(400);
        assertTrue(effects.mBassBoost.getEnabled());
        assertNull(effects.mLoudnessMaximizer);

        // Disconnecting reverses this: bass boost is backed up to null and the loudness maximizer
        // is restored.
        host.app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED));
        host.idle(400);
        assertFalse(host.binder().isHeadsetConnected());
        assertNull(effects.mBassBoost);
        assertTrue(effects.mLoudnessMaximizer.getEnabled());
    }
}

/*
 * Drives one AudioEffectInstance directly against the host's service. The tests check that
 * headset-only effects wait for a headset and are restored at their stored strength. They also
 * check that a released effect is re-created, that an effect stored off stays absent, and that an
 * instance keeps to its first audio session.
 */
package com.almero.app.musicfx.audiofx;

import static com.almero.app.musicfx.Host.MUSIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.almero.app.musicfx.Host;
import com.almero.app.musicfx.db.AudioEffectDBSetting;
import com.lifevibes.audiofx.LVVirtualizer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioEffectInstanceTest {
    private Host host;

    /**
     * Every test assigns host before this runs; a test that left it null would fail here.
     */
    @After
    public void tearDown() {
        host.service.destroy();
    }

    @Test
    public void headsetEffectsAreBackedUpOnceAndRestoredWithTheirStoredStrength() {
        host = new Host("IM-A880S");
        AudioEffectDBSetting settings = new AudioEffectDBSetting(MUSIC, host.app);
        settings.setEffectDBSetting(AudioEffectDBSetting.BASSBOOST, 600, null, true);
        settings.setEffectDBSetting(AudioEffectDBSetting.VIRTUALIZER, 400, null, true);
        settings.setEffectDBSetting(AudioEffectDBSetting.LOUDNESSMAXIMIZER, 0, null, true);
        // Built for the music package, so it reads the settings stored just above.
        AudioEffectInstance effects = new AudioEffectInstance(MUSIC, host.service.get());
        effects.controlEffect(7, AudioEffectInstance.BASSBOOST, 600, null, true, 3);
        effects.controlEffect(7, AudioEffectInstance.LOUDNESSMAXIMIZER, 0, null, true, 3);
        // No headset is connected on the host, so bass boost exists but is left off.
        assertFalse("bass boost waits for a headset", effects.mBassBoost.getEnabled());

        effects.restoreEffect(AudioEffectInstance.BASSBOOST);
        assertTrue(effects.mBassBoost.getEnabled());
        assertEquals(600, effects.mBassBoost.getRoundedStrength());
        // The virtualizer was never passed to controlEffect, so its strength of 400 can only come
        // from the stored setting.
        effects.restoreEffect(AudioEffectInstance.VIRTUALIZER);
        assertEquals(400, ((LVVirtualizer) effects.mVirtualizer.getInstance()).getRoundedStrength());

        effects.backupEffect(AudioEffectInstance.BASSBOOST);
        assertNull(effects.mBassBoost);
        // A second backup after the release is expected to pass without error.
        effects.backupEffect(AudioEffectInstance.BASSBOOST);
        effects.restoreEffect(AudioEffectInstance.BASSBOOST);
        assertTrue("re-created after its release", effects.mBassBoost.getEnabled());
        assertEquals(600, effects.mBassBoost.getRoundedStrength());

        // The loudness maximizer, stored on with strength 0, goes through the same
        // release-and-restore cycle.
        effects.backupEffect(AudioEffectInstance.LOUDNESSMAXIMIZER);
        assertNull(effects.mLoudnessMaximizer);
        effects.restoreEffect(AudioEffectInstance.LOUDNESSMAXIMIZER);
        assertTrue(effects.mLoudnessMaximizer.getEnabled());
    }

    @Test
    public void anEffectStoredOffIsNotRestored() {
        host = new Host("IM-A870S");
        new AudioEffectDBSetting(MUSIC, host.app).setEffectDBSetting(AudioEffectDBSetting.BASSBOOST, 600, null, false);
        AudioEffectInstance effects = new AudioEffectInstance(MUSIC, host.service.get());
        // Opening the equalizer gives the instance session 7, so the restore below has a session
        // to act on.
        effects.controlEffect(7, AudioEffectInstance.EQUALIZER, 1, null, true, 3);

        effects.restoreEffect(AudioEffectInstance.BASSBOOST);
        assertNull(effects.mBassBoost);
    }

    @Test
    public void oneInstanceServesOneSession() {
        host = new Host("IM-A870S");
        AudioEffectInstance effects = new AudioEffectInstance(MUSIC, host.service.get());
        effects.controlEffect(7, AudioEffectInstance.PRESETREVRB, 1, null, true, 3);
        try {
            // Asking an instance that holds session 7 for session 8 must throw, and the instance
            // keeps 7.
            effects.controlEffect(8, AudioEffectInstance.PRESETREVRB, 1, null, true, 3);
            fail("a second session was taken");
        } catch (RuntimeException refused) {
            assertEquals(7, effects.mAudioSessionID);
        }
    }
}

/*
 * Checks the current settings panel through Host. It must show stored settings, send each change
 * to the service and require a calling package. It must also keep working without stored settings
 * or equalizer info, open the EQ panel whenever the user preset is chosen, follow headset
 * plugging, and close on home and on certain broadcasts. Each test builds its own Host, and
 * tearDown ends its service. display and staysUpWithoutStoredSettingsOrEqualizerInfo are shared
 * with the older screens' tests.
 */
package com.almero.app.musicfx.panel;

import static com.almero.app.musicfx.Host.MUSIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import com.almero.app.musicfx.Host;
import com.almero.app.musicfx.R;
import com.almero.app.musicfx.audiofx.SettingParcel;
import com.almero.app.musicfx.common.Global;
import com.almero.app.musicfx.db.AudioEffectDBSetting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingPanelTest {
    private Host host;

    @After
    public void tearDown() {
        host.service.destroy();
    }

    /**
     * Carries only the action and session; the calling package is passed to host.open apart from
     * the intent, and null there means no caller.
     */
    public static Intent display(int audioSession) {
        return new Intent(Global.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL).putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSession);
    }

    /**
     * Opens for session 4711, called by the music package.
     */
    private ActivityController<AudioEffectSettingPanel> open() {
        return host.open(AudioEffectSettingPanel.class, display(4711), MUSIC);
    }

    private void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        host.idle(100);
    }

    @Test
    public void thePanelShowsTheStoredSettingsAndSendsEachChange() throws Exception {
        host = new Host("IM-A880S");
        AudioEffectDBSetting stored = new AudioEffectDBSetting(MUSIC, host.app);
        // Stored equalizer preset 2 shows at spinner position 3, offset by one, while reverb
        // preset 3 shows at position 3 with no offset.
        stored.setEffectDBSetting(AudioEffectDBSetting.EQUALIZER, 2, null, true);
        stored.setEffectDBSetting(AudioEffectDBSetting.PRESETREVRB, 3, null, true);
        stored.setEffectDBSetting(AudioEffectDBSetting.TREBLEENHANCE, 300, null, true);
        Activity panel = open().get();

        assertEquals(3, ((Spinner) panel.findViewById(R.id.eqsetting_equalizer_button)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) panel.findViewById(R.id.eqsetting_presetReverb_spinner)).getSelectedItemPosition());
        Switch treble = panel.findViewById(R.id.eqsetting_trebleenhance_button);
        assertTrue(treble.isChecked());
        assertEquals(300, ((SeekBar) panel.findViewById(R.id.eqsetting_trebleenhance_slide)).getProgress());

        // Each switch click and spinner choice goes to the service: reverb position 0 turns reverb
        // off, and equalizer position 5 stores preset 4.
        treble.performClick();
        ((Switch) panel.findViewById(R.id.eqsetting_loudnessmaximizer_button)).performClick();
        select(panel.findViewById(R.id.eqsetting_presetReverb_spinner), 0);
        select(panel.findViewById(R.id.eqsetting_equalizer_button), 5);
        SettingParcel settings = host.binder().getEffectSettingParcel(MUSIC);
        assertFalse(settings.isTrebleEnhance);
        assertTrue(settings.isLoudnessMaximizer);
        assertFalse(settings.isPresetReverb);
        assertEquals(4, settings.mEQPreset);
    }

    @Test
    public void withoutACallingPackageThePanelSaysSoAndCloses() {
        host = new Host("IM-A870S");
        // Opened with no calling package, the panel shows a toast and finishes.
        Activity panel = host.open(AudioEffectSettingPanel.class, display(4711), null).get();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The calling application must use"));
        assertTrue(panel.isFinishing());
    }

    /**
     * Without stored settings the given settings panel starts from the defaults and stores the
     * presets chosen, before and after a restart; without equalizer info it says so and stays up.
     */
    public static void staysUpWithoutStoredSettingsOrEqualizerInfo(Host host, Class<? extends Activity> panelClass) throws Exception {
        // With no stored settings the spinner starts at 0 and position 3 stores preset 2; after a
        // full stop and restart, position 4 still stores preset 3.
        host.answerNull("getEffectSettingParcel");
        ActivityController<? extends Activity> panel = host.open(panelClass, display(4711), MUSIC);
        Spinner presets = panel.get().findViewById(R.id.eqsetting_equalizer_button);
        assertEquals(0, presets.getSelectedItemPosition());
        presets.setSelection(3);
        host.idle(100);
        assertEquals(2, host.binder().getEffectSettingParcel(MUSIC).mEQPreset);
        panel.pause().stop().restart().start().resume();
        presets.setSelection(4);
        host.idle(100);
        assertEquals(3, host.binder().getEffectSettingParcel(MUSIC).mEQPreset);

        // With no equalizer info the panel shows the CPU-load toast but stays up across a restart.
        host.answerNull("getEqualizerInfo");
        ActivityController<? extends Activity> noInfo = host.open(panelClass, display(4711), MUSIC);
        assertEquals("CPU Load limit exceeded for Fx Equalizer", ShadowToast.getTextOfLatestToast());
        noInfo.pause().stop().restart().start().resume();
        assertFalse(noInfo.get().isFinishing());
    }

    @Test
    public void withoutStoredSettingsOrEqualizerInfoThePanelStaysUp() throws Exception {
        host = new Host("IM-A870S");
        staysUpWithoutStoredSettingsOrEqualizerInfo(host, AudioEffectSettingPanel.class);
    }

    @Test
    public void userPresetOpensTheEqualizerPanelEachTimeItIsChosen() throws Exception {
        host = new Host("IM-A870S");
        ActivityController<AudioEffectSettingPanel> panel = open();
        Spinner presets = panel.get().findViewById(R.id.eqsetting_equalizer_button);
        // The last item starts the EQ panel with preset 20 as its default.
        select(presets, presets.getCount() - 1);
        ActivityController<? extends Activity> eqPanel = host.openStarted(panel.get());
        assertTrue(eqPanel.get() instanceof AudioEffectEQPanel);
        assertEquals(20, eqPanel.get().getIntent().getIntExtra(AudioEffectEQPanel.EXTRAS_DEFAULT_EQ_PRESET, -1));

        // After the EQ panel closes and the settings panel resumes, choosing the same last item
        // again must start the EQ panel again.
        panel.pause().stop();
        eqPanel.pause().stop().destroy();
        panel.restart().start().resume();
        host.idle(100);
        select(presets, presets.getCount() - 1);
        assertTrue(host.openStarted(panel.get()).get() instanceof AudioEffectEQPanel);
    }

    @Test
    public void aHeadsetRefreshesTheHeadsetControls() {
        host = new Host("IM-A880S");
        // Bass boost is stored on, yet on this model its switch is disabled without a headset
        // while loudness is enabled; a plug event with state 1 reverses both.
        new AudioEffectDBSetting(MUSIC, host.app).setEffectDBSetting(AudioEffectDBSetting.BASSBOOST, 700, null, true);
        Activity panel = open().get();
        Switch bassBoost = panel.findViewById(R.id.eqsetting_bassboost_button);
        Switch loudness = panel.findViewById(R.id.eqsetting_loudnessmaximizer_button);
        assertFalse(bassBoost.isEnabled());
        assertTrue(loudness.isEnabled());

        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // The 400 ms idle lets the broadcast reach the panel.
        host.idle(400);
        assertTrue(bassBoost.isEnabled());
        assertTrue(panel.findViewById(R.id.eqsetting_bassboost_slide).isEnabled());
        assertFalse(loudness.isEnabled());
    }

    @Test
    public void homeTheMusicAppsFinishAndMediaEjectCloseThePanel() {
        host = new Host("IM-A870S");
        Activity home = open().get();
        // Home finishes the panel.
        shadowOf(home).clickMenuItem(android.R.id.home);
        assertTrue(home.isFinishing());

        Activity listFinish = open().get();
        // Only the finish-all broadcast closes the panel; the search-result one leaves it open.
        host.app.sendBroadcast(new Intent(Global.ACTION_FINISH_LIST_SEARCH_RESULT));
        host.idle(0);
        assertFalse(listFinish.isFinishing());
        host.app.sendBroadcast(new Intent(Global.ACTION_FINISH_LIST_ALL));
        host.idle(0);
        assertTrue(listFinish.isFinishing());

        Activity eject = open().get();
        // Media eject with a file URI closes the panel; idle(0) runs the queued broadcast.
        host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
        host.idle(0);
        assertTrue(eject.isFinishing());
    }
}

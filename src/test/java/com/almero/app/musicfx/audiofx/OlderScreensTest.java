/*
 * Drives the older settings and EQ screens of the audiofx package on the IM-A870S model through
 * Host. It checks that what they show comes from the service and that what they change reaches it.
 * Each test builds its own Host, and tearDown ends that host's service. Two tests run the shared
 * static checks of SettingPanelTest and EQPanelTest against the older classes. The expected
 * numbers differ from the NXP tests because this model shows five bands with a wider slider range.
 */
package com.almero.app.musicfx.audiofx;

import static com.almero.app.musicfx.Host.MUSIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import com.almero.app.musicfx.Host;
import com.almero.app.musicfx.R;
import com.almero.app.musicfx.common.Global;
import com.almero.app.musicfx.db.AudioEffectDBSetting;
import com.almero.app.musicfx.panel.EQPanelTest;
import com.almero.app.musicfx.panel.SettingPanelTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The earlier versions of the two screens reach the service like the current ones. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {
    /**
     * Set by each test before tearDown reads it; a test that never assigns it makes tearDown throw
     * a NullPointerException.
     */
    private Host host;

    @After
    public void tearDown() {
        host.service.destroy();
    }

    @Test
    public void theOlderScreensShowAndChangeThePackagesSettings() throws Exception {
        host = new Host("IM-A870S");
        // Stores virtualizer on at strength 650 for the music package, which the panel must read
        // back through the service.
        new AudioEffectDBSetting(MUSIC, host.app).setEffectDBSetting(AudioEffectDBSetting.VIRTUALIZER, 650, null, true);
        // Plug event with state 1; the 400 ms idle lets it be handled before the panel opens, and
        // the virtualizer switch is expected enabled below.
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.idle(400);
        Activity panel = host.open(AudioEffectSettingPanel.class, new Intent(Global.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 4711), MUSIC).get();
        Switch virtualizer = panel.findViewById(R.id.eqsetting_virtualizer_button);
        assertTrue(virtualizer.isChecked() && virtualizer.isEnabled());
        assertEquals(650, ((SeekBar) panel.findViewById(R.id.eqsetting_virtualizer_slide)).getProgress());

        // Each click flips the switch, and the change shows in the service's parcel right away,
        // with no idle.
        virtualizer.performClick();
        assertFalse(host.binder().getEffectSettingParcel(MUSIC).isVirtualizer);
        virtualizer.performClick();
        assertTrue(host.binder().getEffectSettingParcel(MUSIC).isVirtualizer);

        Spinner presets = panel.findViewById(R.id.eqsetting_equalizer_button);
        // The last item is the user preset; choosing it starts the EQ panel, which openStarted
        // then builds.
        presets.setSelection(presets.getCount() - 1);
        host.idle(100);
        Activity eqPanel = host.openStarted(panel).get();
        assertTrue(eqPanel instanceof AudioEffectEQPanel);
        ViewGroup bands = (ViewGroup) ((ViewGroup) eqPanel.findViewById(R.id.body_vertival_slide_group)).getChildAt(0);
        // Five band sliders on this model, where the NXP model in EQPanelTest shows eight.
        assertEquals(5, bands.getChildCount());

        ((Spinner) eqPanel.findViewById(R.id.eqsetting_equalizer_spinner)).setSelection(4);
        // In the EQ panel's spinner the position is the preset number, so position 4 stores preset
        // 4; the settings panel's spinner is offset by one.
        host.idle(100);
        assertEquals(4, host.binder().getEffectSettingParcel(MUSIC).mEQPreset);
    }

    @Test
    public void theOlderSettingsPanelStaysUpWithoutStoredSettingsOrEqualizerInfoAndClosesWithoutACaller() throws Exception {
        host = new Host("IM-A870S");
        SettingPanelTest.staysUpWithoutStoredSettingsOrEqualizerInfo(host, AudioEffectSettingPanel.class);

        ActivityController<AudioEffectSettingPanel> noCaller = host.open(AudioEffectSettingPanel.class, SettingPanelTest.display(4711), null);
        assertTrue(noCaller.get().isFinishing());
        noCaller.pause().stop().destroy();
    }

    @Test
    public void theOlderEQPanelsTempPresetSurvivesTheProcessAndResetThenLeavesOnlyTheNextDrag() throws Exception {
        host = new Host("IM-A870S");
        // Puts preset 2 on session 4711 before the panel opens, so the drag below turns it into a
        // temp preset.
        host.binder().setEqualizer(MUSIC, 4711, 2, null, true);
        ActivityController<AudioEffectEQPanel> eqPanel = host.open(AudioEffectEQPanel.class,
                EQPanelTest.eqPanelFor(4711).putExtra(AudioEffectEQPanel.EXTRAS_DEFAULT_EQ_PRESET, 2), null);
        host.dragToTop(Host.band(eqPanel.get(), 3));
        Bundle state = new Bundle();
        // The state is saved before destroy so the rebuilt panel can restore from it; freshProcess
        // then runs so the rebuild starts as in a new process.
        eqPanel.pause().saveInstanceState(state).stop().destroy();
        Host.freshProcess(AudioEffectEQPanel.class);
        eqPanel = Robolectric.buildActivity(AudioEffectEQPanel.class, eqPanel.get().getIntent()).setup(state);
        host.settle();
        // Alpha 0.5 on the spinner marks a temp preset and must still hold after the rebuild.
        assertEquals(0.5f, eqPanel.get().findViewById(R.id.eqsetting_equalizer_spinner).getAlpha(), 0);
        // 3000 is the top of this model's slider; the service level is progress minus half the
        // range, so the top gives 3000 - 1500 = 1500, as band 4 shows below.
        assertEquals(3000, Host.band(eqPanel.get(), 3).getProgress());

        // Back commits the temp preset as the user preset; the older panel offers reset as a menu
        // item rather than a button.
        eqPanel.get().onBackPressed();
        shadowOf(eqPanel.get()).clickMenuItem(R.id.menu_userpreset_reset);
        host.idle(100);
        host.dragToTop(Host.band(eqPanel.get(), 4));
        int[] bands = host.binder().getEqualizerBands(4711);
        // Reset zeroed band 3, so only the later drag of band 4 is left, at level 1500.
        assertEquals(0, bands[3]);
        assertEquals(1500, bands[4]);
    }

    @Test
    public void withoutEqualizerInfoTheOlderEQPanelClosesCleanly() {
        host = new Host("IM-A870S");
        EQPanelTest.closesCleanlyWithoutEqualizerInfo(host, AudioEffectEQPanel.class);
    }
}

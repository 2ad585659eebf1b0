/*
 * Checks the current EQ panel on the NXP model IM-A880S, reached the way a user reaches it: from
 * the settings panel for session 4711, with the user preset chosen. Dragging a band on a built-in
 * preset makes a dimmed temp preset that is applied to the session but not stored. Back commits it
 * as the package's user preset and home drops it; rotation and process death carry it over. Tests
 * share the Host, controller and spinner fields set by open(), and OlderScreensTest reuses
 * eqPanelFor and closesCleanlyWithoutEqualizerInfo.
 */
package com.almero.app.musicfx.panel;

import static com.almero.app.musicfx.Host.MUSIC;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.almero.app.musicfx.Host;
import com.almero.app.musicfx.R;
import com.almero.app.musicfx.audiofx.AudioEffectManageService;
import com.almero.app.musicfx.audiofx.SettingParcel;
import com.almero.app.musicfx.common.Global;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The EQ panel as the settings panel opens it for the music player's session 4711 (NXP: bands 2 to 9 shown). */
@RunWith(RobolectricTestRunner.class)
public class EQPanelTest {
    /**
     * Preference key of the music package's user preset; 20 is the user preset's number.
     */
    private static final String USER_PRESET_KEY = MUSIC + "_EQ_20";
    private Host host;
    /**
     * Reassigned by tests that reopen or rebuild the panel; the band helpers read whichever panel
     * it holds at the time.
     */
    private ActivityController<? extends Activity> eqPanel;
    /**
     * Must be looked up again after the panel is rebuilt, since the old view belongs to the
     * destroyed activity.
     */
    private Spinner presets;

    @After
    public void tearDown() {
        host.service.destroy();
    }

    /**
     * Opens the settings panel for session 4711 as the music package and picks its last item, the
     * user preset, which starts the EQ panel on preset 20.
     */
    private void open() throws Exception {
        host = new Host("IM-A880S");
        Activity settings = host.open(AudioEffectSettingPanel.class, SettingPanelTest.display(4711), MUSIC).get();
        Spinner settingsPresets = settings.findViewById(R.id.eqsetting_equalizer_button);
        select(settingsPresets, settingsPresets.getCount() - 1);
        eqPanel = host.openStarted(settings);
        presets = eqPanel.get().findViewById(R.id.eqsetting_equalizer_spinner);
    }

    private void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The 100 ms idle lets the posted selection reach the service before the test checks it.
        host.idle(100);
    }

    private SeekBar band(int band) {
        return Host.band(eqPanel.get(), band);
    }

    private void dragToTop(int band) {
        host.dragToTop(band(band));
    }

    /**
     * No action is set; these extras alone carry the session and the package, for opening the
     * panel directly.
     */
    public static Intent eqPanelFor(int audioSession) {
        return new Intent().putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSession).putExtra(AudioEffect.EXTRA_PACKAGE_NAME, MUSIC);
    }

    private String userPreset() {
        // Null until a user preset has been stored.
        return host.app.getSharedPreferences(Global.AUIDOFX_PREFERENCE, 0).getString(USER_PRESET_KEY, null);
    }

    @Test
    public void draggingABandOnABuiltInPresetMakesATempPresetThatRaisesTheBand() throws Exception {
        open();
        // Bands 0 and 1 have no slider on NXP, so the helper returns null for them.
        assertNull("bands 0 and 1 have no slider on NXP", band(1));
        // The slider runs from 0 to 1400 with 700 as level 0, so the top sets level 1400 - 700 =
        // 700.
        assertEquals(1400, band(3).getMax());
        View lastBand = (View) band(9).getParent();
        // The last band's label reads 16.0, with KHz as a separate unit.
        assertEquals("16.0", ((TextView) lastBand.findViewById(R.id.text_eq_band)).getText());
        assertEquals("KHz", ((TextView) lastBand.findViewById(R.id.text_eq_band_unit)).getText());
        select(presets, 2);
        assertEquals(2, host.binder().getEffectSettingParcel(MUSIC).mEQPreset);

        dragToTop(3);
        assertEquals(1400, band(3).getProgress());
        // The drag moves the spinner to position 20, the user preset, and dims it to 0.5, while
        // the stored preset stays 2.
        assertEquals(20, presets.getSelectedItemPosition());
        assertEquals(0.5f, presets.getAlpha(), 0);
        assertEquals(700, host.binder().getEqualizerBands(4711)[3]);
        assertEquals("the temp preset is not stored", 2, host.binder().getEffectSettingParcel(MUSIC).mEQPreset);
    }

    @Test
    public void backCommitsTheTempPresetAsThePackagesUserPreset() throws Exception {
        open();
        select(presets, 2);
        dragToTop(3);

        // The first back commits the temp preset and keeps the panel open; only the second back
        // finishes it, with the saved toast.
        eqPanel.get().onBackPressed();
        assertFalse(eqPanel.get().isFinishing());
        assertEquals(1f, presets.getAlpha(), 0);
        SettingParcel stored = host.binder().getEffectSettingParcel(MUSIC);
        assertEquals(20, stored.mEQPreset);
        assertEquals(700, stored.mEQPresetArray[3]);
        // The stored string counts bands from one, so index 3 is band4Level.
        assertTrue(userPreset().contains("band4Level=700"));

        eqPanel.get().onBackPressed();
        eqPanel.pause().stop();
        assertTrue(eqPanel.get().isFinishing());
        assertEquals(host.app.getString(R.string.SettingNotiSaveToUserPreset), ShadowToast.getTextOfLatestToast());

        // Reopened with the same intent, the panel loads the stored user preset, so band 3 is back
        // at the top.
        eqPanel = host.open(AudioEffectEQPanel.class, eqPanel.get().getIntent(), null);
        assertEquals("the user preset is kept", 1400, band(3).getProgress());
    }

    @Test
    public void resetFlattensTheUserPreset() throws Exception {
        open();
        // The panel opens on the user preset, so this drag is stored in it at once, before any
        // back.
        dragToTop(4);
        assertEquals(700, host.binder().getEqualizerBands(4711)[4]);
        assertTrue(userPreset().contains("band5Level=700"));

        // The reset button is found through the decor view rather than the content view.
        View reset = eqPanel.get().getWindow().getDecorView().findViewById(R.id.userpreset_reset_btn);
        assertTrue(reset.isEnabled());
        reset.performClick();
        host.idle(100);
        // Reset sets all ten levels to 0, both in the service and in the stored preset.
        assertArrayEquals(new int[10], host.binder().getEqualizerBands(4711));
        assertTrue(userPreset().contains("band5Level=0"));
        // Progress 700 is the middle of 0 to 1400, that is, level 0.
        assertEquals(700, band(4).getProgress());
    }

    @Test
    public void homeLeavesTheTempPresetForThePresetItCameFrom() throws Exception {
        open();
        select(presets, 2);
        dragToTop(3);

        // Home finishes without committing; no user preset is stored and preset 2 stays.
        shadowOf(eqPanel.get()).clickMenuItem(android.R.id.home);
        eqPanel.pause().stop();
        assertTrue(eqPanel.get().isFinishing());
        assertNull(userPreset());
        assertEquals(2, host.binder().getEffectSettingParcel(MUSIC).mEQPreset);
    }

    @Test
    public void theTempPresetSurvivesRotation() throws Exception {
        open();
        select(presets, 2);
        dragToTop(3);

        // Landscape qualifiers shrink the slider to height 140, while the temp preset, its dimmed
        // spinner and level 700 stay.
        RuntimeEnvironment.setQualifiers("+land");
        eqPanel.configurationChange();
        host.idle(100);
        assertEquals(140, band(3).getLayoutParams().height);
        assertEquals(1400, band(3).getProgress());
        assertEquals(20, presets.getSelectedItemPosition());
        assertEquals(0.5f, presets.getAlpha(), 0);
        assertEquals(700, host.binder().getEqualizerBands(4711)[3]);
    }

    @Test
    public void aTempPresetSurvivesTheProcessAndResetThenLeavesOnlyTheNextDrag() throws Exception {
        open();
        select(presets, 2);
        dragToTop(3);
        Bundle state = new Bundle();
        // Saves the state, destroys the panel and rebuilds it from that state after freshProcess,
        // as after the process dies.
        eqPanel.pause().saveInstanceState(state).stop().destroy();
        Host.freshProcess(AudioEffectEQPanel.class);
        eqPanel = Robolectric.buildActivity(AudioEffectEQPanel.class, eqPanel.get().getIntent()).setup(state);
        host.settle();
        presets = eqPanel.get().findViewById(R.id.eqsetting_equalizer_spinner);
        assertEquals(0.5f, presets.getAlpha(), 0);
        assertEquals(1400, band(3).getProgress());

        // Back commits the temp preset, reset zeroes it, and a fresh drag then sets only band 4 to
        // 700.
        eqPanel.get().onBackPressed();
        eqPanel.get().getWindow().getDecorView().findViewById(R.id.userpreset_reset_btn).performClick();
        host.idle(100);
        dragToTop(4);
        int[] bands = host.binder().getEqualizerBands(4711);
        assertEquals(0, bands[3]);
        assertEquals(700, bands[4]);
    }

    @Test
    public void aSessionWithoutBandsGetsItsSlidersWithThePresetChosen() throws Exception {
        host = new Host("IM-A880S");
        // Session 4712 has no bands set in the service; the panel still builds sliders with the
        // 1400 range and stores the chosen preset 3.
        eqPanel = host.open(AudioEffectEQPanel.class, eqPanelFor(4712).putExtra(AudioEffectEQPanel.EXTRAS_DEFAULT_EQ_PRESET, 2), null);
        presets = eqPanel.get().findViewById(R.id.eqsetting_equalizer_spinner);
        select(presets, 3);
        assertEquals(3, host.binder().getEffectSettingParcel(MUSIC).mEQPreset);
        assertEquals(1400, band(3).getMax());
    }

    /** Without equalizer info the given EQ panel closes; before the service answers, back leaves it. */
    public static void closesCleanlyWithoutEqualizerInfo(Host host, Class<? extends Activity> panelClass) {
        // With getEqualizerInfo answering null, the panel finishes as soon as it opens.
        Host.freshProcess(panelClass);
        host.answerNull("getEqualizerInfo");
        ActivityController<? extends Activity> closed = host.open(panelClass, eqPanelFor(4711), null);
        assertTrue(closed.get().isFinishing());
        closed.pause().stop().destroy();

        // Null is bound as the service's binder, so the next panel opens with no answer, and back
        // must still finish it.
        shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, AudioEffectManageService.class), null);
        Activity waiting = host.open(panelClass, eqPanelFor(4711), null).get();
        waiting.onBackPressed();
        assertTrue("back leaves before the service answers", waiting.isFinishing());
    }

    @Test
    public void withoutEqualizerInfoThePanelClosesCleanly() {
        host = new Host("IM-A880S");
        closesCleanlyWithoutEqualizerInfo(host, AudioEffectEQPanel.class);
    }
}

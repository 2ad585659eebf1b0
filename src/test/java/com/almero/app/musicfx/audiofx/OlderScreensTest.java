package com.almero.app.musicfx.audiofx;

import static com.almero.app.musicfx.Host.MUSIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import com.almero.app.musicfx.Host;
import com.almero.app.musicfx.R;
import com.almero.app.musicfx.common.Global;
import com.almero.app.musicfx.db.AudioEffectDBSetting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The earlier versions of the two screens reach the service like the current ones. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {
    private Host host;

    @After
    public void tearDown() {
        host.service.destroy();
    }

    @Test
    public void theOlderScreensShowAndChangeThePackagesSettings() throws Exception {
        host = new Host("IM-A870S");
        new AudioEffectDBSetting(MUSIC, host.app).setEffectDBSetting(AudioEffectDBSetting.VIRTUALIZER, 650, null, true);
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.idle(400);
        Activity panel = host.open(AudioEffectSettingPanel.class, new Intent(Global.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 4711), MUSIC).get();
        Switch virtualizer = panel.findViewById(R.id.eqsetting_virtualizer_button);
        assertTrue(virtualizer.isChecked() && virtualizer.isEnabled());
        assertEquals(650, ((SeekBar) panel.findViewById(R.id.eqsetting_virtualizer_slide)).getProgress());

        virtualizer.performClick();
        assertFalse(host.binder().getEffectSettingParcel(MUSIC).isVirtualizer);
        virtualizer.performClick();
        assertTrue(host.binder().getEffectSettingParcel(MUSIC).isVirtualizer);

        Spinner presets = panel.findViewById(R.id.eqsetting_equalizer_button);
        presets.setSelection(presets.getCount() - 1);
        host.idle(100);
        Activity eqPanel = host.openStarted(panel).get();
        assertTrue(eqPanel instanceof AudioEffectEQPanel);
        ViewGroup bands = (ViewGroup) ((ViewGroup) eqPanel.findViewById(R.id.body_vertival_slide_group)).getChildAt(0);
        assertEquals(5, bands.getChildCount());

        ((Spinner) eqPanel.findViewById(R.id.eqsetting_equalizer_spinner)).setSelection(4);
        host.idle(100);
        assertEquals(4, host.binder().getEffectSettingParcel(MUSIC).mEQPreset);
    }
}

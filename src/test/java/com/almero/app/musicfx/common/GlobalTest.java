/*
 * Checks Global's per-model setup: the log level app start applies, how the model name is resolved
 * from the model and device properties, which solution and features each model gets, and the
 * equalizer names Utils builds from that. Host.useModel sets the model and runs start-up again, so
 * each call reads the preferences and properties as they stand at that moment. The MLog line
 * format is checked through its makeMsg method, called by reflection.
 */
package com.almero.app.musicfx.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.almero.app.musicfx.Host;
import com.almero.app.musicfx.R;
import com.almero.app.musicfx.utils.MLog;
import com.almero.app.musicfx.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlobalTest {
    /**
     * Robolectric's application, whose preferences and resources the tests use.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appStartAppliesTheAllLogLevelsPreference() {
        Host.useModel("IM-A870S");
        // Without the preference the level is 24.
        assertEquals(24, Global.getAllowLogLevel());

        // commit writes at once, so the next start-up sees the preference.
        app.getSharedPreferences(Global.AUIDOFX_PREFERENCE, 0).edit()
                .putBoolean(Global.PREF_ITEM_DEV_ALLOW_ALL_LOG, true).commit();
        Host.useModel("IM-A870S");
        assertEquals(Global.ALL_LOG_LEVEL, Global.getAllowLogLevel());
        // Applying the preference leaves the resolved model as it was.
        assertEquals("the model stays", "IM-A870S", Global.getModelInfo().mModelName);
    }

    /** The prefix of a log line as MLog makes it for a call from the given frame. */
    private static String logLine(String fileName) {
        // Slot 0 stays null; the prefix is built from the frame at index 1, the caller of the
        // logging call.
        StackTraceElement[] trace = {null, new StackTraceElement("com.example.Player", "play", fileName, -1)};
        return ReflectionHelpers.callStaticMethod(MLog.class, "makeMsg",
                ClassParameter.from(String.class, "started"), ClassParameter.from(StackTraceElement[].class, trace));
    }

    @Test
    public void aLogLineNamesTheCallersFileWhateverItsExtensionOrWithoutOne() {
        // The extension is dropped, so Player.java and Player.kt both give Player; with no file
        // name only the method stays.
        assertTrue(logLine("Player.java").endsWith("|Player|play] #started"));
        assertTrue(logLine("Player.kt").endsWith("|Player|play] #started"));
        assertTrue(logLine(null).endsWith("|play] #started"));
    }

    @Test
    public void theModelNameComesFirstThenTheDeviceNameThenUnknown() {
        // The device name is the fallback; a lower-case model such as im-a880s is matched
        // upper-cased as IM-A880S.
        ShadowSystemProperties.override("ro.product.device", "IM-A870S");
        Host.useModel("im-a880s");
        assertEquals("IM-A880S", Global.getModelInfo().mModelName);

        Host.useModel("SOMEPHONE");
        assertEquals("IM-A870S", Global.getModelInfo().mModelName);

        // With neither a known model nor a known device, the name is UNKNOWN and the solution is
        // Unknown.
        ShadowSystemProperties.override("ro.product.device", "somedevice");
        Host.useModel("SOMEPHONE");
        assertEquals("UNKNOWN", Global.getModelInfo().mModelName);
        assertTrue(Global.isUnknownSolution());
        assertEquals("Unknown", Global.getSolutionName());
    }

    @Test
    public void eachModelHasItsSolutionAndFunctions() {
        Host.useModel("IM-A880S");
        assertTrue(Global.isNXPSolution() && Global.isLMAvailable() && Global.isTEAvailable() && Global.isMVAvailable()
                && Global.isEQFix() && Global.isEffectRelease());
        assertFalse(Global.isEQBandsFew() || Global.isEQOverQSound());

        Host.useModel("IM-A870S");
        assertTrue(Global.isQSoundSolution() && Global.isEQBandsFew() && Global.isEQFix());
        assertFalse(Global.isLMAvailable() || Global.isTEAvailable() || Global.isMVAvailable());

        // IM-A900L is QSound with TE and MV but not LM, and its vendor is LGUPlus.
        Host.useModel("IM-A900L");
        assertTrue(Global.isQSoundSolution() && Global.isTEAvailable() && Global.isMVAvailable());
        assertFalse(Global.isLMAvailable());
        assertEquals(Global.LGUPlus, Global.getVendor());

        Host.useModel("IM-A910K");
        assertTrue(Global.isNXPSolution() && Global.getTheme() == Global.THEME_BLACK_PT);
        assertFalse(Global.isLMAvailable());

        Host.useModel("UNKNOWN");
        assertTrue(Global.isDeviceDefaultTheme());
        assertFalse(Global.isEQFix() || Global.isTEAvailable() || Global.isMVAvailable());
    }

    @Test
    public void theEqualizerNamesFollowTheSolution() {
        Host.useModel("IM-A880S");
        // For the NXP model the list holds 22 names: unset first, bass enhance second, jazz at 10
        // and the user preset last.
        List<String> nxp = Utils.getEqualizerText(app, true, true);
        assertEquals(22, nxp.size());
        assertEquals(app.getString(R.string.TitleUnSet), nxp.get(0));
        assertEquals(app.getString(R.string.presetEqualizerTitleBassEnhance), nxp.get(1));
        assertEquals(app.getString(R.string.presetEqualizerTitleJazz), nxp.get(10));
        assertEquals(app.getString(R.string.TitleUserPreset), nxp.get(21));

        Host.useModel("IM-A870S");
        // The QSound model IM-A870S gets 20 names with both flags false.
        assertEquals(20, Utils.getEqualizerTextStrArray(app, false, false).length);

        Host.useModel("UNKNOWN");
        // An unknown model falls back to 11 names, from Normal to the user preset.
        List<String> unknown = Utils.getEqualizerText(app, false, true);
        assertEquals(11, unknown.size());
        assertEquals("Normal", unknown.get(0));
        assertEquals(app.getString(R.string.TitleUserPreset), unknown.get(10));
    }
}

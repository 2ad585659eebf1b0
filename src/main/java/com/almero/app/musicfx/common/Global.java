/*
 * Holds the app-wide constants for the audio effect app and picks a per-device ModelInfo that sets
 * the sound solution, theme, log level and feature flags. getModelInfo looks up the product model,
 * then the product device, in a static table filled once in the static block. If neither matches,
 * it falls back to the UNKNOWN entry and caches the result in a shared static field. Every is/get
 * query below reads through that cached entry, testing bits of mFunc or comparing mSolution and
 * mThemeType. changeModelInfo swaps the cached entry for a copy with a possibly raised log level.
 */
package com.almero.app.musicfx.common;

import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class Global {

    /*
     * Solution and vendor info
     */
    public static final int QSOUND = 0;
    /**
     * QSOUND above, NXP here and UNKNOWN below are the solution codes kept in ModelInfo.mSolution;
     * the remaining values are vendor codes kept in mVendor.
     */
    public static final int NXP = 1;
    public static final int SKTelecom = 1;
    public static final int OllehKT = 2;
    public static final int LGUPlus = 3;
    public static final int KDDI = 4;
    public static final int DEVELOPER = 5;
    public static final int UnknownVendor = 6;

    /*
     * LPA info
     */
    public static final boolean LPA_OFF = false;
    public static final boolean LPA_ON = true;
    public static final boolean LPA_MULTI = false;

    /**
     * Solution code for devices with neither QSound nor NXP; getSolutionName reports it as
     * Unknown.
     */
    public static final int UNKNOWN = 2;

    /*
     * String : Package
     */
    public static final String MUSIC_PACKAGE_STRING = "com.almero.app.music";
    public static final String MOVIE_PACKAGE_STRING = "com.almero.app.movie";

    /*
     * Shared preference name
     */
    public static final String AUIDOFX_PREFERENCE = "audioFxSettingPreference";

    /*
     * DEV_MODE
     */
    public static final String PREF_ITEM_DEV_ALLOW_ALL_LOG = "devAllLogLevelAllow";
    /**
     * Log level substituted by changeModelInfo when the developer preference allows all logging.
     */
    public static final int ALL_LOG_LEVEL = 0x01F;

    public static final boolean DEVELOPER_STRICT_MODE = true;
    public static final int THEME_DEVICE_DEFAULT = 0;
    public static final int THEME_WHITE_PT = 1;
    public static final int THEME_BLACK_PT = 2;

    /*
     * Function flags
     *
     * 0x00000001 : use Qsound solution 0x00000002 : use NXP solution
     *
     * 0x00000004 : EQ Fix scenario 0x00000008 : EQ over Qsound scenario
     *
     * 0x00000010 : use LM 0x00000020 : use TE 0x00000040 : use EQ band few
     * (Qsound) 0x00000080 : use Movie effect 0x00000100 : Music Effect Non
     * Release
     */
    public static final long UNKNOWN_FUNC = 0x0;
    /**
     * Single-bit feature flags OR-ed into ModelInfo.mFunc; each is tested with (mFunc & flag) ==
     * flag.
     */
    public static final long FUNC_QSOUND = 0x00000001;
    public static final long FUNC_NXP = 0x00000002;

    public static final long FUNC_EQ_FIX = 0x00000004;
    public static final long FUNC_EQ_OVER_QSOUND = 0x00000008;

    public static final long FUNC_LM_NXP = 0x00000010;
    public static final long FUNC_TE = 0x00000020;

    public static final long FUNC_EQ_BANDS_FEW = 0x00000040;
    public static final long FUNC_MOVIE_EFFECT = 0x00000080;

    public static final long FUNC_NONE = 0x00000000;
    /**
     * Read in the opposite sense to the others: isEffectRelease returns true when this bit is
     * clear.
     */
    public static final long FUNC_EFFECT_NO_RELEASE = 0x00000100;

    /*
     * Per-model function flags (EF)
     */
    public static final long EF48_FUNC = FUNC_EQ_BANDS_FEW | FUNC_EQ_FIX;
    public static final long EF51_FUNC = FUNC_EQ_BANDS_FEW | FUNC_EQ_FIX;
    public static final long EF52_FUNC = FUNC_EQ_BANDS_FEW | FUNC_EQ_FIX;

    /**
     * 0x80 | 0x10 | 0x20 | 0x04 = 0xB4. This is the only set that includes FUNC_LM_NXP, so only
     * the IM-A880S entry reports isLMAvailable.
     */
    public static final long EF56_FUNC = FUNC_MOVIE_EFFECT
            | FUNC_LM_NXP | FUNC_TE | FUNC_EQ_FIX;

    public static final long EF59_FUNC = FUNC_MOVIE_EFFECT
            | FUNC_TE | FUNC_EQ_FIX;

    /**
     * Same bits as EF60_FUNC_NXP (0xA4); the IM-A900 entries differ only in the solution code
     * passed with them.
     */
    public static final long EF60_FUNC_QSOUND = FUNC_MOVIE_EFFECT
            | FUNC_TE | FUNC_EQ_FIX;
    
    public static final long EF60_FUNC_NXP = FUNC_MOVIE_EFFECT | FUNC_TE
            | FUNC_EQ_FIX;

    public static final long EF63_FUNC = FUNC_MOVIE_EFFECT
            | FUNC_TE | FUNC_EQ_FIX;

    /*
     * Intent String (MusicPlayer)
     */
    public static final String ACTION_FINISH_LIST_ALL = "com.almero.app.music.action.FINISH_LIST_ALL";
    public static final String ACTION_FINISH_LIST_SEARCH_RESULT = "com.almero.app.music.action.FINISH_LIST_SEARCH_RESULT";
    public static final String ACTION_MUSICPLAYER_SET_PRESET_DIRECTLY = "com.almero.music.player.action.SET_PRESET";

    /*
     * Intent String (Call MusicFX)
     */
    public static final String ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL = "android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL";
    public static final String ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL_OEM = "android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL_OEM";

    public static final String ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION = "android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION";
    public static final String ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION_OEM = "android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION_OEM";
    public static final String ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION_OEM_MOVIE = "android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION_OEM_MOVIE";

    public static final String ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION = "android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION";
    public static final String ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION_OEM = "android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION_OEM";
    public static final String ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION_OEM_MOVIE = "android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION_OEM_MOVIE";

    public static final int EFFECT_SETTING_PRIORITY = 0;

    /**
     * Cached system property values. An empty string means not read yet, so an empty property is
     * read again on every call.
     */
    private static String mModelName = "";
    private static String mDeviceName = "";

    /**
     * Entry chosen by getModelInfo and shared by every query; null until the first lookup.
     */
    private static ModelInfo mModelInfo = null;
    /**
     * Keyed by upper-case model name; each key equals its entry's mModelName, which
     * changeModelInfo relies on to find the base entry.
     */
    private static HashMap<String, ModelInfo> mModelTable = new HashMap<String, ModelInfo>();

    static {
        // Fallback entry. With func 0, every feature flag test is false and isEffectRelease is
        // true.
        mModelTable.put("UNKNOWN", new ModelInfo(UnknownVendor, "UNKNOWN", THEME_DEVICE_DEFAULT, 16,
                UNKNOWN_FUNC, UNKNOWN));

        mModelTable.put("IM-A850S", new ModelInfo(SKTelecom, "IM-A850S", THEME_WHITE_PT, 24,
                EF48_FUNC, QSOUND));
        mModelTable.put("IM-A850K", new ModelInfo(OllehKT, "IM-A850K", THEME_WHITE_PT, 24,
                EF48_FUNC, QSOUND));
        mModelTable.put("IM-A850L", new ModelInfo(LGUPlus, "IM-A850L", THEME_WHITE_PT, 24,
                EF48_FUNC, QSOUND));

        mModelTable.put("IM-A860S", new ModelInfo(SKTelecom, "IM-A860S", THEME_WHITE_PT, 24,
                EF51_FUNC, QSOUND));
        mModelTable.put("IM-A860K", new ModelInfo(OllehKT, "IM-A860K", THEME_WHITE_PT, 24,
                EF51_FUNC, QSOUND));
        mModelTable.put("IM-A860L", new ModelInfo(LGUPlus, "IM-A860L", THEME_WHITE_PT, 24,
                EF51_FUNC, QSOUND));

        mModelTable.put("IM-A870S", new ModelInfo(SKTelecom, "IM-A870S", THEME_WHITE_PT, 24,
                EF52_FUNC, QSOUND));
        mModelTable.put("IM-A870K", new ModelInfo(OllehKT, "IM-A870K", THEME_WHITE_PT, 24,
                EF52_FUNC, QSOUND));
        mModelTable.put("IM-A870L", new ModelInfo(LGUPlus, "IM-A870L", THEME_WHITE_PT, 24,
                EF52_FUNC, QSOUND));

        mModelTable.put("IM-A880S", new ModelInfo(SKTelecom, "IM-A880S", THEME_WHITE_PT, 24,
                EF56_FUNC, NXP));

        mModelTable.put("IM-A890S", new ModelInfo(SKTelecom, "IM-A890S", THEME_WHITE_PT, 24,
                EF59_FUNC, NXP));
        mModelTable.put("IM-A890K", new ModelInfo(OllehKT, "IM-A890K", THEME_WHITE_PT, 24,
                EF59_FUNC, NXP));
        mModelTable.put("IM-A890L", new ModelInfo(LGUPlus, "IM-A890L", THEME_WHITE_PT, 24,
                EF59_FUNC, NXP));

        mModelTable.put("IM-A900S", new ModelInfo(SKTelecom, "IM-A900S", THEME_WHITE_PT, 24,
                EF60_FUNC_NXP, NXP));
        mModelTable.put("IM-A900K", new ModelInfo(OllehKT, "IM-A900K", THEME_WHITE_PT, 24,
                EF60_FUNC_NXP, NXP));
        mModelTable.put("IM-A900L", new ModelInfo(LGUPlus, "IM-A900L", THEME_WHITE_PT, 24,
                EF60_FUNC_QSOUND, QSOUND));

        mModelTable.put("IM-A910S", new ModelInfo(SKTelecom, "IM-A910S", THEME_BLACK_PT, 24,
                EF63_FUNC, NXP));
        mModelTable.put("IM-A910K", new ModelInfo(OllehKT, "IM-A910K", THEME_BLACK_PT, 24,
                EF63_FUNC, NXP));
        mModelTable.put("IM-A910L", new ModelInfo(LGUPlus, "IM-A910L", THEME_BLACK_PT, 24,
                EF63_FUNC, NXP));
    }

    /**
     * Reads ro.product.model until it is non-empty and returns the cached value after that.
     */
    public static String getModelID() {
        if (TextUtils.isEmpty(mModelName)) {
            mModelName = SystemProperties.get("ro.product.model");
        }
        return mModelName;
    }

    public static String getDeviceID() {
        if (TextUtils.isEmpty(mDeviceName)) {
            mDeviceName = SystemProperties.get("ro.product.device");
        }
        return mDeviceName;
    }

    /**
     * Lookup order is model name, then device name, each upper-cased to match the table keys, then
     * the UNKNOWN entry, so the result is never null. Example: a model of im-a890s finds IM-A890S;
     * a model missing from the table on a device named IM-A910L finds that entry instead. The
     * result is cached, so later property changes go unseen.
     */
    static public ModelInfo getModelInfo() {

        if (mModelInfo == null) {
            String targetDevice = getModelID();
            if (!TextUtils.isEmpty(targetDevice)) {
                mModelInfo = mModelTable.get(targetDevice.toUpperCase());
            }
            if (mModelInfo == null) {
                targetDevice = getDeviceID();
                if (!TextUtils.isEmpty(targetDevice)) {
                    mModelInfo = mModelTable.get(targetDevice.toUpperCase());
                }
            }
            if (mModelInfo == null) {
                // At this point targetDevice holds the device name, the last value tried.
                Log.e("VMusicFX", "there are no model info, check your model info in source. (" + targetDevice + ")");
                mModelInfo = mModelTable.get("UNKNOWN");
            }

        }

        return mModelInfo;
    }

    static public boolean isDeviceDefaultTheme() {
        return getModelInfo().mThemeType == THEME_DEVICE_DEFAULT;
    }

    static public int getVendor() {
        return getModelInfo().mVendor;
    }

    static public int getAllowLogLevel() {
        return getModelInfo().mAllowLogLevel;
    }

    static public int getTheme() {
        return getModelInfo().mThemeType;
    }

    static public boolean checkVendor(int Vendor) {
        return getVendor() == Vendor;
    }

    /**
     * Each feature test masks mFunc with one flag. For example, EF59_FUNC 0xA4 & FUNC_EQ_FIX 0x04
     * = 0x04, so isEQFix is true for the IM-A890 models.
     */
    static public boolean isEQFix() {
        return (getModelInfo().mFunc & FUNC_EQ_FIX) == FUNC_EQ_FIX;
    }

    static public boolean isEQOverQSound() {
        return (getModelInfo().mFunc & FUNC_EQ_OVER_QSOUND) == FUNC_EQ_OVER_QSOUND;
    }

    static public boolean isNXPSolution() {
        return getModelInfo().mSolution == NXP;
    }

    static public boolean isQSoundSolution() {
        return getModelInfo().mSolution == QSOUND;
    }

    static public boolean isUnknownSolution() {
        return getModelInfo().mSolution == UNKNOWN;
    }

    static public int getSolution() {
        return getModelInfo().mSolution;
    }

    static public boolean isLMAvailable() {
        return (getModelInfo().mFunc & FUNC_LM_NXP) == FUNC_LM_NXP;
    }

    static public boolean isTEAvailable() {
        return (getModelInfo().mFunc & FUNC_TE) == FUNC_TE;
    }

    static public boolean isEQBandsFew() {
        return (getModelInfo().mFunc & FUNC_EQ_BANDS_FEW) == FUNC_EQ_BANDS_FEW;
    }

    static public boolean isMVAvailable() {
        return (getModelInfo().mFunc & FUNC_MOVIE_EFFECT) == FUNC_MOVIE_EFFECT;
    }

    static public boolean isEffectRelease() {
        return (getModelInfo().mFunc & FUNC_EFFECT_NO_RELEASE) != FUNC_EFFECT_NO_RELEASE;
    }

    /**
     * Rebuilds the cached entry from the table's base entry for the current model, replacing only
     * the log level with ALL_LOG_LEVEL when allowAllLog is true. Because it starts from the table
     * rather than the cached copy, passing false restores the model's original level. It also
     * triggers the first lookup if none has happened yet.
     */
    static public void changeModelInfo(boolean allowAllLog) {

        String ModelName = getModelInfo().mModelName;
        ModelInfo tempinfo = mModelTable.get(ModelName);

        // Entries from the table always match here, since each key equals its mModelName; the
        // check covers any name that is not a key.
        if (tempinfo != null) {
            mModelInfo = new ModelInfo(tempinfo.mVendor, tempinfo.mModelName, tempinfo.mThemeType,
                    allowAllLog ? ALL_LOG_LEVEL : tempinfo.mAllowLogLevel, tempinfo.mFunc,
                    tempinfo.mSolution);
        }
    }

    /**
     * Per-model configuration.
     */
    public static class ModelInfo {
        public final String mModelName;
        public final int mVendor, mAllowLogLevel, mSolution;
        public final long mFunc;
        public final int mThemeType;
        /**
         * The five-argument form fixes the theme to THEME_DEVICE_DEFAULT.
         */
        public ModelInfo(int vendor, String modelName, int loglevel, long func, int solution) {
            mVendor = vendor;
            mModelName = modelName;
            mAllowLogLevel = loglevel;
            mThemeType = THEME_DEVICE_DEFAULT;
            mFunc = func;
            mSolution = solution;
        }

        /**
         * All fields are final, so changing a setting means building a new instance, as
         * changeModelInfo does.
         */
        public ModelInfo(int vendor, String modelName, int themeType, int loglevel, long func, int solution) {
            mVendor = vendor;
            mModelName = modelName;
            mAllowLogLevel = loglevel;
            mThemeType = themeType;
            mFunc = func;
            mSolution = solution;
        }
    }

    /**
     * Maps the solution code to a display name; UNKNOWN and any other unmatched code give Unknown.
     */
    static public String getSolutionName() {
        String solutionName = "Unknown";
        switch (getModelInfo().mSolution) {
            case QSOUND:
                solutionName = "QSound";
                break;
            case NXP:
                solutionName= "NXP";
                break;
        }

        return solutionName;
    }
}

package com.lifevibes.audiofx;

import android.media.audiofx.AudioEffect;

import java.util.UUID;

/**
 * Stand-in for the LifeVibes equalizer that the firmware of NXP phones provides; no registry
 * serves it. It keeps its own settings, with the NXP bands, range and centre frequencies, while
 * enable, control and release are the platform AudioEffect's.
 */
public class LVEqualizer extends AudioEffect {
    private static final UUID EFFECT_UUID = UUID.fromString("aa50087a-1554-47b8-8874-4d22042f2783");
    private static final short LEVEL_RANGE = 700;
    private static final short NUMBER_OF_PRESETS = 20;

    private final int[] mCenterFreqs = {31000, 63000, 125000, 250000, 500000, 1000000, 2000000,
            4000000, 8000000, 16000000};
    private final short[] mBandLevels = new short[mCenterFreqs.length];
    private final short[] mQFactors = new short[mCenterFreqs.length];
    private short mPreset = -1;

    public LVEqualizer(int priority, int audioSession) {
        super(EFFECT_TYPE_NULL, EFFECT_UUID, priority, audioSession);
    }

    public short getNumberOfBands() {
        return (short) mBandLevels.length;
    }

    public short getBandLevel(short band) {
        return mBandLevels[band];
    }

    public void setBandLevel(short band, short level) {
        mBandLevels[band] = level;
    }

    public short[] getBandLevelRange() {
        return new short[] {-LEVEL_RANGE, LEVEL_RANGE};
    }

    public short getNumberOfPresets() {
        return NUMBER_OF_PRESETS;
    }

    public String getPresetName(short preset) {
        return "Preset " + (preset + 1);
    }

    public void usePreset(short preset) {
        mPreset = preset;
    }

    public int getCenterFreq(short band) {
        return mCenterFreqs[band];
    }

    public void setCenterFreq(short band, int centerFreq) {
        mCenterFreqs[band] = centerFreq;
    }

    public void setQFactor(short band, short qFactor) {
        mQFactors[band] = qFactor;
    }
}

package com.lifevibes.audiofx;

import android.media.audiofx.AudioEffect;

import java.util.UUID;

/**
 * Stand-in for the LifeVibes virtualizer that the firmware of NXP phones provides; no registry
 * serves it. It keeps its strength and type itself; enable, control and release are the platform
 * AudioEffect's.
 */
public class LVVirtualizer extends AudioEffect {
    private static final UUID EFFECT_UUID = UUID.fromString("8a26be4b-b6e9-4e44-a7b2-c0ef1b436061");

    private short mStrength;
    private short mType;

    public LVVirtualizer(int priority, int audioSession) {
        super(EFFECT_TYPE_NULL, EFFECT_UUID, priority, audioSession);
    }

    public void setStrength(short strength) {
        mStrength = strength;
    }

    public short getRoundedStrength() {
        return mStrength;
    }

    public void setType(short type) {
        mType = type;
    }
}

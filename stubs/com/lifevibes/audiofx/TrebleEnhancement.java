package com.lifevibes.audiofx;

import android.media.audiofx.AudioEffect;

import java.util.UUID;

/**
 * Stand-in for the LifeVibes treble enhancement that the firmware of NXP phones provides; no
 * registry serves it. It keeps its strength itself; enable, control and release are the platform
 * AudioEffect's.
 */
public class TrebleEnhancement extends AudioEffect {
    private static final UUID EFFECT_UUID = UUID.fromString("689ca0b3-ea05-45b0-8091-efb62ab645fa");

    private short mStrength;

    public TrebleEnhancement(int priority, int audioSession) {
        super(EFFECT_TYPE_NULL, EFFECT_UUID, priority, audioSession);
    }

    public void setStrength(short strength) {
        mStrength = strength;
    }

    public short getRoundedStrength() {
        return mStrength;
    }

    /**
     * Stored as "TrebleEnhancement;strength=N", the form that the String constructor reads back.
     */
    public static class Settings {
        public short strength;

        public Settings() {
        }

        public Settings(String settings) {
            String[] fields = settings.split("[;=]");
            if (fields.length != 3 || !fields[0].equals("TrebleEnhancement") || !fields[1].equals("strength")) {
                throw new IllegalArgumentException("invalid settings for TrebleEnhancement: " + settings);
            }
            strength = Short.parseShort(fields[2]);
        }

        @Override
        public String toString() {
            return "TrebleEnhancement;strength=" + strength;
        }
    }
}

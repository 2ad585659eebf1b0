package com.lifevibes.audiofx;

import android.media.audiofx.AudioEffect;

import java.util.UUID;

/**
 * Stand-in for the LifeVibes loudness maximizer that the firmware of NXP phones provides; no
 * registry serves it. It keeps its strength itself; enable, control and release are the platform
 * AudioEffect's.
 */
public class LoudnessMaximizer extends AudioEffect {
    private static final UUID EFFECT_UUID = UUID.fromString("0ace4ccc-05b3-4542-b353-9d572f73edd3");

    private int mStrength;

    public LoudnessMaximizer(int priority, int audioSession) {
        super(EFFECT_TYPE_NULL, EFFECT_UUID, priority, audioSession);
    }

    public void setStrength(int strength) {
        mStrength = strength;
    }

    public int getStrength() {
        return mStrength;
    }

    /**
     * Stored as "LoudnessMaximizer;strength=N", the form that the String constructor reads back.
     */
    public static class Settings {
        public int strength;

        public Settings() {
        }

        public Settings(String settings) {
            String[] fields = settings.split("[;=]");
            if (fields.length != 3 || !fields[0].equals("LoudnessMaximizer") || !fields[1].equals("strength")) {
                throw new IllegalArgumentException("invalid settings for LoudnessMaximizer: " + settings);
            }
            strength = Integer.parseInt(fields[2]);
        }

        @Override
        public String toString() {
            return "LoudnessMaximizer;strength=" + strength;
        }
    }
}

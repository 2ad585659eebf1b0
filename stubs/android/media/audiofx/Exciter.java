package android.media.audiofx;

import java.util.UUID;

/**
 * Stand-in for the Exciter effect that the firmware of QSound phones adds to the platform's
 * effects (treble enhance); no registry serves it. It keeps its strength itself; enable, control
 * and release are the platform AudioEffect's.
 */
public class Exciter extends AudioEffect {
    private static final UUID EFFECT_UUID = UUID.fromString("961284d9-45ff-4a42-bca5-85ba3dc92a3e");

    private short mStrength;

    public Exciter(int priority, int audioSession) {
        super(EFFECT_TYPE_NULL, EFFECT_UUID, priority, audioSession);
    }

    public void setStrength(short strength) {
        mStrength = strength;
    }

    public short getRoundedStrength() {
        return mStrength;
    }
}

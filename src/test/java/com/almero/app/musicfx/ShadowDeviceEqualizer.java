package com.almero.app.musicfx;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * Robolectric's Equalizer answers five bands but no level range, no centre frequencies and no
 * level for a band that was not set; this answers them as a phone's five-band equalizer does.
 */
@Implements(Equalizer.class)
public class ShadowDeviceEqualizer extends ShadowEqualizer {
    private static final int[] CENTER_FREQS = {60000, 230000, 910000, 3600000, 14000000};

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        // The first int of the key is the parameter id; for per-band parameters the second int is
        // the band index.
        ByteBuffer key = parameter.duplicate().order(ByteOrder.nativeOrder());
        ByteBuffer value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
        switch (key.getInt(0)) {
            case Equalizer.PARAM_LEVEL_RANGE:
                // The range is two shorts in millibels, -1500 to 1500.
                return Optional.of(value.putShort((short) -1500).putShort((short) 1500).flip());
            case Equalizer.PARAM_BAND_LEVEL:
                // Every band answers level 0 until it is set.
                return Optional.of(value.putShort((short) 0).flip());
            case Equalizer.PARAM_CENTER_FREQ:
                // Frequencies are in milliHertz, so 60000 is 60 Hz. A band index past 4 throws.
                return Optional.of(value.putInt(CENTER_FREQS[key.getInt(4)]).flip());
            default:
                return super.getDefaultParameter(parameter);
        }
    }
}

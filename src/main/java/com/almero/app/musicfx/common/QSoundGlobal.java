/*
 * Equalizer limits for the QSound solution: band level range, band count and excluded band count.
 */
package com.almero.app.musicfx.common;

public class QSoundGlobal {

    public static final int EQUALIZER_BAND_RANGE_MAX = 1800;
    public static final int EQUALIZER_BAND_NUM_MAX = 8;
    public static final int EQUALIZER_BAND_NUM_EXCLUDE = 0;
}

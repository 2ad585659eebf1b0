/*
 * Equalizer limits for the NXP solution: band level range, band count and excluded band count.
 */
package com.almero.app.musicfx.common;

public class NXPGlobal {

    public static final int EQUALIZER_BAND_RANGE_MAX = 700;
    public static final int EQUALIZER_BAND_NUM_MAX = 10;
    public static final int EQUALIZER_BAND_NUM_EXCLUDE = 2;
}

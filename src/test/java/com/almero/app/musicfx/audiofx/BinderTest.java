/*
 * Checks the Proxy and Stub code end to end. remote wraps the service's binder so that asInterface
 * returns a Proxy, and each call is marshalled into a Parcel, transacted and unmarshalled. The
 * tests cover each setter and getter with real values and with null results. They also show the
 * difference between releasing a session and only disabling its effects.
 */
package com.almero.app.musicfx.audiofx;

import static com.almero.app.musicfx.Host.MUSIC;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.almero.app.musicfx.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every call through the Proxy and Stub.onTransact, as a client in another process makes it. */
@RunWith(RobolectricTestRunner.class)
public class BinderTest {
    private Host host;

    @After
    public void tearDown() {
        host.service.destroy();
    }

    /** A binder with no local interface, which hands each transaction on to the given one. */
    private static IAudioEffectManageService remote(final IBinder stub) {
        // A plain Binder has no attached interface, so asInterface cannot return the local Stub
        // and builds a Proxy around this binder.
        IAudioEffectManageService client = IAudioEffectManageService.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Forwarding through transact sends the parcels into Stub.onTransact, as a call
                // from another process would.
                return stub.transact(code, data, reply, flags);
            }
        });
        assertFalse(client instanceof IAudioEffectManageService.Stub);
        return client;
    }

    @Test
    public void everyCallCrossesTheBinder() throws Exception {
        host = new Host("IM-A880S");
        IAudioEffectManageService client = remote(host.service.get().onBind(null));

        // Ten levels for the ten bands IM-A880S reports. The two lowest are already zero, so the
        // array reads back unchanged.
        int[] bands = {0, 0, 100, -200, 300, -400, 500, -600, 700, -700};
        assertTrue(client.setEqualizer(MUSIC, 31, 20, bands, true));
        assertArrayEquals(bands, client.getEqualizerBands(31));
        // A preview changes the session's live bands, index 2 becoming 3, while the stored preset
        // stays 20, as checked below.
        assertTrue(client.setEqualizerPreview(MUSIC, 31, 30, new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}));
        assertEquals(3, client.getEqualizerBands(31)[2]);
        assertTrue(client.setBassBoost(MUSIC, 31, 610, true));
        assertTrue(client.setVirtualizer(MUSIC, 31, 620, true, 3));
        assertTrue(client.setPresetReverb(MUSIC, 31, 6, true));
        assertTrue(client.setTrebleEnhance(MUSIC, 31, 630, true));
        assertTrue(client.setLoudnessMaximizer(MUSIC, 31, 0, true));
        // No headset is plugged in on the host.
        assertFalse(client.isHeadsetConnected());

        SettingParcel settings = client.getEffectSettingParcel(MUSIC);
        assertTrue(settings.isEqualizer && settings.isBassBoost && settings.isVirtualizer && settings.isPresetReverb
                && settings.isTrebleEnhance && settings.isLoudnessMaximizer);
        assertEquals(20, settings.mEQPreset);
        assertArrayEquals(new short[] {0, 0, 100, -200, 300, -400, 500, -600, 700, -700}, settings.mEQPresetArray);
        assertEquals(610, settings.mBassBoostStrength);
        assertEquals(620, settings.mVirtualizerStrength);
        assertEquals(6, settings.mPresetReverbPreset);
        assertEquals(630, settings.mTrebleEnhanceStrength);

        // The level range, the ten centre frequencies and the twenty preset names all cross as
        // arrays, so their lengths and chosen entries are checked.
        EQInfoParcel info = client.getEqualizerInfo();
        assertEquals(10, info.mNumberOfBands);
        assertArrayEquals(new short[] {-700, 700}, info.mBandLevelRange);
        assertEquals(95000, info.mCenterFreq[2]);
        assertEquals(16000000, info.mCenterFreq[9]);
        assertEquals(20, info.mNumberOfPresets);
        assertEquals(20, info.mPresetText.length);

        // Releasing with true drops the session, so its bands then read as null.
        assertTrue(client.releaseEffectDirectly(31, true));
        assertNull(client.getEqualizerBands(31));
    }

    @Test
    public void nullResultsCrossTheBinderAsNull() throws Exception {
        host = new Host("IM-A870S");
        // The real stub with two calls forced to return null. This checks that the Proxy and
        // onTransact carry a null parcel result back as null.
        IAudioEffectManageService client = remote(new AudioEffectManageService.ServiceStub(host.service.get()) {
            @Override
            public SettingParcel getEffectSettingParcel(String packageName) {
                return null;
            }

            @Override
            public EQInfoParcel getEqualizerInfo() {
                return null;
            }
        });
        assertNull(client.getEffectSettingParcel(MUSIC));
        assertNull(client.getEqualizerInfo());
        // Session 99 was never opened, so its bands are null without any override.
        assertNull(client.getEqualizerBands(99));
    }

    @Test
    public void disablingASessionKeepsItsEffects() throws Exception {
        host = new Host("IM-A870S");
        IAudioEffectManageService client = remote(host.service.get().onBind(null));
        client.setPresetReverb(MUSIC, 32, 2, true);
        // Fetched before the release so that the same instance can be inspected afterwards.
        AudioEffectInstance effects = host.service.get().mEffectInstanceMap.get(32);

        // With false the effects are only disabled: the instance stays in the map and its reverb
        // object is still present.
        assertTrue(client.releaseEffectDirectly(32, false));
        assertFalse(effects.mPresetReverb.getEnabled());
        assertTrue(host.service.get().mEffectInstanceMap.containsKey(32));
    }
}

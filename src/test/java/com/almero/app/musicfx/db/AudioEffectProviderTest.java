/*
 * Exercises AudioEffectProvider through the app's ContentResolver, and AudioEffectDBSetting on top
 * of it. The tests cover plain insert, update, query and delete on the settings URI, and refusal
 * of other URIs and of a second row for one package. They also cover the upgrade of a version-1
 * database and a package's settings read back by a new AudioEffectDBSetting. Row counts of 1
 * assume each test starts with an empty table.
 */
package com.almero.app.musicfx.db;

import static com.almero.app.musicfx.Host.MUSIC;
import static com.almero.app.musicfx.db.AudioEffectStore.AudioEffectColumns.CONTENT_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.almero.app.musicfx.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioEffectProviderTest {
    /**
     * Goes through the registered provider, as an app would.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Counts rows for a raw selection, where null counts all rows; try-with-resources closes the
     * cursor.
     */
    private int count(String selection) {
        try (Cursor cursor = resolver.query(CONTENT_URI, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void settingsRowsAreQueriedInsertedUpdatedAndDeleted() {
        ContentValues row = new ContentValues();
        row.put("package_name", "com.example.player");
        row.put("eq_onoff", 1);
        Uri inserted = resolver.insert(CONTENT_URI, row);
        // The new row's URI is the content URI plus a path segment.
        assertTrue(inserted.toString().startsWith(CONTENT_URI + "/"));

        ContentValues off = new ContentValues();
        off.put("eq_onoff", 0);
        // Update reports the number of rows changed: one row for the package.
        assertEquals(1, resolver.update(CONTENT_URI, off, "package_name = ?", new String[] {"com.example.player"}));
        try (Cursor cursor = resolver.query(CONTENT_URI, new String[] {"eq_onoff"}, "package_name = ?", new String[] {"com.example.player"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(0, cursor.getInt(0));
        }
        // getType answers the single-item type even for the table URI.
        assertEquals("vnd.android.cursor.item/vnd.audioeffect.settings", resolver.getType(CONTENT_URI));

        assertEquals(1, resolver.delete(CONTENT_URI, "package_name = ?", new String[] {"com.example.player"}));
        assertEquals(0, count("package_name = 'com.example.player'"));
    }

    @Test
    public void onlyTheSettingUriIsServed() {
        // Any path but the settings one is refused with IllegalArgumentException.
        Uri other = Uri.parse("content://" + AudioEffectStore.AUTHORITY + "/other");
        try {
            resolver.query(other, null, null, null, null);
            fail("an unknown uri was served");
        } catch (IllegalArgumentException expected) {
            // the provider's answer to an unknown uri
        }
        ContentValues row = new ContentValues();
        row.put("package_name", "com.example.player");
        resolver.insert(CONTENT_URI, row);
        try {
            // package_name is unique, so the second insert fails and the first row stays the only
            // one.
            resolver.insert(CONTENT_URI, row);
            fail("a second row for one package was inserted");
        } catch (android.database.SQLException expected) {
            assertEquals(1, count(null));
        }
    }

    @Test
    public void aVersionOneDatabaseIsUpgradedWithItsRowsKept() {
        // Removes any existing database first so the provider opens the handmade version-1 file
        // below.
        RuntimeEnvironment.getApplication().deleteDatabase(AudioEffectStore.AUDIOEFFECT_DB_NAME);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath(AudioEffectStore.AUDIOEFFECT_DB_NAME), null);
        // The version-1 table has nine columns; the upgrade must add four more.
        old.execSQL("CREATE TABLE audioeffect (package_name TEXT PRIMARY KEY,eq_onoff INTEGER,bassboost_onoff INTEGER,"
                + "virtualizer_onoff INTEGER,presetReverb_onoff INTEGER,eq_setting TEXT,bassboost_setting TEXT,"
                + "virtualizer_setting TEXT,presetReverb_setting TEXT)");
        old.execSQL("INSERT INTO audioeffect (package_name, bassboost_onoff) VALUES ('com.example.player', 1)");
        // Marking it version 1 makes the provider run its upgrade when it opens the file.
        old.setVersion(1);
        old.close();

        // Creates the provider and runs its onCreate outside the resolver, so the query hits this
        // instance directly.
        AudioEffectProvider provider = Robolectric.setupContentProvider(AudioEffectProvider.class, AudioEffectStore.AUTHORITY);
        try (Cursor cursor = provider.query(CONTENT_URI, null, null, null, null)) {
            // 13 columns are the nine kept plus four added; the old row keeps bassboost_onoff = 1,
            // and the new loudnessmaximizer_setting is null.
            assertEquals(13, cursor.getColumnCount());
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(cursor.getColumnIndex("bassboost_onoff")));
            assertTrue(cursor.isNull(cursor.getColumnIndex("loudnessmaximizer_setting")));
        }
    }

    @Test
    public void aPackagesSettingsSurviveANewInstance() {
        Host.useModel("IM-A880S");
        AudioEffectDBSetting settings = new AudioEffectDBSetting(MUSIC, RuntimeEnvironment.getApplication());
        // Preset 20 with three band levels, read back by index, so bandLevels[1] is -2.
        settings.setEffectDBSetting(AudioEffectDBSetting.EQUALIZER, 20, new int[] {1, -2, 3}, true);
        settings.setEffectDBSetting(AudioEffectDBSetting.VIRTUALIZER, 450, null, true);
        settings.setEffectDBSetting(AudioEffectDBSetting.PRESETREVRB, 5, null, true);
        settings.setEffectDBSetting(AudioEffectDBSetting.TREBLEENHANCE, 350, null, true);
        settings.setEffectDBSetting(AudioEffectDBSetting.LOUDNESSMAXIMIZER, 200, null, true);
        settings.setEffectDBSetting(AudioEffectDBSetting.BASSBOOST, 650, null, true);
        // Turning bass boost off with strength 0 clears only the flag; the stored strength stays
        // 650.
        settings.setEffectDBSetting(AudioEffectDBSetting.BASSBOOST, 0, null, false);

        AudioEffectDBSetting loaded = new AudioEffectDBSetting(MUSIC, RuntimeEnvironment.getApplication());
        assertTrue(loaded.isEqualizer);
        assertEquals(20, loaded.mEQSetting.curPreset);
        assertEquals(-2, loaded.mEQSetting.bandLevels[1]);
        assertEquals(450, loaded.mVirtualizerSetting.strength);
        assertEquals(5, loaded.mPresetReverbSetting.preset);
        assertEquals(350, loaded.mTrebleEnhanceSetting.strength);
        assertEquals(200, loaded.mLoudnessMaximizerSetting.strength);
        assertFalse("turned off", loaded.isBassBoost);
        assertEquals("the strength stays when off", 650, loaded.mBassBoostSetting.strength);
        // All six kinds of setting share one row for the package.
        assertEquals(1, count(null));
    }

    @Test
    public void withoutAPackageNameTheDefaultPackagesRowIsKept() {
        Host.useModel("IM-A870S");
        // A null package name still stores and loads a row, and the same row each time, as the
        // count of one shows.
        new AudioEffectDBSetting(null, RuntimeEnvironment.getApplication()).setEffectDBSetting(AudioEffectDBSetting.BASSBOOST, 650, null, true);

        AudioEffectDBSetting loaded = new AudioEffectDBSetting(null, RuntimeEnvironment.getApplication());
        assertTrue(loaded.isBassBoost);
        assertEquals(650, loaded.mBassBoostSetting.strength);
        assertEquals(1, count(null));
    }
}

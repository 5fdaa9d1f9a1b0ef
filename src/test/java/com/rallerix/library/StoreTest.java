/*
 * Checks that the library's stored values survive a restart. Each test commits raw values to the
 * library's preferences file, starts the library through SdkTestSupport, and then reads the values
 * back through UserSettings, PersistentStore, OptOutManager or Clock. stored() opens the same file
 * directly, so a test can compare what the library returns with what sits on disk, for example
 * ciphertext instead of a plain name.
 */
package com.rallerix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** UserSettings, PersistentStore (with its upgrade of version 1 stores) and Clock's server time. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @After
    public void stopLibrary() {
        // aServerReplySetsTheClock moves Clock an hour ahead, so 0 is put back before the library
        // stops and later tests see a time near the device's again.
        Clock.setServerTime(0L);
        SdkTestSupport.stopLibrary();
    }

    /** The library's persisted values as a store written before this start left them. */
    private static SharedPreferences stored() {
        // Same file name and mode as the library's store, so values committed here before
        // startLibrary look like values an earlier run left behind.
        return RuntimeEnvironment.getApplication().getSharedPreferences("RalleRix", Context.MODE_PRIVATE);
    }

    @Test
    public void userSettingsKeepTheCredentialsEncrypted() {
        // commit() writes synchronously, so both keys are on disk before the library first reads
        // them.
        stored().edit().putString("Username", "legacy").putString("Password", "").commit();
        BxLibrary library = SdkTestSupport.startLibrary("store-user");
        BxManager manager = BxManager.getInstance();

        // the plain user name of an older store moves to XUsername; an empty password is not moved
        UserSettings settings = new UserSettings(manager);
        assertEquals("legacy", settings.getUsername());
        assertEquals("", settings.getPassword());
        assertFalse(stored().contains("Username"));
        assertFalse(stored().contains("XPassword"));
        // The default is the plain name, so this fails both when XUsername is missing and when it
        // holds the name unencrypted.
        assertFalse(stored().getString("XUsername", "legacy").contains("legacy"));

        // A new UserSettings is built after setCredentials so that the pair comes back through its
        // constructor's read of the store.
        library.setCredentials("ann", "pw-1");
        settings = new UserSettings(manager);
        assertEquals("ann", settings.getUsername());
        assertEquals("pw-1", settings.getPassword());
        // Same default trick as above: a missing XPassword or a plain one both fail.
        assertFalse(stored().getString("XPassword", "pw-1").contains("pw-1"));
    }

    @Test
    public void aVersionOneStoreIsReencrypted() throws Exception {
        // Builds the format this test treats as version 1: AES/ECB keyed by the SHA-256 of
        // BxCrypto.getKey(), output as Base64 text.
        Cipher legacy = Cipher.getInstance("AES/ECB/PKCS5Padding");
        legacy.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                .digest(BxCrypto.getKey().getBytes(StandardCharsets.UTF_8)), "AES"));
        String old = Base64.getEncoder().encodeToString(legacy.doFinal("ann".getBytes(StandardCharsets.UTF_8)));
        // no version key but an app token: written as version 1; XName is not legacy ciphertext
        stored().edit().putString("AppToken", "old").putString("XUsername", old).putString("XName", "garbled").commit();

        SdkTestSupport.startLibrary("store-upgrade");
        PersistentStore persists = BxManager.getInstance().getPersists();
        // After the start the store records version 2, and XUsername decrypts with
        // BxCrypto.decrypt (flag false) to the same name, so the value was re-encrypted rather
        // than dropped.
        assertEquals(2, persists.getInt(PersistentStore.PERSISTS_VERSION, 0));
        assertEquals("ann", new UserSettings(BxManager.getInstance()).getUsername());
        assertEquals("ann", BxCrypto.decrypt(BxCrypto.getKey(), persists.getString("XUsername", ""), false));
        // A value that fails the version 1 decryption is kept unchanged instead of being cleared.
        assertEquals("garbled", persists.getString("XName", ""));
    }

    @Test
    public void optOutFlagsOfTheLastRunHold() {
        // Written before the start, so only the library's own load can have set the flag.
        stored().edit().putLong("OptOutFlags", OptOutManager.OptOutBit18).commit();
        SdkTestSupport.startLibrary("store-optout");
        try {
            assertTrue(OptOutManager.isOptOutFlagSet(OptOutManager.OptOutBit18));
        } finally {
            // The flag is static; clearing it in finally keeps later tests free of it even when
            // the assertion fails.
            OptOutManager.setOptOutFlag(OptOutManager.OptOutBit18, false);
        }
    }

    @Test
    public void aServerReplySetsTheClock() {
        // the device keeps its time (Robolectric's elapsed-time clock stands still)
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        SdkTestSupport.startLibrary("store-clock");
        BxManager manager = BxManager.getInstance();
        // One hour is 3600000 ms ahead; the checks accept 3590000, leaving 10 s for time that
        // passes between calls.
        Clock.setServerTime(System.currentTimeMillis() + 3600000L);
        assertTrue(Clock.currentTime() - System.currentTimeMillis() > 3590000L);
        // kept for the next start
        assertTrue(manager.getPersists().getLong("ServerTime", 0L) > 3590000L);

        // no server to answer: the clock stays as the last reply set it
        manager.getPersists().putString(PersistentStore.URL, "");
        // With an empty URL, refresh() gets no reply, and the offset set above must still hold.
        manager.getPersists().beginBatch();
        manager.getSettings().refresh();
        assertTrue(Clock.currentTime() - System.currentTimeMillis() > 3590000L);

        // With the URL pointed at the test server, refresh() gets a reply whose time replaces the
        // hour's offset, so Clock must come back within 2000 ms of the device clock.
        manager.getPersists().putString(PersistentStore.URL, SdkTestSupport.server().getUrl());
        manager.getPersists().beginBatch();
        manager.getSettings().refresh();
        assertTrue(Math.abs(Clock.currentTime() - System.currentTimeMillis()) < 2000L);
    }
}

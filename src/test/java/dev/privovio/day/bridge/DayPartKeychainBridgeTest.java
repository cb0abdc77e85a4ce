/*
 * Exercises DayPartKeychainBridge, which stores named secrets as files in its keychain directory,
 * against an installed test keystore and the BiometricSensor stub. The set, contains, remove,
 * entries and protection-support calls return their results directly. Reads reply through
 * NativeCore.events as keychainGet or keychainGetPresence lines that carry the call id and a
 * payload, where 00 is followed by the quoted value. Entries stored with protection 2 need a
 * presence prompt to read and a secure lock screen to store, so setUp marks the device secure. The
 * tests also damage files and delete keys, and each such read fails rather than giving data.
 */
package dev.privovio.day.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import dev.privovio.day.bridge.day_part_keychain.DayPartKeychainBridge;
import dev.privovio.day.stub.BiometricSensor;
import dev.privovio.day.stub.DeviceKeystore;
import dev.privovio.day.stub.NativeCore;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J27: the keychain. */
@RunWith(RobolectricTestRunner.class)
public class DayPartKeychainBridgeTest {

    private Application app;

    @Before
    public void setUp() {
        // The stub keystore is installed first, before the bridge or the lost-key test opens
        // AndroidKeyStore.
        DeviceKeystore.install();
        NativeCore.reset();
        app = RuntimeEnvironment.getApplication();
        DayRuntime.ctx = app;
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> events() {
        return NativeCore.events;
    }

    @Test
    public void storesPlainAndPresenceProtectedSecretsAndReadsThemBack() {
        assertEquals(0, DayPartKeychainBridge.set_native("alice", utf8("secret"), 0));
        // Protection 2 stores bob's value as presence-protected, while protection 0 leaves alice's
        // readable without a prompt.
        assertEquals(0, DayPartKeychainBridge.set_native("bob", utf8("pin 1234"), 2));

        DayPartKeychainBridge.get_native("alice", 1);
        // The presence read shows a prompt with the given title and replies only after the sensor
        // succeeds. Alice's plain read replies at once, which is why it comes first in the list.
        DayPartKeychainBridge.get_presence_native("bob", "Unlock bob", 2);
        idle();
        assertEquals("Unlock bob", BiometricSensor.title().toString());
        BiometricSensor.succeed();
        idle();

        assertEquals(Arrays.asList(
            "keychainGet 1 status=0 payload=00 \"secret\" message=null",
            "keychainGetPresence 2 status=0 payload=00 \"pin 1234\" message=null"), events());
    }

    @Test
    public void setRefusesWithoutContextTooLargeValuesAndPresenceWithoutSecureLockScreen() {
        // 65536 bytes is accepted; one byte more is refused with 11.
        assertEquals(0, DayPartKeychainBridge.set_native("a", new byte[65536], 0));
        assertEquals(11, DayPartKeychainBridge.set_native("a", new byte[65537], 0));

        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        // Without a secure lock screen, a presence-protected set returns 7, and
        // protection_support_native reports 0 for protection 2.
        assertEquals(7, DayPartKeychainBridge.set_native("b", utf8("x"), 2));
        assertEquals(0, DayPartKeychainBridge.protection_support_native(2));

        DayRuntime.ctx = null;
        // Without a context, set returns 10 and a read replies at once with payload 0a.
        assertEquals(10, DayPartKeychainBridge.set_native("a", utf8("x"), 0));
        DayPartKeychainBridge.get_native("a", 3);
        assertEquals(Arrays.asList("keychainGet 3 status=0 payload=0a message=null"), events());
    }

    @Test
    public void readsFailClosedOnMissingWrongOrDamagedEntriesAndLostKeys() throws Exception {
        DayPartKeychainBridge.set_native("alice", utf8("secret"), 0);
        DayPartKeychainBridge.set_native("bob", utf8("pin"), 2);
        File dir = DayPartKeychainBridge.getKeychainDir();
        // Files are named by hashFileName of the entry name, which lets the test find alice's file
        // and plant a copy under another name.
        File alice = new File(dir, DayPartKeychainBridge.hashFileName("alice"));
        byte[] data = Files.readAllBytes(alice.toPath());

        DayPartKeychainBridge.get_native("nobody", 1);
        // A presence-protected entry is not given out without the prompt.
        DayPartKeychainBridge.get_native("bob", 2);
        // alice's file under carol's name.
        Files.write(new File(dir, DayPartKeychainBridge.hashFileName("carol")).toPath(), data);
        // Alice's copied file is refused under carol's name with 03, so a file is only valid for
        // the name it was written for.
        DayPartKeychainBridge.get_native("carol", 3);
        // Flipping the low bit of the last byte damages alice's file, and her read then fails with
        // the same 03 as the misplaced copy.
        data[data.length - 1] ^= 1;
        Files.write(alice.toPath(), data);
        DayPartKeychainBridge.get_native("alice", 4);

        DayPartKeychainBridge.set_native("dave", utf8("x"), 0);
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // With both keystore entries the keychain uses deleted, dave's plain read and bob's
        // presence read both give 03. Bob's fails before any prompt is shown, as title() stays
        // null.
        ks.deleteEntry("dev.privovio.day.keychain.aes.v1");
        ks.deleteEntry("dev.privovio.day.keychain.rsa.v1");
        DayPartKeychainBridge.get_native("dave", 5);
        DayPartKeychainBridge.get_presence_native("bob", "Unlock", 6);
        idle();

        assertNull(BiometricSensor.title());
        // A missing name gives 01. A presence-protected entry read without the prompt gives 02.
        // Each misplaced, damaged or key-lost entry gives 03.
        assertEquals(Arrays.asList(
            "keychainGet 1 status=0 payload=01 message=null",
            "keychainGet 2 status=0 payload=02 message=null",
            "keychainGet 3 status=0 payload=03 message=null",
            "keychainGet 4 status=0 payload=03 message=null",
            "keychainGet 5 status=0 payload=03 message=null",
            "keychainGetPresence 6 status=0 payload=03 message=null"), events());
    }

    @Test
    public void presenceReadsAnswerPlainEntriesAtOnceAndMapPromptErrors() {
        DayPartKeychainBridge.set_native("alice", utf8("secret"), 0);
        DayPartKeychainBridge.set_native("bob", utf8("pin"), 2);

        // Presence reads of a plain entry or a missing one answer at once, with 00 plus the value
        // and with 01, and show no prompt.
        DayPartKeychainBridge.get_presence_native("alice", "Unlock", 1);
        DayPartKeychainBridge.get_presence_native("nobody", "Unlock", 2);
        assertNull(BiometricSensor.title());

        DayPartKeychainBridge.get_presence_native("bob", "Unlock", 3);
        idle();
        BiometricSensor.cancel();
        idle();
        DayPartKeychainBridge.get_presence_native("bob", "Unlock", 4);
        idle();
        // Permanent lockout gives 08 and cancel gives 05, as in the biometric check; hardware
        // unavailable gives 14 with the error code and text.
        BiometricSensor.error(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT, "Too many attempts");
        idle();
        DayPartKeychainBridge.get_presence_native("bob", "Unlock", 5);
        idle();
        BiometricSensor.error(BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE, "Hardware unavailable");
        idle();

        assertEquals(Arrays.asList(
            "keychainGetPresence 1 status=0 payload=00 \"secret\" message=null",
            "keychainGetPresence 2 status=0 payload=01 message=null",
            "keychainGetPresence 3 status=0 payload=05 message=null",
            "keychainGetPresence 4 status=0 payload=08 message=null",
            "keychainGetPresence 5 status=0 payload=14 \"1: Hardware unavailable\" message=null"), events());
    }

    @Test
    public void containsRemoveAndEntriesFollowTheFiles() throws Exception {
        DayPartKeychainBridge.set_native("alice", utf8("secret"), 0);
        DayPartKeychainBridge.set_native("bob", utf8("pin"), 2);
        // An interrupted write leaves only a temp file, which is not listed.
        File dir = DayPartKeychainBridge.getKeychainDir();
        new FileOutputStream(new File(dir, "x.dayk.1.tmp")).close();

        // contains returns 1 for a stored name and 0 for a name never stored.
        assertEquals(1, DayPartKeychainBridge.contains_native("alice"));
        assertEquals(0, DayPartKeychainBridge.contains_native("carol"));
        // entries_native joins the names with U+001F, each prefixed by its protection digit. It is
        // compared as a set so order does not count, and the temp file must not appear.
        assertEquals(new HashSet<>(Arrays.asList("0alice", "2bob")),
            new HashSet<>(Arrays.asList(DayPartKeychainBridge.entries_native().split("\u001f"))));

        assertEquals(0, DayPartKeychainBridge.remove_native("alice"));
        // A second remove of the same name returns 1, as nothing is left to delete.
        assertEquals(1, DayPartKeychainBridge.remove_native("alice"));
        assertEquals(0, DayPartKeychainBridge.contains_native("alice"));
        assertEquals("2bob", DayPartKeychainBridge.entries_native());

        DayRuntime.ctx = null;
        // Without a context, contains and remove return 10 and entries gives an empty string.
        assertEquals(10, DayPartKeychainBridge.contains_native("bob"));
        assertEquals(10, DayPartKeychainBridge.remove_native("bob"));
        assertEquals("", DayPartKeychainBridge.entries_native());
    }
}

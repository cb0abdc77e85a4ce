/*
 * Stores small per-account secrets as files in the app's no-backup directory, encrypted with keys
 * kept in the Android Keystore, and answers native callers with status codes or status-prefixed
 * byte arrays. Plain entries are AES-GCM encrypted directly under one shared Keystore AES key.
 * Presence-protected entries carry their own random AES key, wrapped by an RSA Keystore key that
 * needs user authentication on every use. Writes, removals and plain reads run synchronously under
 * a shared lock. Presence reads check the entry under that lock, then post a biometric prompt to
 * the main thread and reply later through a native completion callback.
 */
package dev.privovio.day.bridge.day_part_keychain;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;

import dev.privovio.day.bridge.DayRuntime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executor;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public final class DayPartKeychainBridge {

    /**
     * Keystore aliases for the shared AES key and the RSA wrapping key; all entries of one kind
     * share the same key, so deleting an alias makes every entry of that kind undecryptable.
     */
    private static final String AES_ALIAS = "dev.privovio.day.keychain.aes.v1";
    private static final String RSA_ALIAS = "dev.privovio.day.keychain.rsa.v1";

    /**
     * Written into byte 8 of every entry file; parseEntry rejects any file whose version byte
     * differs.
     */
    private static final byte FORMAT_VERSION = 1;
    /**
     * Entry kinds stored in byte 9; parseEntry accepts 0 through 2, and every kind other than
     * KIND_RSA_WRAP is encrypted with the shared AES key.
     */
    private static final byte KIND_AES = 0;
    private static final byte KIND_RSA_WRAP = 2;

    /**
     * Status codes sent as the first byte of reply payloads, or returned directly as ints by the
     * synchronous methods.
     */
    private static final byte STATUS_OK = 0;
    private static final byte STATUS_NOT_FOUND = 1;
    private static final byte STATUS_REQUIRES_USER_PRESENCE = 2;
    private static final byte STATUS_FAILED_CLOSED = 3;
    private static final byte STATUS_UNSUPPORTED = 4;
    private static final byte STATUS_USER_CANCELED = 5;
    private static final byte STATUS_AUTHENTICATION_FAILED = 6;
    private static final byte STATUS_REQUIRES_DEVICE_CREDENTIAL = 7;
    private static final byte STATUS_LOCKED_OUT = 8;
    private static final byte STATUS_UNAVAILABLE = 10;
    private static final byte STATUS_TOO_LARGE = 11;
    private static final byte STATUS_PLATFORM_ERROR = 20;

    /**
     * The main OAEP digest is SHA-256 with SHA-1 as the MGF1 digest; the RSA key allows both
     * digests, and the same spec is used to wrap and to unwrap.
     */
    public static final OAEPParameterSpec oaepSpec = new OAEPParameterSpec(
        "SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
    /**
     * Eight ASCII bytes that open every entry file and are compared byte by byte in parseEntry.
     */
    public static final byte[] magic = "DAYKEYCH".getBytes(StandardCharsets.US_ASCII);
    /**
     * Guards file and Keystore access; Java monitors are reentrant, so get_presence_native can
     * call loadSecret while already holding it.
     */
    public static final Object lock = new Object();
    /**
     * Holds the signal of the prompt currently shown; promptBiometric sets it and
     * clearPromptAndReply resets it to null on every reply.
     */
    public static CancellationSignal cancellationSignal = null;

    /**
     * Returns 1 or 0 for presence, unlike the other methods, which return STATUS_* codes; 10 and
     * 20 still signal no context or an error, so callers must tell these apart from the boolean
     * values.
     */
    public static int contains_native(String account) {
        File dir = getKeychainDir();
        if (dir == null) return STATUS_UNAVAILABLE;
        try {
            // Only checks that the hashed file exists; the contents are not parsed, so a corrupt
            // file still counts as present.
            return new File(dir, hashFileName(account)).isFile() ? 1 : 0;
        } catch (Throwable e) {
            return STATUS_PLATFORM_ERROR;
        }
    }

    // Each item is the entry kind followed by its account, separated by U+001F.
    public static String entries_native() {
        File dir = getKeychainDir();
        if (dir == null) return "";
        File[] files = dir.listFiles();
        if (files == null) return "";
        ArrayList<String> names = new ArrayList<>();
        for (File file : files) {
            // Temp files end in ".tmp", so a write that was interrupted before its rename is never
            // listed.
            if (file.getName().endsWith(".dayk")) {
                try {
                    Entry entry = parseEntry(readFileBytes(file));
                    if (entry != null) {
                        // The account comes from inside the file rather than its name, because
                        // hashed file names cannot be reversed.
                        names.add(entry.kind + entry.account);
                    }
                } catch (Throwable ignored) {
                    // Unreadable entries are skipped.
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (sb.length() > 0) {
                sb.append("\u001f");
            }
            sb.append(name);
        }
        return sb.toString();
    }

    public static void get_native(String account, long requestId) {
        // Runs synchronously on the caller's thread and replies through the native get callback
        // instead of returning the bytes.
        replyGet(requestId, loadSecret(account));
    }

    public static void get_presence_native(String account, final String prompt, final long requestId) {
        final Entry entry;
        final Cipher cipher;
        // Only checks and cipher setup run under the lock; it is released before the prompt so
        // other keychain calls are not blocked while the user responds.
        synchronized (lock) {
            try {
                if (getKeychainDir() == null) {
                    replyPresence(requestId, new byte[]{STATUS_UNAVAILABLE});
                    return;
                }
                Entry found = readEntry(account);
                if (found == null) {
                    replyPresence(requestId, new byte[]{STATUS_NOT_FOUND});
                    return;
                }
                if (found.kind != KIND_RSA_WRAP) {
                    // Entries that need no user presence are answered at once, through the
                    // presence callback, with the same bytes get_native would send.
                    replyPresence(requestId, loadSecret(account));
                    return;
                }
                // The presence flow relies on android.hardware.biometrics.BiometricPrompt, which
                // this code only uses from API 28 (P).
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    replyPresence(requestId, new byte[]{STATUS_UNSUPPORTED});
                    return;
                }
                // Validates the wrapped key header before prompting.
                readLength(found.payload);
                // The cipher is initialised now but cannot decrypt until the prompt authenticates
                // it through its CryptoObject.
                cipher = createRsaDecryptCipher();
                entry = found;
            } catch (Throwable e) {
                replyPresence(requestId, errorToBytes(e));
                return;
            }
        }
        final Context ctx = DayRuntime.ctx;
        // BiometricPrompt is a UI component, so it is built and shown on the main thread; the
        // captured entry and cipher travel with the Runnable.
        DayRuntime.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                promptBiometric(ctx, entry, cipher, prompt, requestId);
            }
        });
    }

    /**
     * Returns 0 when the kind can be stored and 1 when it cannot; RSA-wrapped entries need API 28,
     * and every other kind is always reported as supported.
     */
    public static int protection_support_native(int kind) {
        if (kind == KIND_RSA_WRAP) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? 0 : 1;
        }
        return 0;
    }

    public static int remove_native(String account) {
        synchronized (lock) {
            File dir = getKeychainDir();
            if (dir == null) return STATUS_UNAVAILABLE;
            try {
                File item = new File(dir, hashFileName(account));
                if (!item.isFile()) return STATUS_NOT_FOUND;
                // Returns PLATFORM_ERROR when the delete fails. The Keystore keys are kept,
                // because other entries share them.
                return item.delete() ? STATUS_OK : STATUS_PLATFORM_ERROR;
            } catch (Throwable e) {
                return STATUS_PLATFORM_ERROR;
            }
        }
    }

    public static int set_native(String account, byte[] value, int kind) {
        synchronized (lock) {
            File dir = getKeychainDir();
            if (dir == null) return STATUS_UNAVAILABLE;
            // Values up to 65536 bytes are accepted, so 65536 passes and 65537 returns TOO_LARGE.
            if (value.length > 65536) return STATUS_TOO_LARGE;
            try {
                byte[] payload;
                if (kind == KIND_RSA_WRAP) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return STATUS_UNSUPPORTED;
                    // Keys that require user authentication cannot be created without a secure
                    // lock screen, so this is checked before ensureRsaKey would try.
                    if (!isDeviceSecure()) return STATUS_REQUIRES_DEVICE_CREDENTIAL;
                    payload = wrapAndEncrypt(account, value);
                } else {
                    // The account's UTF-8 bytes are the GCM associated data, so the ciphertext
                    // only decrypts for the same account.
                    payload = aesGcmEncrypt(getOrCreateAesKey(true), account.getBytes(StandardCharsets.UTF_8), value);
                }
                // The file is named after the account's hash and replaced as a whole, so setting
                // an existing account overwrites its kind and value.
                writeFileAtomically(dir, hashFileName(account), encodeEntry(account, kind, payload));
                return STATUS_OK;
            } catch (Throwable e) {
                // Only the status byte is returned, so the error text that errorToBytes adds for
                // non-crypto failures is dropped.
                return errorToBytes(e)[0];
            }
        }
    }

    // Biometric or device credential prompt that unlocks the RSA key wrapping the entry's AES key.
    @SuppressWarnings("deprecation")
    public static void promptBiometric(final Context act, final Entry entry, final Cipher cipher, String prompt, final long requestId) {
        try {
            // The main executor runs both the negative-button click and the authentication
            // callbacks on the main thread.
            Executor exec = act.getMainExecutor();

            BiometricPrompt.Builder builder = new BiometricPrompt.Builder(act).setTitle(prompt);
            // From API 30 the prompt also offers PIN, pattern or password, matching the
            // authenticators the RSA key was created to accept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            } else {
                // No device credential before R; the negative button replies user-canceled.
                builder.setNegativeButton(act.getString(android.R.string.cancel), exec,
                        new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        clearPromptAndReply(requestId, new byte[]{STATUS_USER_CANCELED});
                    }
                });
            }

            cancellationSignal = new CancellationSignal();

            // Wrapping the cipher in a CryptoObject ties a successful authentication to this
            // cipher instance, which unlocks the auth-bound RSA private key for its next use.
            builder.build().authenticate(
                new BiometricPrompt.CryptoObject(cipher),
                cancellationSignal,
                exec,
                new BiometricPrompt.AuthenticationCallback() {
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        int status;
                        // Error codes fall into groups: unable-to-process and timeout mean failed,
                        // both cancel codes mean canceled, both lockouts mean locked out, and no
                        // biometrics or no device credential mean a credential is needed.
                        if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_UNABLE_TO_PROCESS
                                || errorCode == BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT) {
                            status = STATUS_AUTHENTICATION_FAILED;
                        } else if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
                            status = STATUS_USER_CANCELED;
                        } else if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
                            status = STATUS_USER_CANCELED;
                        } else if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT) {
                            status = STATUS_LOCKED_OUT;
                        } else if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT) {
                            status = STATUS_LOCKED_OUT;
                        } else if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS) {
                            status = STATUS_REQUIRES_DEVICE_CREDENTIAL;
                        } else if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL) {
                            status = STATUS_REQUIRES_DEVICE_CREDENTIAL;
                        } else {
                            // Unmapped codes reply PLATFORM_ERROR followed by the code and message
                            // as UTF-8 text, for example "7: Too many attempts".
                            clearPromptAndReply(requestId, withStatusPrefix(STATUS_PLATFORM_ERROR,
                                (errorCode + ": " + errString).getBytes(StandardCharsets.UTF_8)));
                            return;
                        }
                        clearPromptAndReply(requestId, new byte[]{(byte) status});
                    }

                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        try {
                            // The cipher from the result is used, not the one captured earlier,
                            // since the result carries the authenticated CryptoObject.
                            Cipher authedCipher = result.getCryptoObject().getCipher();
                            byte[] secret;
                            // The lock is taken again only around the decryption, because the
                            // callback runs long after get_presence_native released it.
                            synchronized (DayPartKeychainBridge.getLock()) {
                                secret = decryptWrapped(authedCipher, entry.account, entry.payload);
                            }
                            clearPromptAndReply(requestId, withStatusPrefix(STATUS_OK, secret));
                        } catch (Throwable e) {
                            clearPromptAndReply(requestId, errorToBytes(e));
                        }
                    }
                });
        } catch (Throwable err) {
            // Setup failures still reply once, so the native request completes even when no prompt
            // appears.
            clearPromptAndReply(requestId, errorToBytes(err));
        }
    }

    /**
     * Every end of a prompt goes through here, so the stored signal is cleared before the single
     * reply is sent.
     */
    public static void clearPromptAndReply(long requestId, byte[] payload) {
        cancellationSignal = null;
        replyPresence(requestId, payload);
    }

    public static void replyPresence(long requestId, byte[] payload) {
        // The status argument is always 0 and the message null; the real status travels as the
        // payload's first byte.
        dayComplete_get_presence_native(requestId, 0, payload, null);
    }

    public static void replyGet(long requestId, byte[] payload) {
        dayComplete_get_native(requestId, 0, payload, null);
    }

    /**
     * Returns STATUS_OK followed by the plaintext, or one status byte. RSA-wrapped entries return
     * REQUIRES_USER_PRESENCE, so callers must switch to the presence flow.
     */
    public static byte[] loadSecret(String account) {
        synchronized (lock) {
            try {
                if (getKeychainDir() == null) return new byte[]{STATUS_UNAVAILABLE};
                Entry entry = readEntry(account);
                if (entry == null) return new byte[]{STATUS_NOT_FOUND};
                if (entry.kind == KIND_RSA_WRAP) return new byte[]{STATUS_REQUIRES_USER_PRESENCE};
                SecretKey key = getOrCreateAesKey(false);
                // Without a stored AES key no plain entry can be decrypted, so an entry file that
                // survived key loss ends here as FAILED_CLOSED instead of a new key being made.
                if (key == null) return new byte[]{STATUS_FAILED_CLOSED};
                return withStatusPrefix(
                    STATUS_OK,
                    aesGcmDecrypt(key, account.getBytes(StandardCharsets.UTF_8), entry.payload));
            } catch (KeychainException e) {
                return new byte[]{STATUS_FAILED_CLOSED};
            } catch (InvalidKeyException e) {
                return new byte[]{STATUS_FAILED_CLOSED};
            } catch (BadPaddingException e) {
                return new byte[]{STATUS_FAILED_CLOSED};
            } catch (Throwable e) {
                return errorToBytes(e);
            }
        }
    }

    /**
     * Kept as a separate entry point that the presence callback calls while it holds the lock.
     */
    public static byte[] decryptWrapped(Cipher requestCipher, String account, byte[] payload) throws KeychainException, InvalidKeyException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException {
        return unwrapAesKeyAndDecrypt(requestCipher, account, payload);
    }

    /**
     * Returns the existing key whenever one is stored. With create false a missing key yields
     * null; with create true a 256-bit AES-GCM key is generated inside the Keystore.
     */
    public static SecretKey getOrCreateAesKey(boolean create) throws InvalidAlgorithmParameterException, KeyStoreException, IOException, NoSuchProviderException, CertificateException, NoSuchAlgorithmException, UnrecoverableEntryException {
        KeyStore ks = openKeyStore();
        KeyStore.Entry existing = ks.getEntry(AES_ALIAS, null);
        if (existing instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry)existing).getSecretKey();
        }
        if (!create) {
            return null;
        }

        // The Keystore provider makes the key non-exportable, and by default it creates a random
        // IV on each encryption, which aesGcmEncrypt reads back.
        KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        keyGen.init(new KeyGenParameterSpec.Builder(AES_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes("GCM")
            .setEncryptionPaddings("NoPadding")
            .setKeySize(256)
            .build());
        return keyGen.generateKey();
    }

    /**
     * Creates the RSA key pair only once per alias; later calls return early, so every RSA-wrapped
     * entry shares one key pair.
     */
    public static void ensureRsaKey() throws InvalidAlgorithmParameterException, KeyStoreException, IOException, NoSuchProviderException, CertificateException, NoSuchAlgorithmException {
        KeyStore ks = openKeyStore();
        if (ks.containsAlias(RSA_ALIAS)) return;

        // The key requires user authentication but stays valid after new biometric enrollment;
        // both SHA-256 and SHA-1 are allowed so the SHA-1 MGF1 in oaepSpec is permitted.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(RSA_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(2048)
            .setDigests("SHA-256", "SHA-1")
            .setEncryptionPaddings("OAEPPadding")
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A timeout of 0 means each private-key use needs its own authentication, through
            // either a strong biometric or the device credential.
            builder.setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
        } else {
            // Before API 30, a validity of -1 likewise requires authentication for every use,
            // which the CryptoObject prompt provides.
            builder.setUserAuthenticationValidityDurationSeconds(-1);
        }

        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        kpg.initialize(builder.build());
        kpg.generateKeyPair();
    }

    private static native void dayComplete_get_presence_native(long tid, int status, byte[] payload, String message);
    private static native void dayComplete_get_native(long tid, int status, byte[] payload, String message);

    /**
     * Throws KeychainException when no RSA private key exists, for example if the alias was
     * removed, which errorToBytes maps to FAILED_CLOSED.
     */
    public static Cipher createRsaDecryptCipher() throws KeychainException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IOException, UnrecoverableEntryException, KeyStoreException, CertificateException {
        KeyStore ks = openKeyStore();
        KeyStore.Entry entry = ks.getEntry(RSA_ALIAS, null);
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            throw new KeychainException();
        }
        PrivateKey privateKey = ((KeyStore.PrivateKeyEntry)entry).getPrivateKey();
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey, oaepSpec);
        return cipher;
    }

    public static KeyStore openKeyStore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // Loading with null is how the Android Keystore is opened; it takes no file or password.
        ks.load(null);
        return ks;
    }

    public static byte[] unwrapAesKeyAndDecrypt(Cipher requestCipher, String account, byte[] payload) throws KeychainException, InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException {
        int wrappedLen = readLength(payload);
        // The wrapped key sits after the 2-byte length. A 2048-bit RSA key gives 256 bytes, so the
        // header bytes are 0x00 0x01 and the AES part starts at offset 258.
        byte[] wrappedKey = requestCipher.doFinal(payload, 2, wrappedLen);
        SecretKeySpec key = new SecretKeySpec(wrappedKey, "AES");
        // The raw AES key bytes are overwritten once the key spec has been built from them.
        Arrays.fill(wrappedKey, (byte)0);
        int off = 2 + wrappedLen;
        // Everything after the wrapped key is the AES-GCM block: 12-byte IV, ciphertext and
        // 16-byte tag.
        byte[] aes = new byte[payload.length - off];
        System.arraycopy(payload, off, aes, 0, aes.length);
        return aesGcmDecrypt(key, account.getBytes(StandardCharsets.UTF_8), aes);
    }

    // Layout: wrapped key length (2 bytes, little endian), RSA-wrapped AES key, AES-GCM payload.
    public static byte[] wrapAndEncrypt(String account, byte[] plaintext) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, CertificateException, NoSuchProviderException, NoSuchAlgorithmException, KeyStoreException, BadPaddingException, NoSuchPaddingException, IllegalBlockSizeException {
        ensureRsaKey();
        // Each store draws a fresh random 256-bit AES key, so no two RSA-wrapped entries share a
        // data key.
        byte[] rawKey = new byte[32];
        new SecureRandom().nextBytes(rawKey);
        SecretKeySpec aesKey = new SecretKeySpec(rawKey, "AES");

        KeyStore ks = openKeyStore();
        // Only the public key is needed to wrap, so storing never prompts; the
        // authentication-bound private key is only used to unwrap.
        Certificate cert = ks.getCertificate(RSA_ALIAS);
        PublicKey publicKey = cert.getPublicKey();
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey, oaepSpec);
        byte[] wrappedKey = rsaCipher.doFinal(rawKey);
        Arrays.fill(rawKey, (byte)0);

        byte[] encrypted = aesGcmEncrypt(aesKey, account.getBytes(StandardCharsets.UTF_8), plaintext);
        byte[] payload = new byte[2 + wrappedKey.length + encrypted.length];
        // Two little-endian length bytes; 256 is written as 0x00 then 0x01, and readLength decodes
        // it the same way.
        payload[0] = (byte)(wrappedKey.length & 0xff);
        payload[1] = (byte)((wrappedKey.length >> 8) & 0xff);
        System.arraycopy(wrappedKey, 0, payload, 2, wrappedKey.length);
        System.arraycopy(encrypted, 0, payload, 2 + wrappedKey.length, encrypted.length);
        return payload;
    }

    public static String hashFileName(String account) throws NoSuchAlgorithmException {
        // The file name is the hex SHA-256 of the account's UTF-8 bytes, so account names never
        // appear in file names and any account maps to a valid name.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(account.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(64);
        for (byte b : hash) {
            // Masking undoes Java's sign extension: byte 0xA3 (-93) shifted right by 4 is -6, and
            // -6 & 0xf is 10, giving 'a', then '3'.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        sb.append(".dayk");
        return sb.toString();
    }

    /**
     * Returns null until the runtime context is set, and callers treat that as UNAVAILABLE; the
     * directory itself is only created on the first write.
     */
    public static File getKeychainDir() {
        android.content.Context ctx = DayRuntime.ctx;
        if (ctx == null) return null;
        // The no-backup directory keeps entries out of device backups, where they could not be
        // decrypted anyway since the keys stay on the device.
        return new File(ctx.getNoBackupFilesDir(), "day-keychain");
    }

    // Layout: magic (8 bytes), format version, kind, account length (2 bytes, little endian), account, payload.
    public static byte[] encodeEntry(String account, int kind, byte[] payload) throws IOException {
        byte[] aliasData = account.getBytes(StandardCharsets.UTF_8);
        // The 12 covers magic, version, kind and two length bytes; for account "bob" the header
        // ends at 12 and the payload starts at offset 15.
        ByteArrayOutputStream out = new ByteArrayOutputStream(12 + aliasData.length + payload.length);
        out.write(magic);
        out.write(FORMAT_VERSION);
        out.write(kind);
        out.write(aliasData.length & 0xff);
        out.write((aliasData.length >> 8) & 0xff);
        out.write(aliasData);
        out.write(payload);
        return out.toByteArray();
    }

    public static byte[] readFileBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
            return out.toByteArray();
        }
    }

    public static Entry parseEntry(byte[] data) {
        // Files shorter than the 12-byte header, with another version, wrong magic or a kind
        // outside 0 to 2 yield null rather than an exception.
        if (data.length < 12) return null;
        if (data[8] != FORMAT_VERSION) return null;
        for (int i = 0; i < 8; i++) {
            if (data[i] != magic[i]) return null;
        }
        byte kind = data[9];
        if (kind < KIND_AES || kind > KIND_RSA_WRAP) return null;

        int aliasLength = (int)(data[10] & 0xff) | ((int)(data[11] & 0xff) << 8);
        // Rejects a stored account length larger than the remaining data; everything after the
        // account becomes the payload, which may be empty.
        if (data.length < 12 + aliasLength) return null;
        Entry entry = new Entry();
        entry.kind = kind;
        entry.account = new String(data, 12, aliasLength, StandardCharsets.UTF_8);
        entry.payload = new byte[data.length - 12 - aliasLength];
        System.arraycopy(data, 12 + aliasLength, entry.payload, 0, entry.payload.length);
        return entry;
    }

    /**
     * Returns null for no context or no file. Throws KeychainException when the file cannot be
     * parsed or stores a different account than the one asked for, for example a file copied under
     * another hash name.
     */
    public static Entry readEntry(String account) throws KeychainException, IOException, NoSuchAlgorithmException {
        File dir = getKeychainDir();
        if (dir == null) return null;
        File item = new File(dir, hashFileName(account));
        if (!item.isFile()) return null;
        Entry entry = parseEntry(readFileBytes(item));
        if (entry == null || !entry.account.equals(account)) {
            throw new KeychainException();
        }
        return entry;
    }

    public static void writeFileAtomically(File dir, String name, byte[] data) throws Exception {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new Exception("cannot create " + dir);
        }
        // The temp name includes the process id, so writers in different processes never share a
        // temp file.
        File temp = new File(dir, name + "." + android.os.Process.myPid() + ".tmp");
        File dst = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(data);
            // Syncing before the rename ensures the new name only ever points at fully written
            // data, even after a crash.
            out.getFD().sync();
        }
        // The rename replaces the old entry in one step; on failure the temp file is removed and
        // the old entry stays.
        if (!temp.renameTo(dst)) {
            temp.delete();
            throw new Exception("cannot replace " + dst);
        }
    }

    // Output is the IV followed by the ciphertext and tag.
    public static byte[] aesGcmEncrypt(SecretKey key, byte[] aad, byte[] plaintext) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed in, so the cipher creates one; getIV must be read after init and before
        // doFinal.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(aad);
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(plaintext);
        // For a 5-byte secret with the usual 12-byte GCM IV, the output is 12 + 5 + 16 = 33 bytes.
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return out;
    }

    public static byte[] aesGcmDecrypt(SecretKey key, byte[] aad, byte[] payload) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, KeychainException {
        // 28 bytes is the 12-byte IV plus the 16-byte tag, the smallest valid block; anything
        // shorter is reported as KeychainException.
        if (payload.length < 12 + 16) throw new KeychainException();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, payload, 0, 12));
        cipher.updateAAD(aad);
        // A wrong key, changed data or a different account in the associated data makes doFinal
        // throw AEADBadTagException, which callers map to FAILED_CLOSED.
        return cipher.doFinal(payload, 12, payload.length - 12);
    }

    public static int readLength(byte[] payload) throws KeychainException {
        if (payload.length < 2) throw new KeychainException();
        // Decodes the little-endian length, then requires that many bytes after the header: bytes
        // 0x00 0x01 give 256, so the payload needs at least 258 bytes.
        int len = (int)(payload[0] & 0xff) | ((int)(payload[1] & 0xff) << 8);
        if (payload.length < 2 + len) throw new KeychainException();
        return len;
    }

    /**
     * Builds a new array with the status in byte 0 and the payload copied after it; an empty
     * payload gives a one-byte result.
     */
    public static byte[] withStatusPrefix(int status, byte[] payload) {
        byte[] out = new byte[payload.length + 1];
        out[0] = (byte)status;
        System.arraycopy(payload, 0, out, 1, payload.length);
        return out;
    }

    public static byte[] errorToBytes(Throwable error) {
        if (error instanceof KeychainException) return new byte[]{STATUS_FAILED_CLOSED};
        if (error instanceof KeyPermanentlyInvalidatedException) return new byte[]{STATUS_FAILED_CLOSED};
        if (error instanceof UserNotAuthenticatedException) return new byte[]{STATUS_FAILED_CLOSED};
        if (error instanceof AEADBadTagException) return new byte[]{STATUS_FAILED_CLOSED};
        // Any GeneralSecurityException, including invalidated keys, missing authentication and bad
        // tags, becomes FAILED_CLOSED with no detail; other errors become PLATFORM_ERROR followed
        // by the error's text.
        if (error instanceof GeneralSecurityException) return new byte[]{STATUS_FAILED_CLOSED};
        return withStatusPrefix(STATUS_PLATFORM_ERROR, String.valueOf(error).getBytes(StandardCharsets.UTF_8));
    }

    public static boolean isDeviceSecure() {
        android.content.Context ctx = DayRuntime.ctx;
        if (ctx == null) return false;
        android.app.KeyguardManager km =
            (android.app.KeyguardManager)ctx.getSystemService(android.content.Context.KEYGUARD_SERVICE);
        // True only when the lock screen is secured by a PIN, pattern or password, which
        // authentication-bound keys need; a missing context or service counts as not secure.
        return km != null && km.isDeviceSecure();
    }

    /**
     * Gives the prompt callback the same monitor the static methods synchronize on.
     */
    public static Object getLock() { return lock; }

    /**
     * Carries no message; it marks malformed entry data, a mismatched account or a missing RSA
     * key, and is always reported as FAILED_CLOSED.
     */
    public static final class KeychainException extends Exception {
        public KeychainException() {}
    }

    /**
     * Decoded form of one entry file; account is the account name stored inside the file, and
     * payload holds the bytes that follow it.
     */
    public static final class Entry {
        public int kind;
        public String account;
        public byte[] payload;
    }
}

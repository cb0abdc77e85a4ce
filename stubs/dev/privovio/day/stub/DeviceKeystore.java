package dev.privovio.day.stub;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * Stands in for the device's Android Keystore, which Robolectric does not have: a JCA provider named
 * "AndroidKeyStore" with the KeyStore, the AES KeyGenerator and the RSA KeyPairGenerator that
 * DayPartKeychainBridge calls, and the Ciphers that use their keys. Keys are made and kept in memory
 * under the alias of the KeyGenParameterSpec, at its key size, and the cryptography is the JDK's JCE.
 * As on the device, a key never leaves it (getEncoded is null), a Cipher takes a key only for the
 * purposes its spec names, and a key whose spec requires user authentication decrypts only after
 * BiometricSensor authenticated that Cipher through its CryptoObject, once per use (the keychain's
 * keys ask for authentication on every use). The start and the tests call install().
 */
public final class DeviceKeystore extends Provider {

    /** The keystore's entries by alias. */
    private static final Map<String, KeyStore.Entry> entries = new ConcurrentHashMap<>();
    /** True while authenticate hands a successful authentication to one Cipher. */
    private static final ThreadLocal<Boolean> authenticating = ThreadLocal.withInitial(() -> false);

    private DeviceKeystore() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore");
        add("KeyStore", "AndroidKeyStore", Store::new);
        add("KeyGenerator", KeyProperties.KEY_ALGORITHM_AES, AesGenerator::new);
        add("KeyPairGenerator", KeyProperties.KEY_ALGORITHM_RSA, RsaGenerator::new);
        add("Cipher", "AES/GCM/NoPadding", () -> new DeviceCipher("AES/GCM/NoPadding"));
        add("Cipher", "RSA/ECB/OAEPWithSHA-256AndMGF1Padding",
            () -> new DeviceCipher("RSA/ECB/OAEPWithSHA-256AndMGF1Padding"));
    }

    /** Puts a new, empty stand-in among the providers, in place of any earlier one. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        entries.clear();
        Security.addProvider(new DeviceKeystore());
    }

    /**
     * What a successful prompt does to the CryptoObject's Cipher: allows its next use of a key that
     * requires user authentication. A Cipher does not show its implementation, so getIV, which
     * reaches it, is called while the flag says it is being authenticated.
     */
    static void authenticate(Cipher cipher) {
        authenticating.set(true);
        try {
            cipher.getIV();
        } finally {
            authenticating.set(false);
        }
    }

    private void add(String type, String algorithm, Supplier<Object> spi) {
        putService(new Service(this, type, algorithm, DeviceKeystore.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return spi.get();
            }

            // Ciphers take only this keystore's keys; every other key goes on to the JDK's providers.
            @Override
            public boolean supportsParameter(Object key) {
                return key instanceof DeviceKey;
            }
        });
    }

    /** A key kept inside the keystore with the spec it was made with. */
    private abstract static class DeviceKey implements Key {
        final Key key;
        final KeyGenParameterSpec spec;

        DeviceKey(Key key, KeyGenParameterSpec spec) {
            this.key = key;
            this.spec = spec;
        }

        public String getAlgorithm() { return key.getAlgorithm(); }
        public String getFormat() { return null; }
        public byte[] getEncoded() { return null; }
    }

    private static final class DeviceSecretKey extends DeviceKey implements SecretKey {
        DeviceSecretKey(SecretKey key, KeyGenParameterSpec spec) { super(key, spec); }
    }

    private static final class DevicePrivateKey extends DeviceKey implements PrivateKey {
        DevicePrivateKey(PrivateKey key, KeyGenParameterSpec spec) { super(key, spec); }
    }

    /** The device signs a certificate for each new key pair; this one only carries the public key. */
    private static final class DeviceCertificate extends Certificate {
        private final PublicKey publicKey;

        DeviceCertificate(PublicKey publicKey) {
            super("AndroidKeyStore");
            this.publicKey = publicKey;
        }

        public PublicKey getPublicKey() { return publicKey; }
        public byte[] getEncoded() { return publicKey.getEncoded(); }
        public void verify(PublicKey key) throws SignatureException { throw new SignatureException("not signed"); }
        public void verify(PublicKey key, String sigProvider) throws SignatureException { verify(key); }
        public String toString() { return "DeviceCertificate " + publicKey; }
    }

    /** Opened with load(null) like the device's; holds only keys its generators made. */
    private static final class Store extends KeyStoreSpi {
        public void engineLoad(InputStream stream, char[] password) {}
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) { return entries.get(alias); }
        public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
        public void engineDeleteEntry(String alias) { entries.remove(alias); }
        public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
        public int engineSize() { return entries.size(); }
        public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        public Date engineGetCreationDate(String alias) { return null; }

        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = entries.get(alias);
            if (entry instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            if (entry instanceof KeyStore.PrivateKeyEntry) return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            return null;
        }

        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry entry = entries.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("the stand-in holds only keys it made");
        }

        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("the stand-in holds only keys it made");
        }

        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("the stand-in holds only keys it made");
        }

        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    private static KeyGenParameterSpec specOf(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
        }
        return (KeyGenParameterSpec) params;
    }

    /** Makes an AES key of the spec's size (128 when unset) under the spec's alias. */
    private static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = specOf(params);
        }

        protected void engineInit(SecureRandom random) { throw new InvalidParameterException("a KeyGenParameterSpec is required"); }
        protected void engineInit(int keysize, SecureRandom random) { throw new InvalidParameterException("a KeyGenParameterSpec is required"); }

        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator jdk = KeyGenerator.getInstance("AES", "SunJCE");
                jdk.init(spec.getKeySize() == -1 ? 128 : spec.getKeySize());
                DeviceSecretKey key = new DeviceSecretKey(jdk.generateKey(), spec);
                entries.put(spec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
                return key;
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }
    }

    /** Makes an RSA key pair of the spec's size (2048 when unset) under the spec's alias. */
    private static final class RsaGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = specOf(params);
        }

        public void initialize(int keysize, SecureRandom random) { throw new InvalidParameterException("a KeyGenParameterSpec is required"); }

        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator jdk = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                jdk.initialize(spec.getKeySize() == -1 ? 2048 : spec.getKeySize());
                KeyPair pair = jdk.generateKeyPair();
                DevicePrivateKey key = new DevicePrivateKey(pair.getPrivate(), spec);
                entries.put(spec.getKeystoreAlias(),
                    new KeyStore.PrivateKeyEntry(key, new Certificate[]{new DeviceCertificate(pair.getPublic())}));
                return new KeyPair(pair.getPublic(), key);
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }
    }

    /** The JDK's cipher run on a keystore key, within the purposes and authentication of its spec. */
    private static final class DeviceCipher extends CipherSpi {
        private final Cipher jdk;
        private boolean authRequired;
        private boolean authenticated;

        DeviceCipher(String transformation) {
            try {
                jdk = Cipher.getInstance(transformation, "SunJCE");
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }

        private Key begin(int opmode, Key key) throws InvalidKeyException {
            if (!(key instanceof DeviceKey)) throw new InvalidKeyException("not a key of this keystore");
            KeyGenParameterSpec spec = ((DeviceKey) key).spec;
            int purpose = opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE
                ? KeyProperties.PURPOSE_ENCRYPT : KeyProperties.PURPOSE_DECRYPT;
            if ((spec.getPurposes() & purpose) == 0) throw new InvalidKeyException("purpose not authorized for this key");
            // Each init begins a new operation, which needs its own authentication.
            authRequired = spec.isUserAuthenticationRequired();
            authenticated = false;
            return ((DeviceKey) key).key;
        }

        private void finish() throws IllegalBlockSizeException {
            if (authRequired && !authenticated) {
                throw (IllegalBlockSizeException) new IllegalBlockSizeException("Key user not authenticated")
                    .initCause(new UserNotAuthenticatedException());
            }
            authenticated = false;
        }

        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            jdk.init(opmode, begin(opmode, key), random);
        }

        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            jdk.init(opmode, begin(opmode, key), params, random);
        }

        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            jdk.init(opmode, begin(opmode, key), params, random);
        }

        protected byte[] engineGetIV() {
            if (authenticating.get()) authenticated = true;
            return jdk.getIV();
        }

        protected void engineUpdateAAD(byte[] src, int offset, int len) { jdk.updateAAD(src, offset, len); }
        protected byte[] engineUpdate(byte[] input, int offset, int len) { return jdk.update(input, offset, len); }

        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) throws ShortBufferException {
            return jdk.update(input, offset, len, output, outputOffset);
        }

        protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
            finish();
            return jdk.doFinal(input, offset, len);
        }

        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset) throws IllegalBlockSizeException, BadPaddingException, ShortBufferException {
            finish();
            return jdk.doFinal(input, offset, len, output, outputOffset);
        }

        protected int engineGetBlockSize() { return jdk.getBlockSize(); }
        protected int engineGetOutputSize(int inputLen) { return jdk.getOutputSize(inputLen); }
        protected AlgorithmParameters engineGetParameters() { return jdk.getParameters(); }
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException { throw new NoSuchAlgorithmException(mode); }
        protected void engineSetPadding(String padding) throws NoSuchPaddingException { throw new NoSuchPaddingException(padding); }
    }
}

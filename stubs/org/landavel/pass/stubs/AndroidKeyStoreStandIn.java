/*
 * Stand-in for the device's Android Keystore (its secure hardware), which Robolectric lacks: a
 * JCA provider named "AndroidKeyStore" that keeps AES keys by alias, made from KeyGenParameterSpec,
 * and encrypts and decrypts with them through the JDK's AES-GCM. The key material never leaves it:
 * its keys answer null to getEncoded(). When the device's biometrics change, the keys made with
 * setInvalidatedByBiometricEnrollment(true) are permanently invalidated, as on a device.
 */
package org.landavel.pass.stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
    private static final Map<String, DeviceKey> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
        put("Cipher.AES/GCM/NoPadding", Gcm.class.getName());
        // Cipher.getInstance picks this provider for its own keys only, and the JDK's for others.
        put("Cipher.AES/GCM/NoPadding SupportedKeyClasses", DeviceKey.class.getName());
    }

    /** An empty keystore, first among the providers (replacing one left by an earlier test). */
    public static void install() {
        KEYS.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.insertProviderAt(new AndroidKeyStoreStandIn(), 1);
    }

    /** A biometric was enrolled on the device. */
    public static void biometricsChanged() {
        for (DeviceKey key : KEYS.values()) key.invalidated |= key.boundToEnrollment;
    }

    static final class DeviceKey implements SecretKey {
        final SecretKeySpec material;
        final boolean boundToEnrollment;
        volatile boolean invalidated;

        DeviceKey(SecretKeySpec material, boolean boundToEnrollment) {
            this.material = material;
            this.boundToEnrollment = boundToEnrollment;
        }

        @Override public String getAlgorithm() { return "AES"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }
        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
                // A spec without setKeySize gives -1 here and the JDK generator rejects it, unlike
                // Android's keystore, which makes a 128-bit AES key by default.
                aes.init(spec.getKeySize());
                // Only the enrolment flag is read, so a key left at the spec's default is
                // invalidated by biometricsChanged even when it needs no user authentication,
                // unlike Android, where the flag applies only to keys that require it.
                DeviceKey key = new DeviceKey(new SecretKeySpec(aes.generateKey().getEncoded(), "AES"),
                    spec.isInvalidatedByBiometricEnrollment());
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    /** AES-GCM with a keystore key, done by the JDK's cipher on the key's material. */
    public static final class Gcm extends CipherSpi {
        private Cipher jdk;

        /**
         * The spec's user-authentication and randomized-encryption settings are ignored here: the
         * cipher works with no biometric prompt and accepts a caller's IV when encrypting.
         * Android, unlike this stub, lets an auth-bound key work only after authentication and
         * refuses a caller IV by default.
         */
        @Override protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            DeviceKey deviceKey = (DeviceKey) key;
            if (deviceKey.invalidated) throw new KeyPermanentlyInvalidatedException();
            try {
                jdk = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            // With no parameters, encryption takes a fresh random IV.
            if (params == null) jdk.init(mode, deviceKey.material, random);
            else jdk.init(mode, deviceKey.material, params, random);
        }
        @Override protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
            try {
                engineInit(mode, key, (AlgorithmParameterSpec) null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e);
            }
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random) { throw new UnsupportedOperationException(); }
        @Override protected void engineSetMode(String mode) {}
        @Override protected void engineSetPadding(String padding) {}
        @Override protected int engineGetBlockSize() { return 16; }
        @Override protected int engineGetOutputSize(int inputLen) { return jdk.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return jdk.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return jdk.getParameters(); }
        @Override protected void engineUpdateAAD(byte[] src, int offset, int len) { jdk.updateAAD(src, offset, len); }
        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) { return jdk.update(input, offset, len); }
        @Override protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) throws ShortBufferException {
            return jdk.update(input, offset, len, output, outputOffset);
        }
        @Override protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
            return jdk.doFinal(input, offset, len);
        }
        @Override protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return jdk.doFinal(input, offset, len, output, outputOffset);
        }
    }
}

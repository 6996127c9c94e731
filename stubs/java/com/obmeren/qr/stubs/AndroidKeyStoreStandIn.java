/*
 * Registers, first among JCA providers and under the name AndroidKeyStore, a keystore, an AES key
 * generator and an AES/CBC/PKCS7Padding cipher, all backed by static maps of alias to key and of
 * invalidated aliases. install() empties both maps. enrolNewBiometric() marks every present key,
 * so keys made with invalidation by enrolment fail at cipher init until they are generated again.
 */
package com.obmeren.qr.stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the phone's Android Keystore (not the real one), which the JVM lacks: a JCA
 * provider named AndroidKeyStore that keeps AES keys by alias (KeyStore, KeyGenerator "AES" taking
 * a KeyGenParameterSpec) and a Cipher "AES/CBC/PKCS7Padding" for them. enrolNewBiometric() makes
 * every key invalidated by biometric enrolment throw KeyPermanentlyInvalidatedException at init.
 */
public final class AndroidKeyStoreStandIn extends Provider {

    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();
    static final Set<String> INVALIDATED = ConcurrentHashMap.newKeySet();

    AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
        put("Cipher.AES/CBC/PKCS7Padding", StoreCipher.class.getName());
    }

    /** A phone whose keystore is empty. */
    public static void install() {
        KEYS.clear();
        INVALIDATED.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.insertProviderAt(new AndroidKeyStoreStandIn(), 1);
    }

    /** The user enrols a new fingerprint. */
    public static void enrolNewBiometric() {
        INVALIDATED.addAll(KEYS.keySet());
    }

    /** Like a keystore key, it shows no material, so only this provider's Cipher takes it. */
    static final class StoreKey implements SecretKey {
        final SecretKeySpec material;
        final String alias;
        final boolean invalidatedByEnrolment;

        StoreKey(byte[] key, String alias, boolean invalidatedByEnrolment) {
            this.material = new SecretKeySpec(key, "AES");
            this.alias = alias;
            this.invalidatedByEnrolment = invalidatedByEnrolment;
        }

        @Override public String getAlgorithm() { return "AES"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
        @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                byte[] bytes = KeyGenerator.getInstance("AES", "SunJCE").generateKey().getEncoded();
                // Only the alias and the enrolment flag are taken from the spec. Purposes, block
                // modes, paddings, key size and user authentication are ignored here, while the
                // Android Keystore enforces them.
                StoreKey key = new StoreKey(bytes, spec.getKeystoreAlias(), spec.isInvalidatedByBiometricEnrollment());
                KEYS.put(key.alias, key);
                INVALIDATED.remove(key.alias);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends java.security.KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Importing a key throws in this stub, whereas the Android Keystore accepts imported keys.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    /** AES/CBC/PKCS7Padding is the JVM's AES/CBC/PKCS5Padding, refused for an invalidated key. */
    public static final class StoreCipher extends CipherSpi {
        private final Cipher cipher;

        public StoreCipher() throws Exception {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        }

        private Key check(Key key) throws java.security.InvalidKeyException {
            if (!(key instanceof StoreKey)) throw new java.security.InvalidKeyException("not a keystore key");
            StoreKey storeKey = (StoreKey) key;
            if (storeKey.invalidatedByEnrolment && INVALIDATED.contains(storeKey.alias)) {
                throw new KeyPermanentlyInvalidatedException();
            }
            return storeKey.material;
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws java.security.InvalidKeyException {
            cipher.init(opmode, check(key), random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
            // This stub accepts a caller-supplied IV for encryption. The Android Keystore refuses
            // one unless randomized encryption was turned off in the key's spec.
            cipher.init(opmode, check(key), params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
            cipher.init(opmode, check(key), params, random);
        }

        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) { }
        @Override protected int engineGetBlockSize() { return cipher.getBlockSize(); }
        @Override protected int engineGetOutputSize(int inputLen) { return cipher.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return cipher.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return cipher.getParameters(); }
        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) { return cipher.update(input, offset, len); }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) throws javax.crypto.ShortBufferException {
            return cipher.update(input, offset, len, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(input, offset, len, output, outputOffset);
        }
    }
}

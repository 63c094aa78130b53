// Stand-in for the Android Keystore (the "AndroidKeyStore" JCA provider, a device part that
// Robolectric lacks): a plain in-memory key store and an AES key generator. stubs/java.security
// registers it for every run; it is loaded outside Robolectric's class loader, so it reads
// KeyGenParameterSpec by reflection.
package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.InvalidAlgorithmParameterException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps secret keys in one process-wide map by alias, shared by the KeyStore view and the AES
 * generator: generating a key stores it there, and the store reads, lists and deletes from that
 * map.
 */
public final class AndroidKeyStoreProvider extends Provider {
    /** The keys of this process, by alias: like the device's, they outlive every KeyStore object. */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Encoded keys are not imported");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("Certificates are not stored");
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int bits;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is required");
        }

        @Override protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is required");
        }

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                // Only the alias and size are read: purposes, block modes and other limits go
                // unused, though the Android Keystore enforces them; a spec with no key size (-1)
                // is refused here, whereas Android then makes a 128-bit key; and these keys are
                // raw and extractable, unlike Android's, whose getEncoded gives null.
                bits = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
            } catch (ReflectiveOperationException notSpec) {
                throw new InvalidAlgorithmParameterException("Not a KeyGenParameterSpec", notSpec);
            }
            if (bits != 128 && bits != 192 && bits != 256)
                throw new InvalidAlgorithmParameterException("Unsupported AES key size " + bits);
            if (random != null) this.random = random;
        }

        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("Not initialized");
            byte[] material = new byte[bits / 8];
            random.nextBytes(material);
            SecretKey key = new SecretKeySpec(material, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }
}

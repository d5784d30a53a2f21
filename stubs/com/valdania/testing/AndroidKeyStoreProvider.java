// Stand-in for Android's device keystore, the "AndroidKeyStore" JCA provider, which Robolectric does
// not have: a KeyStore of secret keys held in memory and an AES KeyGenerator that takes a
// KeyGenParameterSpec and stores the new key under its alias. Installed by the host side (the start
// and the tests), never by the app.
package com.valdania.testing;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStoreException;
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
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
  public static final String NAME = "AndroidKeyStore";

  /** The device's keys: they outlive KeyStore instances, as on a device. */
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super(NAME, "1.0", "Stand-in for the Android device keystore");
    putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null));
    putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null));
  }

  /** Installs the provider unless this one is already there (a provider of another sandbox is replaced). */
  public static void install() {
    Provider current = Security.getProvider(NAME);
    if (current != null && current.getClass() == AndroidKeyStoreProvider.class) {
      return;
    }
    Security.removeProvider(NAME);
    Security.addProvider(new AndroidKeyStoreProvider());
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    /**
     * Always null here, whereas Android's keystore reports when each entry was created.
     */
    @Override public Date engineGetCreationDate(String alias) { return null; }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException {
      // Private keys, which Android's keystore also holds, are refused here.
      if (!(key instanceof SecretKey)) {
        throw new KeyStoreException("Only secret keys are kept here.");
      }
      KEYS.put(alias, (SecretKey) key);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
      throw new KeyStoreException("Encoded key entries are not supported.");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
      throw new KeyStoreException("Certificate entries are not supported.");
    }

    @Override
    public void engineDeleteEntry(String alias) {
      KEYS.remove(alias);
    }

    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      // The device keystore persists by itself; there is nothing to write.
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
      // Keys are already in memory.
    }
  }

  public static final class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom random;

    @Override
    protected void engineInit(SecureRandom random) {
      throw new InvalidParameterException("A KeyGenParameterSpec is required.");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      throw new InvalidParameterException("A KeyGenParameterSpec is required.");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required.");
      }
      // Only the alias and key size are used later, and the spec's purposes, block modes, padding
      // and authentication rules are not enforced, unlike on a device.
      spec = (KeyGenParameterSpec) params;
      this.random = random != null ? random : new SecureRandom();
    }

    @Override
    protected SecretKey engineGenerateKey() {
      if (spec == null) {
        throw new IllegalStateException("The key generator is not initialized.");
      }
      // Android's default AES key size is 128 bits.
      int bits = spec.getKeySize() > 0 ? spec.getKeySize() : 128;
      // Any positive size is accepted, so 100 bits gives 12 bytes, while Android's generator
      // allows only 128, 192 or 256 bits.
      byte[] material = new byte[bits / 8];
      random.nextBytes(material);
      // The raw bytes stay readable through getEncoded, whereas a device keystore key gives null
      // there.
      SecretKey key = new SecretKeySpec(material, "AES");
      KEYS.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }
}

/*
 * Backs three promise-based React methods that read, write and remove one encrypted registration
 * string. Each value is stored as a Base64 IV and Base64 ciphertext joined by a colon; encrypt
 * builds this form and decrypt splits it again. Both use a single Keystore key that getOrCreateKey
 * generates on first use and finds by alias afterwards. Every method settles its promise exactly
 * once and maps any failure to its own error code.
 */
package com.valdania

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Stores the registration payload in SharedPreferences, encrypted with an AES-GCM key held in the
 * Android Keystore.
 */
class RegistrationStorageModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = MODULE_NAME

  @ReactMethod
  fun getRegistration(promise: Promise) {
    try {
      // An absent entry resolves null without touching the key; a malformed value, a wrong IV
      // length or a failed tag check throws and is reported as a read failure.
      promise.resolve(preferences().getString(REGISTRATION_KEY, null)?.let(::decrypt))
    } catch (exception: Exception) {
      promise.reject("REGISTRATION_STORAGE_READ_FAILED", "Unable to read registration data.", exception)
    }
  }

  @ReactMethod
  fun saveRegistration(registration: String, promise: Promise) {
    // Whitespace-only input is rejected before encryption, so an empty payload is never stored.
    if (registration.isBlank()) {
      promise.reject("REGISTRATION_STORAGE_WRITE_FAILED", "Registration data must not be empty.")
      return
    }

    try {
      // commit writes synchronously and returns whether it persisted, so the promise resolves only
      // after the write has succeeded.
      val didSave =
        preferences()
          .edit()
          .putString(REGISTRATION_KEY, encrypt(registration))
          .commit()

      if (!didSave) {
        throw IllegalStateException("SharedPreferences failed to persist registration data.")
      }

      promise.resolve(null)
    } catch (exception: Exception) {
      promise.reject("REGISTRATION_STORAGE_WRITE_FAILED", "Unable to save registration data.", exception)
    }
  }

  @ReactMethod
  fun clearRegistration(promise: Promise) {
    try {
      val didClear = preferences().edit().remove(REGISTRATION_KEY).commit()
      if (!didClear) {
        throw IllegalStateException("SharedPreferences failed to clear registration data.")
      }

      promise.resolve(null)
    } catch (exception: Exception) {
      promise.reject("REGISTRATION_STORAGE_CLEAR_FAILED", "Unable to clear registration data.", exception)
    }
  }

  /**
   * MODE_PRIVATE restricts the preferences file to this app.
   */
  private fun preferences(): SharedPreferences =
    reactContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

  private fun encrypt(registration: String): String {
    val cipher = Cipher.getInstance(TRANSFORMATION)
    // No IV is passed, so the cipher picks a fresh one on init and exposes it through cipher.iv;
    // every save therefore uses a new IV, which must be stored with the ciphertext.
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())

    val encrypted = cipher.doFinal(registration.toByteArray(Charsets.UTF_8))
    val initializationVector = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
    val ciphertext = Base64.encodeToString(encrypted, Base64.NO_WRAP)

    // The colon is outside the Base64 alphabet, so decrypt can split on the first one without
    // ambiguity.
    return "$initializationVector:$ciphertext"
  }

  private fun decrypt(storedValue: String): String {
    val parts = storedValue.split(":", limit = 2)
    // A value without a colon fails here with IllegalStateException, which getRegistration turns
    // into a read rejection.
    check(parts.size == 2) { "Registration data has an invalid encrypted format." }

    val initializationVector = Base64.decode(parts[0], Base64.NO_WRAP)
    // GCM here expects a 12-byte IV, so other lengths are refused before any decryption is
    // attempted.
    check(initializationVector.size == IV_LENGTH_BYTES) {
      "Registration data has an invalid initialization vector."
    }

    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(
      Cipher.DECRYPT_MODE,
      getOrCreateKey(),
      GCMParameterSpec(TAG_LENGTH_BITS, initializationVector),
    )

    val ciphertext = Base64.decode(parts[1], Base64.NO_WRAP)
    // doFinal verifies the 128-bit tag, so altered ciphertext, or a value encrypted under a
    // different key, throws instead of returning garbage.
    return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
  }

  private fun getOrCreateKey(): SecretKey {
    val keyStore =
      KeyStore.getInstance(ANDROID_KEY_STORE).apply {
        // The AndroidKeyStore must be loaded, with no input stream, before its entries can be
        // read.
        load(null)
      }
    // A missing alias, or an entry that is not a SecretKey, yields null and leads to generating a
    // key.
    val existingKey = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
    if (existingKey != null) {
      return existingKey
    }

    val keyGenerator =
      KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES,
        ANDROID_KEY_STORE,
      )
    val parameters =
      KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(KEY_SIZE_BITS)
        .build()

    keyGenerator.init(parameters)
    // Generating through the AndroidKeyStore provider stores the key under KEY_ALIAS, so later
    // calls find it above.
    return keyGenerator.generateKey()
  }

  companion object {
    const val MODULE_NAME = "RegistrationStorage"

    private const val PREFERENCES_NAME = "registration-storage"
    private const val REGISTRATION_KEY = "registration"
    private const val KEY_ALIAS = "android-location-changer.registration"
    private const val ANDROID_KEY_STORE = "AndroidKeyStore"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_LENGTH_BYTES = 12
    private const val KEY_SIZE_BITS = 256
    private const val TAG_LENGTH_BITS = 128
  }
}

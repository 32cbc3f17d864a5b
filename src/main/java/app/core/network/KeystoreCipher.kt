/*
 * Encrypts strings with AES-GCM under a key held in the Android keystore, creating that key on
 * first use. encrypt puts the IV the cipher generates in front of the ciphertext and its tag, then
 * Base64-encodes the whole. decrypt splits the same layout apart again and yields null on any
 * failure rather than throwing.
 */
package app.core.network

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES/GCM with an AndroidKeyStore key under keyAlias, shared by the stores that keep secrets on
 * disk.
 */
internal class KeystoreCipher(private val keyAlias: String) {
    // The stored value is Base64(IV || ciphertext).
    fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed here: because randomized encryption is required, the keystore cipher
        // generates a fresh IV, which the next line reads back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val ciphertext = cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(ciphertext, Base64.NO_WRAP)
    }

    fun decrypt(value: String): String? = runCatching {
        val payload = Base64.decode(value, Base64.NO_WRAP)
        // A payload no longer than the IV alone is rejected; require throws, and runCatching turns
        // that into null.
        require(payload.size > IV_SIZE_BYTES)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val spec = GCMParameterSpec(GCM_TAG_BITS, payload.copyOfRange(0, IV_SIZE_BYTES))
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), spec)
        // GCM checks the 128-bit tag in doFinal, so a tampered or wrongly keyed payload throws and
        // decrypt returns null.
        cipher.doFinal(payload.copyOfRange(IV_SIZE_BYTES, payload.size)).toString(Charsets.UTF_8)
    }.getOrNull()

    private fun secretKey(): SecretKey {
        // The key is created on first use. If the key is lost, stored ciphertext no longer
        // decrypts and decrypt() returns null.
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        val existing = keyStore.getKey(keyAlias, null) as? SecretKey
        if (existing != null) return existing
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        generator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE_BYTES = 12
        const val GCM_TAG_BITS = 128
    }
}

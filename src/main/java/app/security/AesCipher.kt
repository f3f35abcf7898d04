/*
 * Encrypts text with AES in CBC mode with PKCS5 padding, using a key derived by PBKDF2 with
 * HMAC-SHA1 from a passphrase and a hex salt. encrypt derives the key, and runCipher sets up the
 * one shared Cipher with the hex IV and runs it, giving Base64 text. encryptWithRandomSalt draws a
 * fresh salt and IV and puts both hex strings in front of that text. Any failure is logged and
 * gives null.
 */
package app.security

import android.util.Base64
import android.util.Log
import app.checkout.ViewUtils
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import okio.ByteString.Companion.decodeHex

class AesCipher {

    /**
     * This stays null if the provider lacks the transformation, and every later cipher?. call then
     * yields null. A Cipher keeps state between init and doFinal, so concurrent calls on one
     * instance would clash.
     */
    private var cipher: Cipher? = null

    init {
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        } catch (e: NoSuchAlgorithmException) {
            Log.e("ERROR", e.toString())
        } catch (e: NoSuchPaddingException) {
            Log.e("ERROR", e.toString())
        }
    }

    private fun runCipher(mode: Int, key: SecretKey?, iv: String, data: ByteArray): ByteArray? {
        try {
            // Each call runs init again with the given mode and IV. The IV must decode to 16
            // bytes, or InvalidAlgorithmParameterException is logged and the result is null.
            cipher?.init(mode, key, IvParameterSpec(iv.decodeHex().toByteArray()))
            return cipher?.doFinal(data)
        } catch (e: InvalidKeyException) {
            Log.e("ERROR", e.toString())
        } catch (e: InvalidAlgorithmParameterException) {
            Log.e("ERROR", e.toString())
        } catch (e: IllegalBlockSizeException) {
            Log.e("ERROR", e.toString())
        } catch (e: BadPaddingException) {
            Log.e("ERROR", e.toString())
        }

        return null
    }

    private fun deriveKey(salt: String, passPhrase: String): SecretKey? {
        try {
            val factory: SecretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            // Derives a 256-bit key using the fixed iteration count. Its raw bytes are wrapped
            // again as an AES key for use with the cipher.
            val keySpec = PBEKeySpec(passPhrase.toCharArray(), salt.decodeHex().toByteArray(), 1989, 256)
            val key = factory.generateSecret(keySpec)
            return SecretKeySpec(key.encoded, "AES")
        } catch (e: Exception) {
            Log.e("ERROR", e.toString())
            return null
        }
    }

    fun encrypt(salt: String, iv: String, passPhrase: String, plainText: String): String? {
        try {
            val key = deriveKey(salt, passPhrase)
            val cipherText = runCipher(Cipher.ENCRYPT_MODE, key, iv, plainText.toByteArray(charset("UTF-8")))
            // If runCipher returns null, !! throws, and the catch below turns that into a null
            // result.
            return Base64.encodeToString(cipherText!!, Base64.DEFAULT)
        } catch (e: Exception) {
            Log.e("ERROR", e.toString())
            return null
        }
    }

    fun encryptWithRandomSalt(passphrase: String, plainText: String): String? {
        try {
            // Generate a random salt
            val saltBytes = ByteArray(32)
            SecureRandom().nextBytes(saltBytes)
            val salt: String = ViewUtils.toHex(saltBytes)

            // Generate a random keyIv
            val ivBytes = ByteArray(16)
            SecureRandom().nextBytes(ivBytes)
            val keyIv: String = ViewUtils.toHex(ivBytes)

            val cipherText: String? = encrypt(salt, keyIv, passphrase, plainText)

            // The result has no separators, so a reader splits it by the hex lengths of the
            // 32-byte salt and the 16-byte IV.
            return salt + keyIv + cipherText
        } catch (e: Exception) {
            Log.e("ERROR", e.toString())
            return null
        }
    }
}

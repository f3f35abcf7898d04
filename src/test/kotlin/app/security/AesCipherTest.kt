/*
 * Checks AesCipher against decryption done here with plain JCE calls. The test passes only if the
 * cipher derives its key with PBKDF2-HMAC-SHA1, 1989 iterations and 256 bits, and emits Base64
 * AES/CBC/PKCS5 ciphertext. Robolectric supplies a working android.util.Base64.
 */
package app.security

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class AesCipherTest {

    /**
     * Two hex characters make one byte, so "0f0e" gives bytes 15 and 14.
     */
    private fun String.hex() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private fun decrypt(salt: String, iv: String, passPhrase: String, cipherText: String): String {
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(PBEKeySpec(passPhrase.toCharArray(), salt.hex(), 1989, 256)).encoded
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv.hex()))
        return String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)))
    }

    @Test
    fun encryptsWithTheDerivedKeyAndGivenIv() {
        val salt = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff"
        val iv = "0f0e0d0c0b0a09080706050403020100"
        // The !! fails the test outright if encrypt returns null.
        val cipherText = AesCipher().encrypt(salt, iv, "secret", "4111 1111 1111 1111")!!
        assertEquals("4111 1111 1111 1111", decrypt(salt, iv, "secret", cipherText))
    }

    @Test
    fun randomSaltLeadsWithSaltAndIvInHex() {
        val output = AesCipher().encryptWithRandomSalt("secret", "hello")!!
        assertTrue(output.take(96).matches(Regex("[0-9a-f]{96}")))
        // A 32-byte salt is 64 hex characters and the 16-byte IV is 32 more, so the Base64
        // ciphertext begins at 96.
        assertEquals("hello", decrypt(output.take(64), output.substring(64, 96), "secret", output.substring(96)))
    }
}

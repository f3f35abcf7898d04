/*
 * Encrypts text with the RSA public key the checkout API serves and returns the result as
 * unwrapped Base64.
 */
package app.checkout.util

import android.util.Base64
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * Encrypts card fields for the checkout API with the RSA public key it serves; the key is set by
 * CheckoutViewModel.loadCertificate before any card can be entered.
 */
object RsaSigner {

    /** Base64 of the X.509-encoded public key. */
    lateinit var publicKey: String

    fun encrypt(text: String): String {
        // The key is decoded from publicKey on every call. Since publicKey is lateinit, calling
        // this before loadCertificate has set it throws.
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)))
        // PKCS#1 v1.5 padding limits one call's text to the key's byte length minus 11 bytes.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return Base64.encodeToString(cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }
}

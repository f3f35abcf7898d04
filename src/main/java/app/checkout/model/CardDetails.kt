/*
 * Holds card checkout fields, and building an instance encrypts the number and security code
 * through RsaSigner.
 */
package app.checkout.model

import app.checkout.util.RsaSigner

data class CardDetails(
    val number: String,
    val security: String,
    val expiryYear: String,
    val expiryMonth: String,
    val maskedNumber: String,
    val holderName: String
) {
    /**
     * Body properties are left out of equals, hashCode and toString, but copy encrypts again.
     */
    val encryptedNumber = RsaSigner.encrypt(number)
    val encryptedSecurity = RsaSigner.encrypt(security)
}

package io.prirelin.models

/**
 * What the host's CheckoutResultListener receives when checkout ends.
 */
data class CheckoutResult(
    val success: Boolean,
    val orderReference: String?,
    val transactionReference: String?,
    val transactionDate: String?,
    val amount: String?,
    val currency: String?,
    val serviceCode: String?,
    val message: String
)

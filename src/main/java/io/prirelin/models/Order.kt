/*
 * Holds one order's merchant, amount, product, currency and customer details as an immutable
 * value, with amount kept as text and nullable fields marking optional data.
 */
package io.prirelin.models

import java.io.Serializable

/**
 * As a data class, equality, hashing and copy cover all fifteen properties; Serializable allows
 * standard Java serialization, which requires any added property type to be serializable too.
 */
data class Order(
    val merchantCode: String,
    val amount: String,
    val orderReference: String,
    val productType: String,
    val productDescription: String,
    val extraInformation: String,
    val paymentTimeLimitSecs: Int?,
    val currency: String,
    val callbackUrl: String?,
    val signature: String?,
    val countryCode: String?,
    val customerFirstName: String?,
    val customerLastName: String?,
    val customerZipCode: String?,
    val customerAddress: String?
) : Serializable

/*
 * Callback through which the host receives the CheckoutResult when checkout ends.
 */
package io.prirelin

import io.prirelin.models.CheckoutResult

/**
 * Implemented by the host activity: CheckoutFragment hands it the one result of a checkout.
 */
interface CheckoutResultListener {
    fun onResult(result: CheckoutResult)
}

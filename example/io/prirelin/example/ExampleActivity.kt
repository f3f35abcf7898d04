/*
 * Starts checkout from a host activity and shows its outcome in one TextView. onCreate passes a
 * freshly signed sample order to CheckoutFragment.showCheckout. A RuntimeException thrown there,
 * such as the rooted-device refusal, puts its message on screen instead. onResult later stores the
 * CheckoutResult and shows its text. Tests read status and result directly, so both stay public.
 */
package io.prirelin.example

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.checkout.CheckoutFragment
import io.prirelin.CheckoutResultListener
import io.prirelin.models.CheckoutResult
import io.prirelin.models.Order
import io.prirelin.stub.CheckoutApiStandIn

/**
 * The host app's part: starts checkout for one sample order and shows the refusal or the result.
 */
class ExampleActivity : AppCompatActivity(), CheckoutResultListener {

    lateinit var status: TextView
    var result: CheckoutResult? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this)
        setContentView(status)
        try {
            CheckoutFragment().showCheckout(this, order("500.00"), supportFragmentManager)
        } catch (e: RuntimeException) {
            status.text = e.message
        }
    }

    override fun onResult(result: CheckoutResult) {
        this.result = result
        status.text = result.toString()
    }

    companion object {
        const val API_KEY = "example-api-key"
        const val CONSUMER_SECRET = "example-consumer-secret"

        /** A sample order in KES, signed as the merchant's back end would sign it. */
        fun order(amount: String): Order {
            // The reference comes from the clock, so two orders built in the same millisecond
            // share it.
            val reference = "ORD" + System.currentTimeMillis()
            // The signature covers the merchant code, reference, amount and currency, so changing
            // any of them after this line makes verification fail.
            val signature = CheckoutApiStandIn.signature(CONSUMER_SECRET, CheckoutApiStandIn.MERCHANT_CODE, reference, amount, "KES")
            return Order(CheckoutApiStandIn.MERCHANT_CODE, amount, reference, "Goods", "Sample order", "",
                null, "KES", null, signature, "KE", "Jane", "Doe", "00100", "Nairobi")
        }
    }
}

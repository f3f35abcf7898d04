/*
 * Watches WebView navigation for the callback URL built from the current order's reference. When
 * that URL appears, it starts payment-status polling in the fragment.
 */
package app.checkout

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class CallbackWebViewClient(private val fragment: CheckoutFragment) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val requestUrl = request?.url
        // The match is an exact string comparison, so an extra query string or a trailing slash
        // would not count.
        if (requestUrl != null && requestUrl.toString().equals(
                "https://api-dev.payments.example/checkout/api/v2/callback/details/${fragment.viewModel.order.orderReference}"
            )
        ) {
            fragment.pollPaymentStatus()
            // Returning true stops the WebView from loading the callback page itself.
            return true
        }
        return super.shouldOverrideUrlLoading(view, request)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // shouldOverrideUrlLoading is not called for loads started with loadUrl, so the same check
        // runs here as well.
        if (url != null && url.equals(
                "https://api-dev.payments.example/checkout/api/v2/callback/details/${fragment.viewModel.order.orderReference}"
            )
        ) {
            fragment.pollPaymentStatus()
        }
    }
}

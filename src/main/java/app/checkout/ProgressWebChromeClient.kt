/*
 * Shows the fragment's progress overlay while a WebView page loads and hides it once the reported
 * progress reaches 100.
 */
package app.checkout

import android.webkit.WebChromeClient
import android.webkit.WebView

class ProgressWebChromeClient(private val fragment: CheckoutFragment) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // Progress runs from 0 to 100.
        if (newProgress < 100) {
            ViewUtils.show(fragment.progressLayout)
        }

        if (newProgress == 100) {
            ViewUtils.hide(fragment.progressLayout)
        }
    }
}

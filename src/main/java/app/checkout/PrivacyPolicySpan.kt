/*
 * Turns a span of text into an underlined link. A click opens the privacy policy page in
 * WebViewActivity, with the page title and URL passed as intent extras.
 */
package app.checkout

import android.content.Intent
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import io.prirelin.R
import io.prirelin.WebViewActivity

class PrivacyPolicySpan(private val fragment: CheckoutFragment) : ClickableSpan() {

    override fun onClick(textView: View) {
        // requireContext throws if the fragment is detached when the link is clicked.
        val context = fragment.requireContext()
        val title = fragment.getString(R.string.privacy_policy)
        val link = "https://group.example/privacy-policy/"
        val intent = Intent(context, WebViewActivity::class.java)
        intent.putExtra("title", title)
        intent.putExtra("url", link)
        context.startActivity(intent)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // The underline is set after the base ClickableSpan styling has been applied.
        ds.isUnderlineText = true
        ds.linkColor = fragment.resources.getColor(R.color.checkout_blue)
    }
}

/*
 * Moves focus between OTP digit boxes as each one is filled or cleared. Once every box holds a
 * non-blank character, it hides the keyboard and reveals the pay button. Clearing a box sends
 * focus back to the previous box and hides the button again.
 */
package app.checkout

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

class OtpTextWatcher(
    private val fragment: CheckoutFragment,
    private val etNext: EditText,
    private val etPrev: EditText,
    private val editTexts: Array<EditText>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable) {
        val text = editable.toString()
        if (text.isNotEmpty()) {
            // Focus moves forward before the fill check, so typing the last digit still moves to
            // etNext.
            etNext.requestFocus()

            var allFilled = true
            for (editText in editTexts) {
                if (editText.text.isBlank()) {
                    allFilled = false
                    break
                }
            }
            if (allFilled) {
                // The view check guards requireView, which throws once the fragment's view has
                // been destroyed.
                if (fragment.view != null) {
                    val inputMethodManager = fragment.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(fragment.requireView().windowToken, 0)
                }
                ViewUtils.show(fragment.btnPayWithEquity)
            }

        } else {
            etPrev.requestFocus()
            ViewUtils.hide(fragment.btnPayWithEquity)
        }
    }
}

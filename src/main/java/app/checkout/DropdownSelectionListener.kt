/*
 * Restarts payment with the channel country the user picks in a dropdown.
 */
package app.checkout

import android.view.View
import android.widget.AdapterView

class DropdownSelectionListener(private val fragment: CheckoutFragment) : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) {
        // NOOP
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position 0 is skipped, so selecting the first entry, including the spinner's initial
        // selection, does nothing.
        if (position > 0) {
            val channelCountry = fragment.viewModel.channelCountries[position]
            fragment.retryPayment(channelCountry.code, null)
        }
    }
}

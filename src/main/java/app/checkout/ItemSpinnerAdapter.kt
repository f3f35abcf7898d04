package app.checkout

import android.content.Context
import android.widget.ArrayAdapter

/**
 * Shows each item's toString in the given TextView layout, so countries, telcos and ID types
 * appear by name.
 */
class ItemSpinnerAdapter<T>(context: Context, resource: Int, items: List<T>) :
    ArrayAdapter<T>(context, resource, items)

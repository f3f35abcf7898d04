/*
 * Card expiry field that works out month and year from its current text on every read.
 */
package io.prirelin.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * Expiry field of the card form; month and year stay empty strings until the text is a valid
 * MM/YY (or MMYY).
 */
class ExpirationDateEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    /**
     * 12/30 and 1230 both give month 12 and year 30. 13/30 and 1/30 match nothing, so both parts
     * are empty.
     */
    private val expiry
        get() = Regex("(0[1-9]|1[0-2])/?([0-9]{2})").matchEntire(text.toString().trim())

    val month: String
        get() = expiry?.groupValues?.get(1) ?: ""

    val year: String
        get() = expiry?.groupValues?.get(2) ?: ""
}

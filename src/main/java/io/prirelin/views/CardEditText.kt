/*
 * An EditText for card numbers that re-detects the card type after every edit, limits input length
 * to that type's maxLength, attaches SpacingSpan marks at the type's space positions and sets an
 * error once the number is full length. Each edit reaches afterTextChanged, which calls
 * updateCardType; the type it stores in cardType is then read back for spans and validation. Each
 * constructor runs setup, which registers the view as its own watcher and sets the first type.
 */
package io.prirelin.views

import android.content.Context
import android.graphics.Rect
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import app.checkout.util.CardType
import app.checkout.util.SpacingSpan
import io.prirelin.R

class CardEditText : AppCompatEditText, TextWatcher {

    /**
     * After setup this always holds a type, because the first updateCardType call compares against
     * null and assigns.
     */
    private var cardType: CardType? = null

    constructor(context: Context) : super(context) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        setup()
    }

    private fun setup() {
        setInputType(InputType.TYPE_CLASS_NUMBER)
        addTextChangedListener(this)
        updateCardType()
    }

    override fun beforeTextChanged(sequence: CharSequence,
                                   start: Int,
                                   count: Int,
                                   after: Int) {
    }

    override fun onTextChanged(sequence: CharSequence,
                               start: Int,
                               before: Int,
                               count: Int) {
    }

    private fun updateCardType() {
        val cardNumber = text.toString()
        // First card type whose pattern matches the entered number
        var newCardType = CardType.values().firstOrNull {
            CardType.getPattern(it)?.matcher(cardNumber)?.matches() == true
        } ?: CardType.EMPTY
        // A matched EMPTY or UNKNOWN is replaced based on the text: any text gives UNKNOWN and no
        // text gives EMPTY.
        if (newCardType == CardType.EMPTY || newCardType == CardType.UNKNOWN) {
            newCardType = if (cardNumber.isNotEmpty()) CardType.UNKNOWN else CardType.EMPTY
        }
        // The filters are replaced and the view redrawn only when the type changes, so typing
        // within one type leaves the length limit as it is.
        if (cardType != newCardType) {
            cardType = newCardType
            filters = arrayOf(InputFilter.LengthFilter(newCardType.maxLength()))
            invalidate()
        }
    }

    override fun onFocusChanged(focused: Boolean,
                                direction: Int,
                                previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        if (focused && text.toString().isNotEmpty()) {
            // Move cursor to end of card number if the card number is already entered when re-focused
            setSelection(text.toString().length)
        }
    }

    override fun afterTextChanged(editable: Editable) {
        // Clear out old spans
        val spans = editable.getSpans(0, editable.length, SpacingSpan::class.java)
        for (span in spans) {
            editable.removeSpan(span)
        }
        // Refresh card type
        updateCardType()
        val newCardType = cardType ?: return
        // Add spacing to card number
        val spacePositions = newCardType.spacePositions()
        val length = editable.length
        for (position in spacePositions) {
            // Positions are 1-based ends, so position 4 on four digits marks index 3 to 4.
            // Positions past the text are skipped.
            if (position <= length) {
                editable.setSpan(SpacingSpan(), position - 1, position, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        // Set error if full card number entered
        if (newCardType.maxLength() == length) {
            if (newCardType.isValid(text.toString())) {
                error = null
            } else {
                error = if (TextUtils.isEmpty(text)) {
                    context.getString(R.string.card_number_required)
                } else {
                    context.getString(R.string.card_number_invalid)
                }
            }
        }
    }

    fun getCardType(): CardType? {
        return cardType
    }
}

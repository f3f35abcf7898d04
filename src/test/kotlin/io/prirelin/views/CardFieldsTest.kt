/*
 * Drives the card views under Robolectric by inserting characters at the cursor, then checks the
 * detected CardType, the SpacingSpan offsets, the length filter and the error text. It also checks
 * CardType.isValid directly and which expiry inputs yield a month and year.
 */
package io.prirelin.views

import android.text.InputFilter
import app.checkout.util.CardType
import app.checkout.util.SpacingSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CardFieldsTest {

    private val context = RuntimeEnvironment.getApplication()

    /** Types at the cursor, as a keyboard does. */
    private fun CardEditText.type(digits: String) = digits.forEach { text!!.insert(selectionStart, it.toString()) }

    @Test
    fun cardNumberFieldDetectsTypeSpacesGroupsAndFlagsInvalidNumbers() {
        val field = CardEditText(context, null)
        assertEquals(CardType.EMPTY, field.getCardType())
        field.type("9")
        assertEquals(CardType.UNKNOWN, field.getCardType())
        field.setText("")
        field.type("55001")
        assertEquals(CardType.MASTERCARD, field.getCardType())
        val span = field.text!!.getSpans(0, 5, SpacingSpan::class.java).single()
        assertEquals(3, field.text!!.getSpanStart(span))

        field.setText("")
        // Seventeen digits go in but the length filter of 16 drops the last, leaving
        // 4111111111111112, which fails the Luhn check and so sets the error.
        field.type("41111111111111129")
        assertEquals(CardType.VISA, field.getCardType())
        assertEquals("4111111111111112", field.text.toString())
        assertEquals(16, (field.filters.single() as InputFilter.LengthFilter).max)
        // The spans start at 3, 7 and 11, the last index of each of the first three groups of
        // four.
        assertEquals(listOf(3, 7, 11), field.text!!.getSpans(0, 16, SpacingSpan::class.java).map { field.text!!.getSpanStart(it) }.sorted())
        assertEquals("Invalid card number", field.error)
        field.setText("")
        field.type("4111111111111111")
        assertNull(field.error)
    }

    @Test
    fun cardTypeAcceptsOnlyFullLuhnValidNumbersOfItsKind() {
        assertTrue(CardType.VISA.isValid("4111111111111111"))
        assertTrue(CardType.MASTERCARD.isValid("5500000000000004"))
        assertFalse(CardType.VISA.isValid("4111111111111121"))
        // This 15-digit number passes the Luhn sum (30), so the rejection comes from its length,
        // not the checksum.
        assertFalse(CardType.VISA.isValid("411111111111116"))
        // A Luhn-valid Visa number still fails as Mastercard, so the kind is checked as well as
        // the sum.
        assertFalse(CardType.MASTERCARD.isValid("4111111111111111"))
        assertFalse(CardType.UNKNOWN.isValid("9111111111111111"))
    }

    @Test
    fun expiryGivesMonthAndYearOnlyForValidDates() {
        val field = ExpirationDateEditText(context, null)
        // Each pair is input and expected month, space, year; a lone space means both came out
        // empty, as for month 13, a one-digit month or no text.
        for ((text, expected) in listOf("12/30" to "12 30", "0731" to "07 31", "13/30" to " ", "1/30" to " ", "" to " ")) {
            field.setText(text)
            assertEquals(text, expected, field.month + " " + field.year)
        }
    }
}

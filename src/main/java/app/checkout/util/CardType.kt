/*
 * Holds card brands with their number patterns and lengths, for recognising, spacing and
 * validating card numbers. isValid needs the pattern, the exact length and a Luhn check to all
 * pass.
 */
package app.checkout.util

import java.util.regex.Pattern

/**
 * EMPTY and UNKNOWN have no pattern, so CardEditText's scan never picks them and no number is
 * valid for them.
 */
enum class CardType(private val regex: String?, private val length: Int) {
    VISA("^4[0-9]*", 16),
    MASTERCARD("^(5[1-5]|2[2-7])[0-9]*", 16),
    EMPTY(null, 16),
    UNKNOWN(null, 16);

    fun maxLength(): Int = length

    fun spacePositions(): IntArray = intArrayOf(4, 8, 12)

    /**
     * A full-length number of this type that passes the Luhn check.
     */
    fun isValid(number: String): Boolean {
        // Pattern.matches must match the whole number, so any non-digit fails here before the
        // digit arithmetic.
        if (regex == null || number.length != length || !Pattern.matches(regex, number)) return false
        // Luhn check: counting from the right, every second digit is doubled, and 9 is taken off
        // any result over 9. For 4111111111111111 this gives 8 + 14 + 8 = 30, which passes.
        val sum = number.reversed().mapIndexed { index, digit ->
            val value = (digit - '0') * (if (index % 2 == 1) 2 else 1)
            if (value > 9) value - 9 else value
        }.sum()
        return sum % 10 == 0
    }

    companion object {
        fun getPattern(type: CardType): Pattern? = type.regex?.let { Pattern.compile(it) }
    }
}

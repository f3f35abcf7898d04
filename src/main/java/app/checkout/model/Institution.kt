/*
 * Pairs an institution code with its name, and toString returns only the name.
 */
package app.checkout.model

data class Institution(val code: String, val name: String) {
    override fun toString(): String {
        return name
    }
}

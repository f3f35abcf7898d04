/*
 * Describes a country by its codes and name, and toString returns only the name.
 */
package app.checkout.model

data class Country(val code: String, val alpha2Code: String, val name: String, val areaCode: String) {
    override fun toString(): String {
        return name
    }
}

/*
 * Holds a person's name, contact, address and country fields, where only idPassportNo may be null.
 */
package app.checkout.model

data class PersonalDetails(
    val firstName: String,
    val lastName: String,
    val email: String,
    val phoneNo: String,
    val addressLine1: String,
    val addressLine2: String,
    val zipCode: String,
    val countryCode: String,
    val countryAlpha2Code: String,
    val country: String,
    val idPassportNo: String?
)

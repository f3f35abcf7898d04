/*
 * Groups an account number with an ID type, ID number and birth year, all as strings.
 */
package app.checkout.model

data class PweDetails(val accountNo: String, val idType: String, val idNo: String, val yearOfBirth: String)

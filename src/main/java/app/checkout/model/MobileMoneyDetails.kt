/*
 * Groups the country code, telco and phone number as three non-null strings.
 */
package app.checkout.model

data class MobileMoneyDetails(val countryCode: String, val telco: String, val phoneNo: String)

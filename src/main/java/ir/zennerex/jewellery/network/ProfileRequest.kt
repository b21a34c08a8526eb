/*
 * Holds a full name and an optional phone, which defaults to null when omitted.
 */
package ir.zennerex.jewellery.network

data class ProfileRequest(
    val fullName: String,
    val phone: String? = null
)

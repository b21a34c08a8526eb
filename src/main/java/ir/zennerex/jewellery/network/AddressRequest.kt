/*
 * Address fields to send, lacking the id and alternate phone that a stored Address carries.
 */
package ir.zennerex.jewellery.network

data class AddressRequest(
    val recipientName: String,
    val phoneNumber: String,
    val city: String,
    val district: String,
    val street: String,
    val postalCode: String? = null,
    val addressDetails: String,
    val isDefault: Boolean = false
)

/*
 * One delivery address with recipient, phones, location parts and a default flag; every field has
 * a fallback value.
 */
package ir.zennerex.jewellery.network

data class Address(
    val id: Int = 0,
    val recipientName: String = "",
    val phoneNumber: String = "",
    val alternatePhoneNumber: String? = null,
    val city: String = "",
    val district: String = "",
    val street: String = "",
    val postalCode: String? = null,
    val addressDetails: String? = null,
    val isDefault: Boolean = false
)

/*
 * Bundles full name, email and password with a phone that defaults to null.
 */
package ir.zennerex.jewellery.network

data class RegisterRequest(
    val fullName: String,
    val email: String,
    val password: String,
    val phone: String? = null
)

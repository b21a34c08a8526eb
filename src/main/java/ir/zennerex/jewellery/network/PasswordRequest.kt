package ir.zennerex.jewellery.network

/**
 * Carries the current and new password strings, both required and non-null.
 */
data class PasswordRequest(
    val currentPassword: String,
    val newPassword: String,
)

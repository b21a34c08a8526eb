package ir.zennerex.jewellery.network

data class LoginRequest(
    val email: String,
    val password: String
)

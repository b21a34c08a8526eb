package ir.zennerex.jewellery.network

// ---------- DTO models ----------

data class ApiUser(
    val id: String = "",
    val fullName: String = "",
    val email: String = "",
    val phone: String? = null,
    val token: String = "",
)

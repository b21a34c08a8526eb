package ir.zennerex.jewellery.network

// --- Tickets ---

data class TicketDetail(
    val id: Int,
    val title: String,
    val description: String,
    val status: String,
    val statusTitle: String,
    val datePersian: String,
    val replies: List<TicketReply> = emptyList()
)

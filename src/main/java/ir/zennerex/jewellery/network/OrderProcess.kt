/*
 * Holds a Persian-dated description entry whose user name may be null.
 */
package ir.zennerex.jewellery.network

data class OrderProcess(
    val datePersian: String,
    val description: String,
    val userName: String? = null,
)

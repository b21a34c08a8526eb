/*
 * Carries a single Int method, which defaults to 3 when none is given.
 */
package ir.zennerex.jewellery.network

data class PayRequest(val method: Int = 3)

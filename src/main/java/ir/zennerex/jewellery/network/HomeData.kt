/*
 * Home screen payload with the site title, support phone, categories and three product lists; the
 * logo is exposed only through a getter.
 */
package ir.zennerex.jewellery.network

import com.google.gson.annotations.SerializedName
import ir.zennerex.jewellery.util.ImageUtils

data class HomeData(
    val siteTitle: String = "",
    @SerializedName("logo") private val rawLogo: String? = null,
    val supportPhone: String? = null,
    val categories: List<ApiCategory> = emptyList(),
    val newProducts: List<ProductCard> = emptyList(),
    val bestSellers: List<ProductCard> = emptyList(),
    val specialOffers: List<ProductCard> = emptyList()
) {
    /**
     * Recomputed on every read by passing the raw "logo" JSON value through ImageUtils.fixUrl.
     */
    val logo: String? get() = ImageUtils.fixUrl(rawLogo)
}

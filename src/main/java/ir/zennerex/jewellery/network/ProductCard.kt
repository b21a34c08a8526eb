/*
 * Holds one product summary that Gson parses from JSON, and exposes its image URL only after
 * passing it through ImageUtils.fixUrl.
 */
package ir.zennerex.jewellery.network

import com.google.gson.annotations.SerializedName
import ir.zennerex.jewellery.util.ImageUtils

data class ProductCard(
    val id            : Long,
    val title         : String,
    val shortDesc     : String? = null,
    val price         : Double? = null,
    val oldPrice      : Double? = null,
    val weight        : Double? = null,
    val stock         : Int?    = null,
    val inStock       : Boolean = false,
    val discountPercent: Int    = 0,
    @SerializedName("image") private val rawImage: String? = null,
    val categoryTitle : String? = null,
    val viewCount     : Int     = 0,
) {
    /**
     * Computed on each read and not stored; Gson fills the private rawImage from the JSON key
     * "image", so callers only see the passed-through value.
     */
    val image: String? get() = ImageUtils.fixUrl(rawImage)
}

/*
 * A category tree node whose image path is read raw and exposed only through ImageUtils.fixUrl.
 */
package ir.zennerex.jewellery.network

import com.google.gson.annotations.SerializedName
import ir.zennerex.jewellery.util.ImageUtils

data class ApiCategory(
    val id: Int,
    val title: String,
    @SerializedName("image") private val rawImage: String? = null,
    val productCount: Int = 0,
    val children: List<ApiCategory> = emptyList()
) {
    /**
     * Recomputed on every read; never cached.
     */
    val image: String? get() = ImageUtils.fixUrl(rawImage)
}

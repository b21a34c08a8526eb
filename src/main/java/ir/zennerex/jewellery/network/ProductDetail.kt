/*
 * Holds a full product that Gson parses from JSON, including related ProductCard summaries; raw
 * image fields stay private and are exposed only as URLs passed through ImageUtils.fixUrl,
 * recomputed on every read.
 */
package ir.zennerex.jewellery.network

import com.google.gson.annotations.SerializedName
import ir.zennerex.jewellery.util.ImageUtils

// ── Product detail response ────────────────────────────────────────────────

data class ProductDetail(
    val id             : Long,
    val title          : String,
    val shortDesc      : String? = null,
    val description    : String? = null,
    val price          : Double? = null,
    val oldPrice       : Double? = null,
    val weight         : Double? = null,
    val stock          : Int?    = null,
    val inStock        : Boolean = false,
    val discountPercent: Int     = 0,
    @SerializedName("image") private val rawImage: String? = null,
    val categoryTitle  : String? = null,
    val viewCount      : Int     = 0,
    @SerializedName("images") private val rawImages: List<String> = emptyList(),
    val has3dModel     : Boolean = false,
    val modelUrl       : String? = null,
    val createdAtPersian: String? = null,
    val related        : List<ProductCard> = emptyList(),
) {
    val image: String? get() = ImageUtils.fixUrl(rawImage)
    /**
     * Each raw entry goes through fixUrl and null results are dropped; if none remain, this falls
     * back to a one-item list of image, so empty rawImages with a non-null image gives [image],
     * and an empty list when image is null too.
     */
    val images: List<String> get() = rawImages
        .mapNotNull { ImageUtils.fixUrl(it) }
        .ifEmpty { listOfNotNull(image) }
}

/*
 * Loads a fixed list of image URL strings into item_gallery views, one image per item, with no
 * click handling. Each bind passes the string at its position through ImageUtils.fixUrl and lets
 * Glide center-crop it. While an image loads, or if it fails, bg_soft_round is shown instead.
 */
package ir.zennerex.jewellery.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.util.ImageUtils

/** ادپتر گالری عکس‌ها. */
class GalleryAdapter(
    private val images: List<String>
) : RecyclerView.Adapter<GalleryAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val img: ImageView = view.findViewById(R.id.imgGallery)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_gallery, parent, false)
        return VH(v)
    }

    /**
     * The count is read from the constructor list, so an empty list shows nothing.
     */
    override fun getItemCount() = images.size

    override fun onBindViewHolder(h: VH, pos: Int) {
        Glide.with(h.img.context)
            .load(ImageUtils.fixUrl(images[pos]))
            .placeholder(R.drawable.bg_soft_round)
            .error(R.drawable.bg_soft_round)
            .centerCrop()
            .into(h.img)
    }
}

/*
 * Binds ApiCategory items into chips inflated from ItemCategoryChipBinding, each showing the
 * category title and a center-cropped Glide image. The image URL comes from ImageUtils.fixUrl,
 * with bg_soft_round as both the placeholder and the error image. A chip tap passes its
 * ApiCategory to onClick, and ListAdapter works out list updates with the id and equality checks
 * in DIFF.
 */
package ir.zennerex.jewellery.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.databinding.ItemCategoryChipBinding
import ir.zennerex.jewellery.network.ApiCategory
import ir.zennerex.jewellery.util.ImageUtils

/** ادپتر chipهای دسته‌بندی. */
class CategoryChipAdapter(
    private val onClick: (ApiCategory) -> Unit
) : ListAdapter<ApiCategory, CategoryChipAdapter.VH>(DIFF) {

    class VH(val b: ItemCategoryChipBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemCategoryChipBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: VH, pos: Int) {
        val item = getItem(pos)
        h.b.tvTitle.text = item.title
        Glide.with(h.b.img.context)
            .load(ImageUtils.fixUrl(item.image))
            .placeholder(R.drawable.bg_soft_round)
            .error(R.drawable.bg_soft_round)
            .centerCrop()
            .into(h.b.img)
        /**
         * The listener captures the item bound at this position, and rebinding a recycled holder
         * replaces it.
         */
        h.itemView.setOnClickListener { onClick(item) }
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<ApiCategory>() {
            override fun areItemsTheSame(a: ApiCategory, b: ApiCategory) = a.id == b.id
            override fun areContentsTheSame(a: ApiCategory, b: ApiCategory) = a == b
        }
    }
}

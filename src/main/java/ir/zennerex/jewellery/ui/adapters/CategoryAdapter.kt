/*
 * Shows ApiCategory items as rows with a title and an image. Each image URL goes through
 * ImageUtils.fixUrl and is loaded by Glide, with the same soft round drawable used while loading
 * and on failure. A tap on a row hands its category to onClick, and ListAdapter diffs each
 * submitted list by id, then by equality.
 */
package ir.zennerex.jewellery.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.databinding.ItemCategoryBinding
import ir.zennerex.jewellery.network.ApiCategory
import ir.zennerex.jewellery.util.ImageUtils

/** ادپتر دسته‌بندی‌ها. */
class CategoryAdapter(
    private val onClick: (ApiCategory) -> Unit
) : ListAdapter<ApiCategory, CategoryAdapter.VH>(DIFF) {

    class VH(val b: ItemCategoryBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: VH, pos: Int) {
        val item = getItem(pos)
        h.b.tvTitle.text = item.title
        /**
         * Glide is tied to the image view's context, and into replaces any pending load on a
         * recycled view.
         */
        Glide.with(h.b.img.context)
            .load(ImageUtils.fixUrl(item.image))
            .placeholder(R.drawable.bg_soft_round)
            .error(R.drawable.bg_soft_round)
            .centerCrop()
            .into(h.b.img)
        h.itemView.setOnClickListener { onClick(item) }
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<ApiCategory>() {
            override fun areItemsTheSame(a: ApiCategory, b: ApiCategory) = a.id == b.id
            override fun areContentsTheSame(a: ApiCategory, b: ApiCategory) = a == b
        }
    }
}

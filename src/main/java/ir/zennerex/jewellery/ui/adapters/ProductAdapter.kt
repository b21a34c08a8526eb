/*
 * Binds product cards with title, category, price, a discount badge and stock state. The old price
 * is shown only when it is higher than the current price. The image loads through Glide from the
 * URL that ImageUtils.fixUrl returns, with the same soft drawable shown while loading and on
 * failure. Tapping the card calls onClick, and the add button appears only for in-stock products
 * when onAddCart was given.
 */
package ir.zennerex.jewellery.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.databinding.ItemProductBinding
import ir.zennerex.jewellery.network.ProductCard
import ir.zennerex.jewellery.util.Fmt
import ir.zennerex.jewellery.util.ImageUtils

class ProductAdapter(
    private val onClick: (ProductCard) -> Unit,
    private val onAddCart: ((ProductCard) -> Unit)? = null
) : ListAdapter<ProductCard, ProductAdapter.VH>(DIFF) {

    inner class VH(val b: ItemProductBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemProductBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: VH, pos: Int) {
        val p = getItem(pos)
        h.b.apply {
            tvTitle.text = p.title
            tvCategory.text = p.categoryTitle ?: ""
            tvPrice.text = Fmt.price(p.price)

            // Both prices must be non-null and the old one higher; for example, oldPrice 1200000
            // with price 1000000 shows the old price, while equal prices hide it. Both branches
            // set visibility because a recycled row may still show an earlier product's old price.
            if (p.oldPrice != null && p.price != null && p.oldPrice > p.price) {
                tvOldPrice.isVisible = true
                tvOldPrice.text = Fmt.priceShort(p.oldPrice)
            } else tvOldPrice.isVisible = false

            if (p.discountPercent > 0) {
                badgeDiscount.isVisible = true
                // For example, discountPercent 15 builds "15٪", which is then passed through
                // Fmt.toFa; zero or negative hides the badge.
                badgeDiscount.text = Fmt.toFa("${p.discountPercent}٪")
            } else badgeDiscount.isVisible = false

            btnAdd.isVisible = p.inStock && onAddCart != null
            // Does not depend on onAddCart, so the out-of-stock label shows even when no add
            // button would exist.
            tvOutOfStock.isVisible = !p.inStock

            // Loading into img replaces any request still pending on the recycled view, so an
            // earlier product's image does not land on this row.
            Glide.with(img.context)
                .load(ImageUtils.fixUrl(p.image))
                .placeholder(R.drawable.bg_soft_round)
                .error(R.drawable.bg_soft_round)
                .centerCrop()
                .into(img)

            root.setOnClickListener { onClick(p) }
            btnAdd.setOnClickListener { onAddCart?.invoke(p) }
        }
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<ProductCard>() {
            override fun areItemsTheSame(a: ProductCard, b: ProductCard) = a.id == b.id
            override fun areContentsTheSame(a: ProductCard, b: ProductCard) = a == b
        }
    }
}

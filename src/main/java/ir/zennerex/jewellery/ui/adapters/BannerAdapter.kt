/*
 * Binds a fixed list of ProductCard items into banner views inflated from item_banner, looking up
 * the four child views once per holder. The list is given at construction and is never replaced,
 * so there is no diffing. Each bind sets the title, the formatted price, an optional discount
 * label and a center-cropped image, and forwards row taps to onClick.
 */
package ir.zennerex.jewellery.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.network.ProductCard
import ir.zennerex.jewellery.util.Fmt
import ir.zennerex.jewellery.util.ImageUtils

/** ادپتر بنر محصولات. */
class BannerAdapter(
    private val items: List<ProductCard>,
    private val onClick: (ProductCard) -> Unit
) : RecyclerView.Adapter<BannerAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val img: ImageView = view.findViewById(R.id.imgBanner)
        val tvTitle: TextView = view.findViewById(R.id.tvBannerTitle)
        val tvPrice: TextView = view.findViewById(R.id.tvBannerPrice)
        val tvDiscount: TextView = view.findViewById(R.id.tvBannerDiscount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_banner, parent, false)
        return VH(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, pos: Int) {
        val item = items[pos]
        h.tvTitle.text = item.title
        h.tvPrice.text = Fmt.price(item.price)
        // Both branches set visibility because holders are reused. A card without a discount must
        // hide a label that an earlier card made visible, and a percent of zero or below shows no
        // label.
        if (item.discountPercent > 0) {
            h.tvDiscount.visibility = View.VISIBLE
            h.tvDiscount.text = Fmt.toFa("٪${item.discountPercent} تخفیف")
        } else {
            h.tvDiscount.visibility = View.GONE
        }
        Glide.with(h.img.context)
            .load(ImageUtils.fixUrl(item.image))
            .placeholder(R.drawable.bg_soft_round)
            .error(R.drawable.bg_soft_round)
            .centerCrop()
            .into(h.img)
        h.itemView.setOnClickListener { onClick(item) }
    }
}

/*
 * Renders CartStore.Line entries as cart rows with plus, minus and remove buttons. Button taps
 * call CartStore directly with the line's productId instead of changing the adapter's list. The
 * rows change only when a new list is submitted, which ListAdapter diffs by productId and then by
 * equality.
 */
package ir.zennerex.jewellery.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ir.zennerex.jewellery.databinding.ItemCartBinding
import ir.zennerex.jewellery.store.CartStore
import ir.zennerex.jewellery.util.Fmt

/** ادپتر خطوط سبد خرید با امکان تغییر تعداد و حذف. */
class CartAdapter(
    private val onChanged: () -> Unit
) : ListAdapter<CartStore.Line, CartAdapter.VH>(DIFF) {

    class VH(val b: ItemCartBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemCartBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: VH, pos: Int) {
        val line = getItem(pos)
        h.b.tvTitle.text = line.title
        h.b.tvPrice.text = Fmt.price(line.price)
        h.b.tvQty.text = Fmt.number(line.qty)
        /**
         * A null price counts as zero. For example, price 1200.0 and qty 3 give 3600.0 before
         * formatting, while a null price gives 0.0.
         */
        h.b.tvLineTotal.text = Fmt.price((line.price ?: 0.0) * line.qty)
        h.b.btnPlus.setOnClickListener { CartStore.updateQty(line.productId, line.qty + 1) }
        /**
         * Passes qty - 1 even when qty is 1, so CartStore.updateQty receives 0 and decides what
         * that means.
         */
        h.b.btnMinus.setOnClickListener { CartStore.updateQty(line.productId, line.qty - 1) }
        h.b.btnRemove.setOnClickListener { CartStore.remove(line.productId) }
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<CartStore.Line>() {
            override fun areItemsTheSame(a: CartStore.Line, b: CartStore.Line) =
                a.productId == b.productId
            override fun areContentsTheSame(a: CartStore.Line, b: CartStore.Line) = a == b
        }
    }
}

/*
 * Binds each cart line to a small TextView built in code, showing title, quantity and line total;
 * the list is fixed when the adapter is created.
 */
package ir.zennerex.jewellery.ui

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.store.CartStore
import ir.zennerex.jewellery.util.Fmt

class QuickItemsAdapter(private val lines: List<CartStore.Line>) :
    RecyclerView.Adapter<QuickItemsAdapter.VH>() {
    class VH(val tv: TextView) : RecyclerView.ViewHolder(tv)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(
        TextView(parent.context).apply {
            setPadding(8, 12, 8, 12)
            setTextAppearance(android.R.style.TextAppearance_Small)
            setTextColor(context.getColor(R.color.hint))
        }
    )
    override fun getItemCount() = lines.size
    override fun onBindViewHolder(h: VH, pos: Int) {
        val l = lines[pos]
        // The line total is price times qty, with a missing price counted as 0; for example, qty 2
        // at 150.0 passes 300.0 to Fmt.price.
        h.tv.text = "◆ ${l.title} × ${Fmt.number(l.qty)} — ${Fmt.price((l.price ?: 0.0) * l.qty)}"
    }
}

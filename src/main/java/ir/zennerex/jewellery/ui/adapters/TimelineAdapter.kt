package ir.zennerex.jewellery.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.databinding.ItemTimelineBinding
import ir.zennerex.jewellery.network.OrderProcess

class TimelineAdapter : ListAdapter<OrderProcess, TimelineAdapter.VH>(DIFF) {

    class VH(val b: ItemTimelineBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemTimelineBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: VH, pos: Int) {
        val p = getItem(pos)
        h.b.apply {
            tvDate.text = p.datePersian
            tvDesc.text = p.description
            // Pending or done is decided by position in the whole list, not by any field of the
            // item.
            val isLast = pos == itemCount - 1
            // earlier steps done, last step pending
            dot.setBackgroundResource(if (isLast) R.drawable.bg_dot_pending else R.drawable.bg_dot_done)
            // hide connector line on last item
            line.visibility = if (isLast) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Only the last step is drawn pending, and a new list can change which step that is without the
     * diff redrawing the rows (a step appended after them), so every row is drawn again.
     */
    override fun onCurrentListChanged(previous: List<OrderProcess>, current: List<OrderProcess>) {
        if (previous.isNotEmpty()) notifyItemRangeChanged(0, current.size)
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<OrderProcess>() {
            override fun areItemsTheSame(a: OrderProcess, b: OrderProcess) =
                a.datePersian == b.datePersian && a.description == b.description
            override fun areContentsTheSame(a: OrderProcess, b: OrderProcess) = a == b
        }
    }
}

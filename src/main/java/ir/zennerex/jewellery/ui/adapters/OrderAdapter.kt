/*
 * Lists orders as cards showing order number, date, title and price. Each card has a status chip
 * whose background depends on the status string, and a pay chip shown only when the order has a
 * pending invoice. A tap on the card and a tap on the pay chip both call the same onClick with the
 * order, so the caller cannot tell them apart. DIFF matches rows by orderId and redraws a row when
 * any field differs.
 */
package ir.zennerex.jewellery.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.databinding.ItemOrderBinding
import ir.zennerex.jewellery.network.OrderListItem
import ir.zennerex.jewellery.util.Fmt

class OrderAdapter(
    private val onClick: (OrderListItem) -> Unit
) : ListAdapter<OrderListItem, OrderAdapter.VH>(DIFF) {

    class VH(val b: ItemOrderBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemOrderBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: VH, pos: Int) {
        val o = getItem(pos)
        h.b.apply {
            tvOrderNo.text = Fmt.toFa("سفارش #${o.orderId}")
            tvDate.text = o.orderDatePersian
            // Uses the order's own title when there is no first item title.
            tvTitle.text = o.firstItemTitle ?: o.title
            tvPrice.text = Fmt.price(o.price)
            chipStatus.text = o.statusTitle
            chipStatus.setChipBackgroundColorResource(statusColor(o.status))
            chipPay.isVisible = o.hasPendingInvoice
        }
        h.itemView.setOnClickListener { onClick(o) }
        /**
         * chipPay gets its own listener with the same callback, so tapping the pay chip opens the
         * same order as tapping the card.
         */
        h.b.chipPay.setOnClickListener { onClick(o) }
    }

    /**
     * Matches the exact, case-sensitive status string, and any other value gets the neutral
     * bg_soft; for example, "Reviewing" and "InProgress" both give info_soft.
     */
    private fun statusColor(status: String): Int = when (status) {
        "Pending"            -> R.color.warning_soft
        "Reviewing",
        "InProgress"         -> R.color.info_soft
        "WaitingForPayment"  -> R.color.danger_soft   // نیاز به پرداخت
        "Completed"          -> R.color.success_soft
        "Delivered"          -> R.color.success_soft
        "Canceled"           -> R.color.danger_soft
        "Closed"             -> R.color.danger_soft
        else -> R.color.bg_soft
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<OrderListItem>() {
            override fun areItemsTheSame(a: OrderListItem, b: OrderListItem) = a.orderId == b.orderId
            override fun areContentsTheSame(a: OrderListItem, b: OrderListItem) = a == b
        }
    }
}

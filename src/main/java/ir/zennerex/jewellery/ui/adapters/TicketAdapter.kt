/*
 * Lists support tickets with title, description, date, status and a reply count, and passes the
 * tapped row's ticket to onClick. DIFF matches rows by id and rebinds a row when any field of the
 * ticket differs.
 */
package ir.zennerex.jewellery.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ir.zennerex.jewellery.databinding.ItemTicketBinding
import ir.zennerex.jewellery.network.ApiTicket
import ir.zennerex.jewellery.util.Fmt

class TicketAdapter(
    private val onClick: (ApiTicket) -> Unit
) : ListAdapter<ApiTicket, TicketAdapter.VH>(DIFF) {

    class VH(val b: ItemTicketBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemTicketBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: VH, pos: Int) {
        val t = getItem(pos)
        h.b.apply {
            tvTitle.text = t.title
            tvDesc.text = t.description
            tvDate.text = t.datePersian
            tvStatus.text = t.statusTitle
            // Zero or negative counts leave the text blank instead of showing "0 پاسخ"; a
            // replyCount of 3 gives "3 پاسخ" passed through Fmt.toFa.
            tvReplies.text = if (t.replyCount > 0) Fmt.toFa("${t.replyCount} پاسخ") else ""
        }
        /**
         * Set on every bind so the listener of a recycled holder reports the ticket it now shows.
         */
        h.itemView.setOnClickListener { onClick(t) }
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<ApiTicket>() {
            override fun areItemsTheSame(a: ApiTicket, b: ApiTicket) = a.id == b.id
            override fun areContentsTheSame(a: ApiTicket, b: ApiTicket) = a == b
        }
    }
}

/*
 * Shows invoices in a RecyclerView, each row with number, date, total and a status whose color
 * depends on whether it is paid. ListAdapter diffs each submitted list by invoiceId and by full
 * equality. onBindViewHolder then fills the row and calls addPaymentRow once per payment to add
 * extra rows into paymentsContainer. The pay button shows only when a handler was passed in and
 * the invoice is unpaid with a positive total.
 */
package ir.zennerex.jewellery.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.databinding.ItemInvoiceBinding
import ir.zennerex.jewellery.network.Invoice
import ir.zennerex.jewellery.network.Payment
import ir.zennerex.jewellery.util.Fmt

class InvoiceAdapter(
    private val onPay: ((Invoice) -> Unit)? = null
) : ListAdapter<Invoice, InvoiceAdapter.VH>(DIFF) {

    class VH(val b: ItemInvoiceBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemInvoiceBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: VH, pos: Int) {
        val inv = getItem(pos)
        h.b.apply {
            tvNumber.text = Fmt.toFa(inv.invoiceNumber)
            tvDate.text = inv.issueDatePersian ?: ""
            tvTotal.text = Fmt.price(inv.totalAmount)
            tvStatus.text = inv.statusTitle
            val color = if (inv.paid) R.color.success else R.color.warning
            tvStatus.setTextColor(ContextCompat.getColor(root.context, color))

            // دکمه پرداخت: وقتی پرداخت نشده، مبلغ مثبت دارد و هندلر پرداخت داده شده
            btnPay.isVisible = !inv.paid && inv.totalAmount > 0 && onPay != null
            // Holders are recycled, so the listener is set again on every bind and captures the
            // invoice this row now shows.
            btnPay.setOnClickListener { onPay?.invoke(inv) }

            // تراکنش‌ها
            if (inv.payments.isNotEmpty()) {
                paymentsContainer.isVisible = true
                // A recycled holder still holds the payment rows of its earlier invoice, so the
                // container is emptied first; without this, rows would pile up on each rebind.
                paymentsContainer.removeAllViews()
                inv.payments.forEach { addPaymentRow(h, it) }
            } else {
                // The old rows stay in the hidden container and are removed the next time an
                // invoice with payments is bound here.
                paymentsContainer.isVisible = false
            }
        }
    }

    /**
     * Inflates with attachToRoot false so the row gets the container's layout params, then adds it
     * itself; a null transactionId shows as empty text.
     */
    private fun addPaymentRow(h: VH, p: Payment) {
        val row = LayoutInflater.from(h.b.root.context)
            .inflate(R.layout.item_payment, h.b.paymentsContainer, false)
        row.findViewById<TextView>(R.id.tvStatus).text = p.statusTitle
        row.findViewById<TextView>(R.id.tvAmount).text = Fmt.price(p.amount)
        row.findViewById<TextView>(R.id.tvDate).text = p.datePersian
        row.findViewById<TextView>(R.id.tvTransaction).text = p.transactionId ?: ""
        h.b.paymentsContainer.addView(row)
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<Invoice>() {
            override fun areItemsTheSame(a: Invoice, b: Invoice) = a.invoiceId == b.invoiceId
            override fun areContentsTheSame(a: Invoice, b: Invoice) = a == b
        }
    }
}

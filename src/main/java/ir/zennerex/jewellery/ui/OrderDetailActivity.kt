/*
 * Shows one order's details, fetched from the API by the integer id in the launching intent.
 * onCreate inflates the binding, reads the id, prepares the timeline list and calls load; onResume
 * calls load again, so every resume, including the first one, sends a fresh request. Each
 * successful response goes through bind, which rewrites the summary texts, item rows, address,
 * timeline and invoice list. Tapping an invoice opens PaymentActivity with that invoice's fields
 * and the order id.
 */
package ir.zennerex.jewellery.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.databinding.ActivityOrderDetailBinding
import ir.zennerex.jewellery.network.ApiClient
import ir.zennerex.jewellery.network.OrderDetail
import ir.zennerex.jewellery.network.OrderItem
import ir.zennerex.jewellery.ui.adapters.InvoiceAdapter
import ir.zennerex.jewellery.ui.adapters.TimelineAdapter
import ir.zennerex.jewellery.util.AuthGuard
import ir.zennerex.jewellery.util.Fmt
import kotlinx.coroutines.launch

class OrderDetailActivity : AppCompatActivity() {
    private lateinit var binding: ActivityOrderDetailBinding
    /**
     * Stays -1 when the intent carries no "id" extra, and load still sends that value.
     */
    private var orderId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOrderDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        orderId = intent.getIntExtra("id", -1)
        binding.btnBack.setOnClickListener { finish() }
        binding.rvTimeline.layoutManager = LinearLayoutManager(this)
        binding.rvTimeline.adapter = TimelineAdapter()
        load()
    }

    override fun onResume() { super.onResume(); load() }

    private fun load() {
        binding.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                // Runs in lifecycleScope, so the request is cancelled if the activity is destroyed
                // before it returns.
                val r = ApiClient.service.orderDetail(orderId)
                if (r.success && r.data != null) bind(r.data)
                else Toast.makeText(this@OrderDetailActivity, r.message ?: "خطا", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // The network-error toast shows only when handleIfExpired returns false for this
                // exception.
                if (!AuthGuard.handleIfExpired(this@OrderDetailActivity))
                    Toast.makeText(this@OrderDetailActivity, R.string.network_error, Toast.LENGTH_LONG).show()
            } finally { binding.progress.visibility = View.GONE }
        }
    }

    private fun bind(o: OrderDetail) {
        binding.tvOrderNo.text = Fmt.toFa("سفارش #${o.orderId}")
        binding.tvStatus.text = o.statusTitle
        binding.tvDate.text = o.orderDatePersian
        binding.tvTotal.text = Fmt.price(o.price)
        binding.tvPaid.text = Fmt.price(o.paidAmount)
        binding.tvRemaining.text = Fmt.price(o.remainingAmount)
        binding.tvExpected.text = o.expectedCompletionDatePersian ?: getString(R.string.not_set)

        // Clears earlier rows first, so repeated loads replace the items rather than appending
        // duplicates.
        binding.itemsBox.removeAllViews()
        o.items.forEach { addItemRow(it) }

        o.shippingAddress?.let {
            binding.tvAddress.text = "${it.recipientName} — ${Fmt.toFa(it.phoneNumber)}\n" +
                "${it.city}، ${it.district}، ${it.street} — ${it.addressDetails ?: ""}"
        } ?: run { binding.tvAddress.text = getString(R.string.not_set) }

        (binding.rvTimeline.adapter as TimelineAdapter).submitList(o.processes)

        // A new adapter is built on every bind, and its click lambda captures this response's
        // order id.
        val invAdapter = InvoiceAdapter { inv ->
            startActivity(Intent(this, PaymentActivity::class.java).apply {
                putExtra("invoiceId", inv.invoiceId); putExtra("invoiceNumber", inv.invoiceNumber)
                putExtra("total", inv.totalAmount); putExtra("orderId", o.orderId)
            })
        }
        invAdapter.submitList(o.invoices)
        binding.rvInvoices.layoutManager = LinearLayoutManager(this)
        binding.rvInvoices.adapter = invAdapter
        // The whole invoices section is hidden when the order has no invoices.
        binding.invoicesSection.visibility = if (o.invoices.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun addItemRow(item: OrderItem) {
        // Passing false keeps the parent's layout params without attaching the view, so the
        // explicit addView below adds it exactly once.
        val v = LayoutInflater.from(this).inflate(R.layout.item_order_item, binding.itemsBox, false)
        v.findViewById<TextView>(R.id.tvTitle).text = item.title
        v.findViewById<TextView>(R.id.tvQty).text = Fmt.toFa("× ${item.quantity}")
        v.findViewById<TextView>(R.id.tvTotal).text = Fmt.price(item.totalPrice)
        binding.itemsBox.addView(v)
    }
}

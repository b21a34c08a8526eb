/*
 * Fetches a list of tickets from ApiClient.service and shows it in a RecyclerView through
 * TicketAdapter, and offers a dialog for creating a new ticket. onCreate wires the views and
 * adapter once, and onResume calls load, so the list is fetched again each time the screen returns
 * to the foreground. A successful create in the dialog also calls load. Network failures are
 * passed to AuthGuard.handleIfExpired first, and a toast is shown only when it returns false.
 */
package ir.zennerex.jewellery.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.textfield.TextInputEditText
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.databinding.ActivityTicketsBinding
import ir.zennerex.jewellery.network.ApiClient
import ir.zennerex.jewellery.network.TicketRequest
import ir.zennerex.jewellery.ui.adapters.TicketAdapter
import ir.zennerex.jewellery.util.AuthGuard
import kotlinx.coroutines.launch

class TicketsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTicketsBinding
    private lateinit var adapter: TicketAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTicketsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.fabAdd.setOnClickListener { showCreateDialog() }

        // A tap opens TicketDetailActivity with the ticket id under the extra key "id", so the
        // detail screen must read that same key.
        adapter = TicketAdapter { t ->
            startActivity(
                Intent(this, TicketDetailActivity::class.java)
                    .putExtra("id", t.id)
            )
        }
        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = adapter
        binding.recycler.layoutAnimation = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_fall)
    }

    /**
     * Loading here instead of in onCreate refreshes the list after returning from the detail
     * screen or any other activity.
     */
    override fun onResume() { super.onResume(); load() }

    fun load() {
        // The progress bar is hidden in the finally block, so it clears after success, an
        // unsuccessful response or an exception.
        binding.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val res = ApiClient.service.tickets()
                // When success is false or data is null, the old list and empty box stay as they
                // were and no message is shown.
                if (res.success && res.data != null) {
                    // The layout animation is scheduled in submitList's commit callback, so it
                    // runs only after the new list has been applied.
                    adapter.submitList(res.data) {
                        binding.recycler.scheduleLayoutAnimation()
                    }
                    binding.emptyBox.visibility =
                        if (res.data.isEmpty()) View.VISIBLE else View.GONE
                }
            } catch (_: Exception) {
                if (!AuthGuard.handleIfExpired(this@TicketsActivity))
                    Toast.makeText(
                        this@TicketsActivity,
                        R.string.network_error,
                        Toast.LENGTH_LONG
                    ).show()
            } finally {
                binding.progress.visibility = View.GONE
            }
        }
    }

    private fun showCreateDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_ticket, null)
        val etTitle = view.findViewById<TextInputEditText>(R.id.etTitle)
        val etDesc = view.findViewById<TextInputEditText>(R.id.etDesc)
        val dlg = AlertDialog.Builder(this)
            .setTitle(getString(R.string.new_ticket))
            .setView(view)
            .setPositiveButton(getString(R.string.save), null)
            .setNegativeButton(getString(R.string.cancel), null)
            .create()

        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val desc = etDesc.text.toString().trim()
                // Only the description is required. The title is sent even if it is empty after
                // trimming.
                if (desc.isEmpty()) {
                    Toast.makeText(this, "متن تیکت را بنویسید", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                lifecycleScope.launch {
                    try {
                        val res = ApiClient.service.createTicket(TicketRequest(etTitle.text.toString().trim(), desc))
                        if (res.success) {
                            Toast.makeText(this@TicketsActivity, res.message ?: "ثبت شد", Toast.LENGTH_SHORT).show()
                            // The dialog is dismissed and the list reloaded only after a
                            // successful create.
                            dlg.dismiss()
                            load()
                        } else {
                            Toast.makeText(this@TicketsActivity, res.message ?: "خطا", Toast.LENGTH_SHORT).show()
                        }
                    } catch (_: Exception) {
                        if (!AuthGuard.handleIfExpired(this@TicketsActivity))
                        Toast.makeText(this@TicketsActivity, R.string.network_error, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        dlg.show()
    }
}

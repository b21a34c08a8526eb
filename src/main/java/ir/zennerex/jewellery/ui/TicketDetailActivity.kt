/*
 * Shows one support ticket as a chat thread and lets the user post a reply to it. The ticket id
 * comes from the launching intent's "id" extra. onResume calls load, which fetches the detail on
 * the lifecycle coroutine scope, and bind then rebuilds the chat box from the original description
 * followed by each reply, drawing every message with addBubble. sendReply posts the trimmed text
 * and, on success, clears the input and calls load again so the new reply appears. Both network
 * paths first pass an exception to AuthGuard.handleIfExpired and show the network-error toast only
 * when that returns false.
 */
package ir.zennerex.jewellery.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.databinding.ActivityTicketDetailBinding
import ir.zennerex.jewellery.network.ApiClient
import ir.zennerex.jewellery.network.TicketDetail
import ir.zennerex.jewellery.network.TicketRequest
import ir.zennerex.jewellery.util.AuthGuard
import kotlinx.coroutines.launch

class TicketDetailActivity : AppCompatActivity() {

    private lateinit var viewBinding: ActivityTicketDetailBinding
    /**
     * Stays -1 when the intent has no "id" extra, and that value is still passed to both service
     * calls.
     */
    private var ticketId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityTicketDetailBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        ticketId = intent.getIntExtra("id", -1)
        viewBinding.btnBack.setOnClickListener { finish() }
        viewBinding.btnSend.setOnClickListener { sendReply() }
    }

    override fun onResume() {
        super.onResume()
        // Fetching here rather than in onCreate refreshes the thread each time the screen returns
        // to the foreground.
        load()
    }

    private fun load() {
        viewBinding.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val res = ApiClient.service.ticketDetail(ticketId)
                // A response without success or data leaves the current content on screen and
                // shows no message.
                if (res.success && res.data != null) bind(res.data)
            } catch (e: Exception) {
                if (!AuthGuard.handleIfExpired(this@TicketDetailActivity))
                    Toast.makeText(this@TicketDetailActivity, R.string.network_error, Toast.LENGTH_LONG).show()
            } finally {
                viewBinding.progress.visibility = View.GONE
            }
        }
    }

    private fun bind(t: TicketDetail) {
        viewBinding.tvTitle.text = t.title
        viewBinding.tvStatus.text = t.statusTitle
        viewBinding.tvDate.text = t.datePersian

        // Clearing first keeps repeated loads, such as after each reply, from duplicating bubbles.
        viewBinding.chatBox.removeAllViews()
        // پیام اولیه کاربر
        addBubble(t.description, t.datePersian, fromSupport = false)
        // پاسخ‌ها
        t.replies.forEach {
            addBubble(it.description, it.datePersian, it.fromSupport, it.senderName)
        }
        // The scroll is posted so it runs after layout, when chatBox.bottom already includes the
        // newly added bubbles.
        viewBinding.chatBox.post {
            viewBinding.scroll.scrollTo(0, viewBinding.chatBox.bottom)
        }
    }

    private fun addBubble(text: String, date: String, fromSupport: Boolean, sender: String? = null) {
        // The view is not attached here because its layout params are replaced below before
        // addView.
        val item = LayoutInflater.from(this).inflate(R.layout.item_ticket_reply, viewBinding.chatBox, false)
        val bubble = item.findViewById<View>(R.id.bubble)
        item.findViewById<TextView>(R.id.tvText).text = text
        item.findViewById<TextView>(R.id.tvDate).text = date
        // The opening message passes no sender, so its sender label is blank.
        item.findViewById<TextView>(R.id.tvSender).text = sender ?: ""

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Support messages sit at the start edge and the user's messages at the end edge, each
        // with its own background.
        if (fromSupport) {
            params.gravity = Gravity.START
            bubble.setBackgroundResource(R.drawable.bg_bubble_support)
        } else {
            params.gravity = Gravity.END
            bubble.setBackgroundResource(R.drawable.bg_bubble_user)
        }
        // Converts 8dp to pixels; at density 2.0 the top margin is 16 px.
        params.topMargin = (8 * resources.displayMetrics.density).toInt()
        item.layoutParams = params
        viewBinding.chatBox.addView(item)
    }

    private fun sendReply() {
        val msg = viewBinding.etReply.text.toString().trim()
        if (msg.isEmpty()) {
            Toast.makeText(this, "متن پاسخ را بنویسید", Toast.LENGTH_SHORT).show()
            return
        }
        // Blocks repeat taps while the request runs; the finally block re-enables the button
        // whether the call succeeds, fails or throws.
        viewBinding.btnSend.isEnabled = false
        lifecycleScope.launch {
            try {
                val res = ApiClient.service.replyTicket(ticketId, TicketRequest("", msg))
                if (res.success) {
                    viewBinding.etReply.setText("")
                    load()
                } else {
                    // Uses the server's message when present, otherwise a short generic text.
                    Toast.makeText(this@TicketDetailActivity, res.message ?: "خطا", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                if (!AuthGuard.handleIfExpired(this@TicketDetailActivity))
                    Toast.makeText(this@TicketDetailActivity, R.string.network_error, Toast.LENGTH_LONG).show()
            } finally {
                viewBinding.btnSend.isEnabled = true
            }
        }
    }
}

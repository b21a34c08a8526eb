/*
 * Shows an invoice's number and total from the launching intent, lets the user pick one of two
 * payment methods with radio buttons, and sends the chosen method to the server through ApiClient.
 * onCreate reads the extras and wires the listeners. toggleMethod only changes UI text and whether
 * the bank info is visible. pay sends the request in lifecycleScope; on success it passes the
 * server's transaction id and amount, plus the intent's orderId, to SuccessActivity. pay and its
 * coroutine share the paying flag and the disabled button to block a double submission.
 */
package ir.zennerex.jewellery.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.databinding.ActivityPaymentBinding
import ir.zennerex.jewellery.network.ApiClient
import ir.zennerex.jewellery.network.PayRequest
import ir.zennerex.jewellery.util.AuthGuard
import ir.zennerex.jewellery.util.Fmt
import kotlinx.coroutines.launch

/**
 * صفحه پرداخت فاکتور.
 *  - آنلاین (method=3): پرداخت از طریق سرور و رفتن به صفحه موفقیت.
 *  - کارت به کارت (method=1): نمایش شماره کارت بانکی؛ تصویر فیش برای پشتیبانی ارسال می‌شود.
 */
class PaymentActivity : AppCompatActivity() {

    /**
     * These values go to the server unchanged inside PayRequest, so they must match the method
     * codes the server expects.
     */
    companion object {
        const val METHOD_ONLINE = 3
        const val METHOD_CARD = 1
    }

    private lateinit var viewBinding: ActivityPaymentBinding

    /**
     * -1 marks a missing intent extra. pay refuses to run while invoiceId is -1, but orderId is
     * forwarded without any check.
     */
    private var invoiceId = -1
    private var orderId = -1
    /**
     * Set before the request starts and cleared in finally, so a second tap while a request is in
     * flight returns early.
     */
    private var paying = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityPaymentBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        invoiceId = intent.getIntExtra("invoiceId", -1)
        orderId = intent.getIntExtra("orderId", -1)
        val number = intent.getStringExtra("invoiceNumber").orEmpty()
        val total = intent.getDoubleExtra("total", 0.0)

        viewBinding.tvInvoiceNumber.text = Fmt.toFa(number)
        viewBinding.tvAmount.text = Fmt.price(total)
        viewBinding.tvPayAmount.text = Fmt.price(total)

        viewBinding.btnPay.setOnClickListener { pay() }
        viewBinding.btnCancel.setOnClickListener { finish() }

        // The online button is checked before the listeners are attached, so toggleMethod does not
        // run here. The first texts and bank-info visibility therefore come from the layout.
        viewBinding.radioOnline.isChecked = true
        // Each listener acts only on the checked event, so the other button's uncheck event does
        // not call toggleMethod.
        viewBinding.radioOnline.setOnCheckedChangeListener { _, checked ->
            if (checked) toggleMethod(METHOD_ONLINE)
        }
        viewBinding.radioCard.setOnCheckedChangeListener { _, checked ->
            if (checked) toggleMethod(METHOD_CARD)
        }
        // Puts a fixed literal on the clipboard under the label "card" and confirms with a short
        // toast.
        viewBinding.btnCopyCard.setOnClickListener {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("card", "6037997512345678"))
            Toast.makeText(this, "شماره کارت کپی شد", Toast.LENGTH_SHORT).show()
        }
    }

    private fun toggleMethod(method: Int) {
        val isOnline = method == METHOD_ONLINE
        viewBinding.bankInfoCard.visibility = if (isOnline) View.GONE else View.VISIBLE
        viewBinding.btnPay.text = getString(
            if (isOnline) R.string.pay_now
            else R.string.declare_payment
        )
        viewBinding.payHint.text = getString(
            if (isOnline) R.string.pay_hint_online
            else R.string.pay_hint_card
        )
    }

    private fun pay() {
        if (paying || invoiceId == -1) return
        // The method is read from the radio state at tap time, so the request always matches
        // whichever button is checked.
        val method = if (viewBinding.radioOnline.isChecked) METHOD_ONLINE else METHOD_CARD
        // The reminder toast does not stop the payment; the request is still sent with
        // METHOD_CARD.
        if (method == METHOD_CARD) {
            Toast.makeText(this, "پس از واریز، تصویر فیش را برای پشتیبانی ارسال کنید", Toast.LENGTH_LONG).show()
        }
        paying = true
        viewBinding.progress.visibility = View.VISIBLE
        viewBinding.btnPay.isEnabled = false

        lifecycleScope.launch {
            try {
                val resp = ApiClient.service.payInvoice(invoiceId, PayRequest(method))
                // Success needs both the flag and non-null data. A true flag with null data falls
                // through to the error toast, which shows the server message or a fixed fallback.
                if (resp.success && resp.data != null) {
                    val result = resp.data
                    startActivity(Intent(this@PaymentActivity, SuccessActivity::class.java)
                        .putExtra("orderId", orderId)
                        .putExtra("transactionId", result.transactionId)
                        .putExtra("amount", result.amount))
                    // Closing this screen means pressing back from the success screen does not
                    // return here.
                    finish()
                } else {
                    Toast.makeText(
                        this@PaymentActivity,
                        resp.message ?: "پرداخت ناموفق بود",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                // The exception goes to AuthGuard first; the network error toast appears only when
                // it returns false.
                if (!AuthGuard.handleIfExpired(this@PaymentActivity)) {
                    Toast.makeText(
                        this@PaymentActivity,
                        R.string.network_error,
                        Toast.LENGTH_LONG
                    ).show()
                }
            } finally {
                // Runs after success too, just before the finishing activity goes away. The button
                // text is rebuilt from the method captured when pay was tapped.
                paying = false
                viewBinding.progress.visibility = View.GONE
                viewBinding.btnPay.isEnabled = true
                viewBinding.btnPay.text = getString(
                    if (method == METHOD_ONLINE) R.string.pay_now
                    else R.string.declare_payment
                )
            }
        }
    }
}

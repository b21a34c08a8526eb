package ir.zennerex.jewellery

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import ir.zennerex.jewellery.databinding.ActivityPaymentBinding
import ir.zennerex.jewellery.network.*
import ir.zennerex.jewellery.store.CartStore
import ir.zennerex.jewellery.ui.*
import ir.zennerex.jewellery.ui.adapters.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class RulesOrderTest : OrderCase() {
    /**
     * Wraps the application in the app's theme so that item layouts inflate with their themed
     * attributes.
     */
    private val ctx get() = ContextThemeWrapper(app, R.style.Theme_Jewellery)

    @Test
    fun placeOrderRefusalsAndDoubleSubmitGuard() {
        addCart()
        // A guest with a filled cart is refused at checkout, the screen closes, and the login
        // screen is opened.
        val out = start(CheckoutActivity::class.java)
        assertEquals("برای تسویه حساب وارد شوید", toast())
        assertTrue(out.isFinishing)
        follow(out, LoginActivity::class.java)
        login()
        val c = checkout()
        // No delivery address is chosen yet.
        c.findViewById<View>(R.id.btnPlaceOrder).performClick()
        assertEquals("ابتدا آدرس تحویل را انتخاب کنید", toast())
        c.findViewById<View>(R.id.btnAddAddress).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        waitFor("dialog") { d.isShowing }
        d.findViewById<EditText>(R.id.etName)!!.setText("سارا")
        // A name alone does not satisfy the address form, and the dialog stays open.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("فیلدهای الزامی را کامل کنید", toast())
        assertTrue(d.isShowing)
        // With an address present and the cart cleared, the only remaining refusal is the empty
        // cart.
        address(); CartStore.clear()
        val c2 = checkout()
        val place = c2.findViewById<View>(R.id.btnPlaceOrder)
        place.performClick()
        assertEquals("سبد خرید خالی است", toast())
        // Product 7 is added without a price, which blocks direct purchase.
        addCart(); addCart(7, null)
        place.performClick()
        assertEquals("برخی محصولات سبد قابل خرید مستقیم نیستند", toast())
        CartStore.remove(7)
        // Two quick taps must produce a single order, as the count of 1 confirms.
        place.performClick(); place.performClick()
        waitFor("order") { c2.isFinishing }
        assertEquals(1, runBlocking { ApiClient.service.orders() }.data!!.totalItems)
    }

    @Test
    fun paymentCardMethodAndMissingInvoice() {
        login()
        val p = order()
        val b = ActivityPaymentBinding.bind(root(p))
        // Choosing card payment switches the button label and the hint to their card texts.
        b.radioCard.performClick()
        assertEquals(listOf(p.getString(R.string.declare_payment), p.getString(R.string.pay_hint_card)), listOf(b.btnPay.text.toString(), b.payHint.text.toString()))
        pay(p)
        assertEquals("پس از واریز، تصویر فیش را برای پشتیبانی ارسال کنید", toast())
        // The declared card payment leaves the invoice unpaid, with one payment awaiting review.
        val inv = detail().invoices[0]
        assertFalse(inv.paid)
        assertEquals(listOf("در انتظار بررسی"), inv.payments.map { it.statusTitle })
        // Started with no order, the payment screen's pay button starts nothing and the progress
        // bar stays hidden.
        val none = start(PaymentActivity::class.java)
        none.findViewById<View>(R.id.btnPay).performClick()
        assertNull(shadowOf(none).nextStartedActivity)
        assertEquals(View.GONE, none.findViewById<View>(R.id.progress).visibility)
    }

    @Test
    fun orderAdapterColoursEachStatus() {
        // The lowercase "pending" at the end matches no status and falls back to bg_soft, so the
        // statuses are matched case-sensitively.
        val st = listOf("Pending", "Reviewing", "InProgress", "WaitingForPayment", "Completed", "Delivered", "Canceled", "Closed", "pending")
        val a = OrderAdapter {}
        a.submitList(st.mapIndexed { i, s -> OrderListItem(i, title = "t", status = s, statusTitle = s) })
        val h = a.onCreateViewHolder(FrameLayout(ctx), 0)
        val want = listOf(R.color.warning_soft, R.color.info_soft, R.color.info_soft, R.color.danger_soft, R.color.success_soft,
            R.color.success_soft, R.color.danger_soft, R.color.danger_soft, R.color.bg_soft).map(ctx::getColor)
        // One view holder is rebound for each position, and its chip colour is read after each
        // bind.
        assertEquals(want, st.indices.map { a.onBindViewHolder(h, it); h.b.chipStatus.chipBackgroundColor!!.defaultColor })
    }

    @Test
    fun invoicePayButtonAndTimelineLastStep() {
        val inv = Invoice(1, "INV-1", 5.0, 0.0, 5.0, statusTitle = "s", paid = false)
        // The three invoices differ only in being paid or having a total of zero.
        val list = listOf(inv, inv.copy(invoiceId = 2, paid = true), inv.copy(invoiceId = 3, totalAmount = 0.0))
        fun shown(a: InvoiceAdapter) = a.run {
            submitList(list); val h = onCreateViewHolder(FrameLayout(ctx), 0)
            list.indices.map { onBindViewHolder(h, it); h.b.btnPay.visibility == View.VISIBLE }
        }
        // The pay button shows only for the unpaid invoice with a non-zero total, and only when
        // the adapter is given a click handler.
        assertEquals(listOf(true, false, false), shown(InvoiceAdapter {}))
        assertEquals(listOf(false, false, false), shown(InvoiceAdapter()))
        val t = TimelineAdapter()
        t.submitList((1..3).map { OrderProcess("1403/01/0$it", "step $it") })
        val h = t.onCreateViewHolder(FrameLayout(ctx), 0)
        // Only the last step gets the pending dot and a hidden connecting line.
        val got = (0..2).map { t.onBindViewHolder(h, it); res(h.b.dot) to h.b.line.visibility }
        assertEquals(listOf(R.drawable.bg_dot_done to View.VISIBLE, R.drawable.bg_dot_done to View.VISIBLE,
            R.drawable.bg_dot_pending to View.INVISIBLE), got)
    }
}

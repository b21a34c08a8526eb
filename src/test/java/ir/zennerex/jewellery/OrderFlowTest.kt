package ir.zennerex.jewellery

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import ir.zennerex.jewellery.databinding.*
import ir.zennerex.jewellery.network.AddressRequest
import ir.zennerex.jewellery.network.ApiClient
import ir.zennerex.jewellery.store.CartStore
import ir.zennerex.jewellery.ui.*
import ir.zennerex.jewellery.util.Fmt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

abstract class OrderCase : ShopCase() {
    val price = "۸,۴۰۰,۰۰۰ تومان"
    fun addCart(id: Long = 16, p: Double? = 8400000.0) = CartStore.add(id, if (id == 7L) "انگشتر طلا سفارشی" else "انگشتر طلا طرح مینیمال", p, "/uploads/p-$id.jpg")
    fun address() = runBlocking {
        ApiClient.service.addAddress(AddressRequest("مینا رضایی", "09121234567", "تهران", "ونک", "ملاصدرا", null, "پلاک ۱۲")) }.data!!
    fun detail() = runBlocking { ApiClient.service.run { orderDetail(orders().data!!.items[0].orderId).data!! } }
    fun checkout(): CheckoutActivity = start(CheckoutActivity::class.java).also { c ->
        waitFor("addresses") { c.findViewById<View>(R.id.progress).visibility == View.GONE } }
    fun order(): PaymentActivity {
        address(); addCart()
        val c = checkout()
        c.findViewById<View>(R.id.btnPlaceOrder).performClick()
        waitFor("order") { c.isFinishing }
        return follow(c, PaymentActivity::class.java)
    }
    fun pay(p: PaymentActivity): SuccessActivity {
        p.findViewById<View>(R.id.btnPay).performClick()
        waitFor("payment") { p.isFinishing }
        return follow(p, SuccessActivity::class.java)
    }
}

class OrderFlowTest : OrderCase() {
    @Test
    fun checkoutPlacesOrderAndOpensPayment() {
        login(); address(); (16L..24L).forEach { addCart(it) }
        val c = checkout()
        val b = ActivityCheckoutBinding.bind(root(c))
        waitFor("summary") { b.rvItems.findViewHolderForAdapterPosition(0) != null }
        assertEquals(List(9) { "◆ انگشتر طلا طرح مینیمال × ۱ — $price" }, texts(b.rvItems)) // every line laid out
        assertEquals("۷۵,۶۰۰,۰۰۰ تومان", b.tvTotal.text.toString())
        assertEquals(R.drawable.bg_address_selected, res(b.addressesBox.getChildAt(0)))
        b.btnAddAddress.performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        waitFor("dialog") { d.isShowing }
        mapOf(R.id.etName to "سارا", R.id.etPhone to "09351112233", R.id.etCity to "شیراز", R.id.etDetails to "واحد ۳")
            .forEach { (id, t) -> d.findViewById<EditText>(id)!!.setText(t) }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("new address") { b.addressesBox.childCount == 2 }
        assertEquals(listOf("سارا", "شیراز، ،  — واحد ۳", "۰۹۳۵۱۱۱۲۲۳۳"), texts(b.addressesBox.getChildAt(1)))
        b.addressesBox.getChildAt(1).performClick()
        assertEquals(listOf(R.drawable.bg_address_normal, R.drawable.bg_address_selected), (0..1).map { res(b.addressesBox.getChildAt(it)) })
        b.etNote.setText("زنگ بزنید")
        b.btnPlaceOrder.performClick()
        waitFor("order") { c.isFinishing }
        assertTrue(CartStore.lines().isEmpty())
        val p = follow(c, PaymentActivity::class.java)
        val o = detail()
        assertEquals(listOf("سارا", "زنگ بزنید", (16..24).joinToString { "$it×1" }), listOf(o.shippingAddress!!.recipientName, o.note, o.items.joinToString { "${it.productId}×${it.quantity}" }))
        assertEquals(Fmt.toFa(o.invoices[0].invoiceNumber), ActivityPaymentBinding.bind(root(p)).tvInvoiceNumber.text.toString())
    }

    @Test
    fun paymentPaysOnlineAndOpensSuccess() {
        login()
        val p = order()
        val b = ActivityPaymentBinding.bind(root(p))
        assertEquals(listOf(Fmt.toFa(detail().invoices[0].invoiceNumber), price), listOf(b.tvInvoiceNumber.text.toString(), b.tvAmount.text.toString()))
        assertTrue(b.radioOnline.isChecked)
        assertEquals(View.GONE, b.bankInfoCard.visibility)
        b.radioCard.performClick()
        assertEquals(View.VISIBLE, b.bankInfoCard.visibility)
        b.btnCopyCard.performClick()
        assertEquals("6037997512345678", p.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        b.radioOnline.performClick()
        assertEquals(View.GONE, b.bankInfoCard.visibility)
        val s = pay(p)
        val inv = detail().invoices[0]
        assertTrue(inv.paid)
        assertEquals(inv.payments[0].transactionId, s.intent.getStringExtra("transactionId"))
    }

    @Test
    fun successTracksOrderOrGoesHome() {
        login()
        val s = pay(order())
        val o = detail()
        val b = ActivitySuccessBinding.bind(root(s))
        assertEquals(price, b.tvAmount.text.toString())
        assertEquals(Fmt.toFa("شماره تراکنش: ${o.invoices[0].payments[0].transactionId}"), b.tvTransaction.text.toString())
        b.btnTrack.performClick()
        val d = follow(s, OrderDetailActivity::class.java)
        waitFor("order") { ActivityOrderDetailBinding.bind(root(d)).tvOrderNo.text == Fmt.toFa("سفارش #${o.orderId}") }
        val again = start(SuccessActivity::class.java, s.intent)
        again.findViewById<View>(R.id.btnHome).performClick()
        follow(again, MainActivity::class.java)
    }

    @Test
    fun ordersTabListsOrdersAndOpensDetail() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val m = c.get()
        m.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_orders
        val b = FragmentOrdersBinding.bind(m.supportFragmentManager.findFragmentByTag("orders")!!.requireView())
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(b.loginBox.visibility, b.content.visibility))
        login(); pay(order())
        c.pause().resume()
        waitFor("paid order") { b.recycler.adapter!!.itemCount == 1 }
        order()
        pull(b.content)
        waitFor("both rows") { b.recycler.findViewHolderForAdapterPosition(1) != null && !b.content.isRefreshing }
        val rows = (0..1).map { ItemOrderBinding.bind(b.recycler.findViewHolderForAdapterPosition(it)!!.itemView) }
        assertEquals(listOf("در انتظار پرداخت", "در حال آماده‌سازی"), rows.map { it.chipStatus.text.toString() })
        assertEquals(listOf(R.color.warning_soft, R.color.info_soft).map(m::getColor), rows.map { it.chipStatus.chipBackgroundColor!!.defaultColor })
        assertEquals(listOf(View.VISIBLE, View.GONE), rows.map { it.chipPay.visibility })
        rows[0].root.performClick()
        val d = follow(m, OrderDetailActivity::class.java)
        assertEquals(detail().orderId, d.intent.getIntExtra("id", -1))
        // leaving while the tabs still load cancels their requests quietly
        val toasts = ShadowToast.shownToastCount()
        c.pause().resume() // the Orders and Profile tabs ask again
        listOf("home", "categories").forEach { pull(m.supportFragmentManager.findFragmentByTag(it)!!.requireView().findViewById(R.id.swipeRefresh)) }
        c.pause().stop().destroy(); waitFor("the cancelled requests", 100) { true }
        assertEquals(0 to toasts, ShadowLog.getLogsForTag("JewelleryCrash").size to ShadowToast.shownToastCount())
    }

    @Test
    @Config(qualifiers = "h620dp") // the timeline starts inside the viewport, where a ScrollView cuts its rows short
    fun orderDetailShowsOrderAndPays() {
        login(); order()
        val id = detail().orderId
        val c = Robolectric.buildActivity(OrderDetailActivity::class.java, Intent(app, OrderDetailActivity::class.java).putExtra("id", id)).setup()
        val b = ActivityOrderDetailBinding.bind(root(c.get()))
        val inv = { b.rvInvoices.findViewHolderForAdapterPosition(0)?.let { ItemInvoiceBinding.bind(it.itemView) } }
        val steps = { (0 until b.rvTimeline.childCount).map { ItemTimelineBinding.bind(b.rvTimeline.getChildAt(it)) } }
        waitFor("order") { inv() != null && steps().size == 1 }
        assertEquals(listOf("انگشتر طلا طرح مینیمال", "× ۱", price), texts(b.itemsBox))
        assertEquals(listOf(price, "۰ تومان", price), listOf(b.tvTotal, b.tvPaid, b.tvRemaining).map { it.text.toString() })
        assertEquals("مینا رضایی — ۰۹۱۲۱۲۳۴۵۶۷\nتهران، ونک، ملاصدرا — پلاک ۱۲", b.tvAddress.text.toString())
        assertEquals(R.drawable.bg_dot_pending, res(steps()[0].dot))
        c.pause()
        inv()!!.btnPay.performClick()
        pay(follow(c.get(), PaymentActivity::class.java))
        c.resume()
        waitFor("payment") { b.tvPaid.text == price && steps().size == 2 }
        assertEquals("۰ تومان", b.tvRemaining.text.toString())
        assertEquals(listOf(R.drawable.bg_dot_done, R.drawable.bg_dot_pending), steps().map { res(it.dot) })
        assertEquals(listOf("پرداخت شده", detail().invoices[0].payments[0].transactionId), texts(inv()!!.root).run { listOf(get(1), last()) })
    }
}

package ir.zennerex.jewellery

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import ir.zennerex.jewellery.databinding.FragmentProfileBinding
import ir.zennerex.jewellery.network.*
import ir.zennerex.jewellery.store.CartStore
import ir.zennerex.jewellery.store.Session
import ir.zennerex.jewellery.ui.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

abstract class AccountCase : ShopCase() {
    val api get() = ApiClient.service
    fun type(v: View, vararg p: Pair<Int, String>) = p.forEach { (id, s) -> v.findViewById<EditText>(id).setText(s) }
    fun tap(v: View, id: Int) = v.findViewById<View>(id).performClick()
    fun dlg(): AlertDialog { shadowOf(Looper.getMainLooper()).idle(); return ShadowDialog.getLatestDialog() as AlertDialog }
    fun AlertDialog.root(): View = window!!.decorView
    fun AlertDialog.save() = getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    fun profile(m: MainActivity): FragmentProfileBinding {
        m.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_profile
        return FragmentProfileBinding.bind(m.supportFragmentManager.findFragmentByTag("profile")!!.requireView())
    }
    fun ticket(): ApiTicket = runBlocking { api.createTicket(TicketRequest("سفارش", "کجاست؟")).data!!.also { api.replyTicket(it.id, TicketRequest("", "پیگیری")) } }
}

class AccountTest : AccountCase() {
    @Test
    fun loginFromTheProfileTabSavesTheSessionAndOpensMain() {
        val e = login(); Session.clear()
        val main = start(MainActivity::class.java)
        val p = profile(main)
        assertTrue(p.loginBox.isShown)
        p.btnLogin.performClick()
        val l = follow(main, LoginActivity::class.java)
        type(root(l), R.id.etEmail to e, R.id.etPassword to "secret1")
        tap(root(l), R.id.btnLogin)
        waitFor("login") { l.isFinishing }
        assertEquals(e, Session.email)
        val p2 = profile(follow(l, MainActivity::class.java))
        assertEquals(listOf("کاربر آزمون", e), listOf(p2.tvName.text.toString(), p2.tvEmail.text.toString()))
    }

    @Test
    fun registerFromLoginSavesTheSessionAndTheUser() {
        val l = start(LoginActivity::class.java)
        tap(root(l), R.id.tvGoRegister)
        val r = follow(l, RegisterActivity::class.java)
        val e = "n${System.nanoTime()}@mail.test"
        type(root(r), R.id.etName to "مریم", R.id.etEmail to e, R.id.etPassword to "pass12", R.id.etPhone to "09121111111")
        tap(root(r), R.id.btnRegister)
        waitFor("register") { r.isFinishing }
        follow(r, MainActivity::class.java)
        assertEquals("مریم", Session.fullName)
        assertEquals("مریم", runBlocking { api.login(LoginRequest(e, "pass12")) }.data!!.fullName)
    }

    @Test
    fun profileShowsSummaryEditsNameChangesPasswordAndLogsOut() {
        val e = login()
        runBlocking { api.placeOrder(CheckoutRequest(listOf(CartItemRequest(16)),
            api.addAddress(AddressRequest("علی", "0912", "تهران", "", "", null, "پلاک ۱")).data!!.id)) }
        val p = profile(start(MainActivity::class.java))
        waitFor("summary") { p.statOrders.text == "۱" }
        assertEquals(listOf("کاربر آزمون", e, "۱", "۱", "۱"), texts(p.profileContent).take(5))
        p.rowEditProfile.performClick()
        dlg().apply { type(root(), R.id.etName to "نام تازه"); save() }
        waitFor("new name") { p.tvName.text == "نام تازه" }
        p.rowChangePassword.performClick()
        val d = dlg().apply { type(root(), R.id.etCurrent to "secret1", R.id.etNew to "secret2", R.id.etConfirm to "secret2"); save() }
        waitFor("password") { !d.isShowing }
        assertEquals("نام تازه", runBlocking { api.login(LoginRequest(e, "secret2")) }.data!!.fullName)
        p.btnLogout.performClick()
        assertTrue(p.loginBox.isShown && !Session.isLoggedIn)
    }

    @Test
    fun addressesListWithDefaultBadgeAddAndDeleteAfterConfirm() {
        login()
        runBlocking { api.addAddress(AddressRequest("علی", "09120000001", "تهران", "ونک", "ملاصدرا", null, "پلاک ۱")) }
        val a = start(AddressesActivity::class.java)
        val list = a.findViewById<LinearLayout>(R.id.listBox)
        waitFor("list") { list.childCount == 1 }
        tap(root(a), R.id.fabAdd)
        dlg().apply { type(root(), R.id.etName to "رضا", R.id.etPhone to "0917", R.id.etCity to "شیراز", R.id.etDetails to "واحد ۲"); save() }
        waitFor("added") { list.childCount == 2 }
        assertEquals(listOf("علی", "پیش‌فرض", "رضا", "۰۹۱۷"), texts(list.getChildAt(0)).take(2) + texts(list.getChildAt(1)).take(2))
        tap(list.getChildAt(0), R.id.btnDelete)
        dlg().save()
        waitFor("deleted") { list.childCount == 1 }
        assertEquals(listOf("رضا", "پیش‌فرض"), texts(list).take(2))
        assertEquals(listOf("رضا"), runBlocking { api.addresses() }.data!!.map { it.recipientName })
    }

    @Test
    fun wishlistListsHeartedProductsOpensDetailAndAddsToCart() {
        login()
        val d = start(ProductDetailActivity::class.java, Intent(app, ProductDetailActivity::class.java).putExtra("id", 3L))
        waitFor("detail") { d.findViewById<View>(R.id.content).isShown }
        tap(root(d), R.id.btnWishlist)
        waitFor("hearted") { toast() == "به علاقه‌مندی‌ها اضافه شد" }
        val w = start(WishlistActivity::class.java)
        val rv = w.findViewById<RecyclerView>(R.id.recycler)
        val r = row(rv, 0)
        assertEquals("انگشتر طلا طرح گل", texts(r)[0])
        tap(r, R.id.btnAdd)
        assertEquals(1, CartStore.count())
        r.performClick()
        assertEquals(3L, follow(w, ProductDetailActivity::class.java).intent.getLongExtra("id", 0))
    }

    @Test
    fun ticketsListWithReplyCountsNewTicketAndOpenDetail() {
        login(); ticket()
        val a = start(TicketsActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.recycler)
        row(rv, 0)
        tap(root(a), R.id.fabAdd)
        dlg().apply { type(root(), R.id.etTitle to "مرجوعی", R.id.etDesc to "کالا را پس می‌دهم"); save() }
        waitFor("new ticket") { texts(rv).firstOrNull() == "مرجوعی" }
        assertEquals(listOf("مرجوعی", "", "سفارش", "۱ پاسخ"), texts(rv).slice(listOf(0, 4, 5, 9)))
        row(rv, 0).performClick()
        val t = follow(a, TicketDetailActivity::class.java)
        waitFor("detail") { t.findViewById<android.widget.TextView>(R.id.tvTitle).text == "مرجوعی" }
    }

    @Test
    fun ticketDetailShowsTheThreadAndSendsAReply() {
        login()
        val t = start(TicketDetailActivity::class.java, Intent(app, TicketDetailActivity::class.java).putExtra("id", ticket().id))
        val chat = t.findViewById<LinearLayout>(R.id.chatBox)
        waitFor("thread") { chat.childCount == 2 }
        type(root(t), R.id.etReply to "ممنون")
        tap(root(t), R.id.btnSend)
        waitFor("reply") { chat.childCount == 3 }
        assertEquals(listOf("کجاست؟", "پیگیری", "ممنون"), texts(chat).slice(listOf(1, 4, 7)))
    }
}

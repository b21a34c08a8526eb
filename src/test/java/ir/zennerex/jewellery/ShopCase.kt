package ir.zennerex.jewellery

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.RuntimeEnvironment
import ir.zennerex.jewellery.network.ApiClient
import ir.zennerex.jewellery.network.RegisterRequest
import ir.zennerex.jewellery.store.CartStore
import ir.zennerex.jewellery.store.Session
import ir.zennerex.jewellery.util.AuthGuard
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import shopserver.ShopServer

/** One shop stand-in per JVM, on a free loopback port; the app's origin points at it. */
object Shop {
    val server = ShopServer()
    val port = server.start().also { System.setProperty("shop.origin", "http://127.0.0.1:$it/") }
}

/** Shared setup of the app's tests: the stand-in, a clean session and cart, and screen helpers. */
@RunWith(RobolectricTestRunner::class)
abstract class ShopCase {
    val app get() = RuntimeEnvironment.getApplication() as JewelleryApp

    @Before
    fun cleanState() {
        Shop.port
        Session.init(app); CartStore.init(app)
        Session.clear(); CartStore.clear()
        while (AuthGuard.handleIfExpired(app)) Unit // drops the 401 marks that an earlier test left
    }

    /** Idles the main looper, letting [ms] of its clock pass, until [cond] holds. */
    fun waitFor(what: String, ms: Long = 0, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    fun <T : Activity> start(cls: Class<T>, intent: android.content.Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Starts the activity that [from] asked for, as the system would, after checking its class. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val next = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started")
        assertEquals(cls.name, next.component?.className)
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    /** Every text that the visible views under [v] show, in order. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun res(v: View) = shadowOf(v.background).createdFromResId

    /** Whether [v] is laid out and wholly inside what the screen shows. */
    fun whole(v: View) = Rect().let { v.isShown && v.getGlobalVisibleRect(it) && it.width() == v.width && it.height() == v.height }

    fun root(a: Activity): View = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    fun row(rv: RecyclerView, i: Int): View {
        rv.scrollToPosition(i); waitFor("row $i") { rv.findViewHolderForAdapterPosition(i) != null }
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Pulls to refresh: calls the listener that the layout keeps, as its swipe would. */
    fun pull(s: SwipeRefreshLayout) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(s) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Registers a user on the stand-in and logs the app in as them. */
    fun login(email: String = "u${System.nanoTime()}@mail.test", password: String = "secret1"): String {
        val u = runBlocking { ApiClient.service.register(RegisterRequest("کاربر آزمون", email, password)) }.data!!
        Session.save(u.token, u.id, u.fullName, u.email)
        return email
    }
}

package ir.zennerex.jewellery.util

import android.content.Context
import android.content.Intent
import android.widget.Toast
import ir.zennerex.jewellery.store.Session
import ir.zennerex.jewellery.ui.LoginActivity
import java.util.concurrent.atomic.AtomicInteger

/** Ends the session once an /api/account call has answered 401. */
object AuthGuard {
    /** 401 answers whose error path has not run yet: two screens can fail at once. */
    private val expired = AtomicInteger(0)

    /** Called from OkHttp's threads. */
    fun markExpired() { expired.incrementAndGet() }

    /** True when the session had expired: it is ended and login is opened, once, instead of an error. */
    fun handleIfExpired(context: Context): Boolean {
        if (expired.getAndUpdate { maxOf(it - 1, 0) } == 0) return false
        if (!Session.isLoggedIn) return true // another 401's error path has already ended it
        Session.clear()
        Toast.makeText(context, "نشست شما منقضی شده است؛ دوباره وارد شوید", Toast.LENGTH_LONG).show()
        context.startActivity(Intent(context, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }
}

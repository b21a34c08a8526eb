package ir.zennerex.jewellery.util

import android.content.Context
import android.content.Intent
import android.widget.Toast
import ir.zennerex.jewellery.store.Session
import ir.zennerex.jewellery.ui.LoginActivity
import java.util.concurrent.atomic.AtomicBoolean

/** Ends the session once an /api/account call has answered 401. */
object AuthGuard {
    private val expired = AtomicBoolean(false)

    /** Called from OkHttp's threads. */
    fun markExpired() = expired.set(true)

    /** True when the session had expired: it is ended and login is opened instead of an error. */
    fun handleIfExpired(context: Context): Boolean {
        if (!expired.getAndSet(false)) return false
        Session.clear()
        Toast.makeText(context, "نشست شما منقضی شده است؛ دوباره وارد شوید", Toast.LENGTH_LONG).show()
        context.startActivity(Intent(context, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }
}

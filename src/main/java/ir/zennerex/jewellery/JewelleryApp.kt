package ir.zennerex.jewellery

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AlertDialog
import java.io.PrintWriter
import java.io.StringWriter

class JewelleryApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // The previous handler is kept so the crash still ends through it, 1.5 seconds later,
        // after the dialog has had time to appear.
        val default = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            Log.e("JewelleryCrash", "UNCAUGHT", e)
            // Failures while reporting are swallowed so they cannot replace the original
            // exception.
            try { report(applicationContext, e) } catch (_: Exception) {}
            // اجازه بده دیالوگ دیده شه بعد پاکش کن
            Handler(Looper.getMainLooper()).postDelayed({
                default?.uncaughtException(thread, e)
            }, 1500)
        }
    }

    companion object {
        fun report(context: Context, t: Throwable) {
            val sw = StringWriter()
            t.printStackTrace(PrintWriter(sw))
            val msg = t.javaClass.name + "\n" + (t.message ?: "") + "\n\n" + sw.toString()
            // Dialogs must be shown on the main thread; if showing fails, the full text is logged
            // instead.
            Handler(Looper.getMainLooper()).post {
                try {
                    AlertDialog.Builder(context)
                        .setTitle("خطای برنامه")
                        .setMessage(msg.take(3500))
                        .setCancelable(false)
                        .setPositiveButton("باشه") { d, _ -> d.dismiss() }
                        .show()
                } catch (e: Exception) {
                    Log.e("JewelleryApp", msg)
                }
            }
        }
    }
}

package ir.zennerex.jewellery

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AlertDialog
import java.io.PrintWriter
import java.io.StringWriter

class JewelleryApp : Application() {

    /** The screen in front, whose window the crash dialog needs; null while none is resumed. */
    private var shown: Activity? = null

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(a: Activity) { shown = a }
            override fun onActivityPaused(a: Activity) { if (shown === a) shown = null }
            override fun onActivityCreated(a: Activity, state: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        // The previous handler is kept so the crash still ends through it, 1.5 seconds later,
        // after the dialog has had time to appear; a crash of the main thread, whose message loop
        // has already ended and would run nothing posted to it, ends through it at once.
        val default = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            Log.e("JewelleryCrash", "UNCAUGHT", e)
            // Failures while reporting are swallowed so they cannot replace the original
            // exception.
            try { report(shown ?: applicationContext, e) } catch (_: Exception) {}
            // اجازه بده دیالوگ دیده شه بعد پاکش کن
            if (thread === Looper.getMainLooper().thread) default?.uncaughtException(thread, e)
            else Handler(Looper.getMainLooper()).postDelayed({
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

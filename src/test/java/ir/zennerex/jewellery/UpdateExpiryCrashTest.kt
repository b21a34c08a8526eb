package ir.zennerex.jewellery

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.PackageInfoCompat
import com.sun.net.httpserver.HttpServer
import ir.zennerex.jewellery.network.ApiClient
import ir.zennerex.jewellery.store.Session
import ir.zennerex.jewellery.ui.LoginActivity
import ir.zennerex.jewellery.ui.MainActivity
import ir.zennerex.jewellery.ui.SplashActivity
import ir.zennerex.jewellery.ui.WishlistActivity
import ir.zennerex.jewellery.util.AppUpdater
import ir.zennerex.jewellery.util.AuthGuard
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException

class UpdateExpiryCrashTest : ShopCase() {
    /**
     * Version code 2 is newer than the installed 1. Extra Boolean fields stay Boolean, and all
     * other values are stored as strings.
     */
    private fun newer(vararg kv: Pair<String, Any>, block: () -> Unit) {
        val old = Shop.server.appVersion
        Shop.server.appVersion = old.deepCopy().apply {
            addProperty("versionCode", 2); addProperty("versionName", "1.1")
            kv.forEach { (k, v) -> if (v is Boolean) addProperty(k, v) else addProperty(k, v.toString()) }
        }
        // The original version is restored even if the block fails.
        try { block() } finally { Shop.server.appVersion = old }
    }

    private fun dialog(): AlertDialog {
        waitFor("the update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun splash(): Pair<SplashActivity, AlertDialog> {
        val a = start(SplashActivity::class.java)
        // setup() already runs past the 1.5 s delay; idle without moving the clock toward the 3.5 s guard
        val end = System.currentTimeMillis() + 15000
        // Polls for the dialog for up to 15 seconds of real time.
        while (ShadowDialog.getLatestDialog()?.isShowing != true && System.currentTimeMillis() < end) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        return a to dialog()
    }

    private fun AlertDialog.btn(id: Int) = findViewById<Button>(id)!!
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun newerVersionShowsDialogAndUpdateDownloadsAndStartsInstall() = newer("myketUrl" to "https://store.test/m", "googlePlayUrl" to "https://store.test/g") {
        val (splash, d) = splash()
        // The version name is shown with Persian digits.
        assertEquals(listOf("نسخه جدید: ۱.۱", "بهبود کارایی و رفع اشکالات"), listOf(R.id.tvNewVersion, R.id.tvNotes).map { d.findViewById<TextView>(it)!!.text.toString() })
        assertEquals(View.VISIBLE, d.btn(R.id.btnLater).visibility)
        idle(3000) // the 3.5 s splash guard must leave the dialog up
        assertTrue(d.isShowing); assertFalse(splash.isFinishing)
        d.btn(R.id.btnStores).performClick()
        // Of the two store URLs given, the one under myketUrl is opened.
        assertEquals("https://store.test/m", shadowOf(splash).nextStartedActivity.dataString)
        d.btn(R.id.btnUpdate).performClick()
        val bar = d.findViewById<ProgressBar>(R.id.progressBar)!!
        val pct = d.findViewById<TextView>(R.id.tvPercent)!!
        waitFor("the download") { splash.isFinishing }
        assertEquals(100, bar.progress); assertEquals("۱۰۰٪", pct.text.toString())
        // The main screen is started before the install intent, so follow consumes it first.
        follow(splash, MainActivity::class.java)
        val install = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The downloaded APK is offered through the app's file provider under updates/.
        assertEquals("content://ir.zennerex.jewellery.fileprovider/updates/app-update.apk", install.dataString)
    }

    @Test
    fun laterOpensMainAndStoreButtonNeedsAUrl() = newer {
        val (splash, d) = splash()
        // With no store URL, the store button is hidden.
        assertEquals(View.GONE, d.btn(R.id.btnStores).visibility)
        d.btn(R.id.btnLater).performClick()
        assertFalse(d.isShowing)
        follow(splash, MainActivity::class.java)
    }

    @Test
    fun forcedUpdateHidesLaterAndReopensAfterAFailedDownload() = newer("forceUpdate" to true) {
        val (splash, d) = splash()
        // A forced update cannot be cancelled and offers no Later button.
        assertFalse(shadowOf(d).isCancelable)
        assertEquals(View.GONE, d.btn(R.id.btnLater).visibility)
        Shop.server.stop()
        try {
            d.btn(R.id.btnUpdate).performClick()
            // Cancel is hidden while a forced download runs.
            assertEquals(View.GONE, d.btn(R.id.btnCancel).visibility)
            // The failed download replaces the dialog with a new one.
            waitFor("the dialog again") { ShadowDialog.getLatestDialog() !== d && ShadowDialog.getLatestDialog().isShowing }
        } finally { Shop.server.start() }
        assertEquals("دانلود ناموفق بود؛ دوباره تلاش کنید", toast())
        val again = dialog()
        assertEquals(View.GONE, again.btn(R.id.btnLater).visibility)
        // Even past the splash guard, the forced dialog keeps the splash screen open.
        idle(4000)
        assertFalse(splash.isFinishing)
    }

    @Test
    fun checkForUpdateOnlyForANewerVersionAndNullOnFailure() {
        AppUpdater.init(app)
        assertEquals(1L, PackageInfoCompat.getLongVersionCode(app.packageManager.getPackageInfo(app.packageName, 0)))
        assertNull(runBlocking { AppUpdater.checkForUpdate() })
        newer { assertEquals("1.1", runBlocking { AppUpdater.checkForUpdate() }?.versionName) }
        Shop.server.stop()
        try { newer { assertNull(runBlocking { AppUpdater.checkForUpdate() }) } } finally { Shop.server.start() }
    }

    @Test
    fun downloadReportsRisingProgressAndNullOnFailure() {
        val info = runBlocking { ApiClient.service.appVersion() }.data!!
        val seen = mutableListOf<Int>()
        val apk = runBlocking { AppUpdater.download(app, info) { seen += it } }!!
        // The saved file is exactly the advertised size.
        assertEquals(info.fileSize, apk.length())
        // Progress starts at 0, ends at 100 and never falls.
        assertEquals(0, seen.first()); assertEquals(100, seen.last()); assertEquals(seen.sorted(), seen)
        // A URL that does not exist gives null.
        assertNull(runBlocking { AppUpdater.download(app, info.copy(downloadUrl = info.downloadUrl + "x")) {} })
    }

    @Test
    fun unknownTokenOnAccountScreensEndsSessionAndOpensLoginOnce() {
        Session.save("expired-token", "1", "کاربر", "x@mail.test")
        val m = start(MainActivity::class.java) // its Orders and Profile tabs ask at once
        val w = start(WishlistActivity::class.java)
        // Progress bars of the orders tab and the wishlist screen, which both fail with the
        // unknown token.
        val busy = listOf(m.supportFragmentManager.findFragmentByTag("orders")!!.requireView(), root(w)).map { it.findViewById<View>(R.id.progress) }
        waitFor("every error path") { !Session.isLoggedIn && busy.none { it.visibility == View.VISIBLE } }
        // Although several requests fail, exactly one expiry toast is shown.
        assertEquals(1 to "نشست شما منقضی شده است؛ دوباره وارد شوید", ShadowToast.shownToastCount() to toast())
        follow(w, LoginActivity::class.java)
        // Only the wishlist screen opens login, and the main screen starts nothing.
        assertNull(shadowOf(m).nextStartedActivity)
    }

    @Test
    fun only401UnderAccountMarksAndTheMarkIsHandledOnce() {
        Shop.server.stop()
        // A raw HTTP server on the shop's port answers 401 to every request.
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), Shop.port), 0)
        s.createContext("/") { it.sendResponseHeaders(401, -1); it.close() }
        s.start()
        try {
            val e = runCatching { runBlocking { ApiClient.service.home() } }.exceptionOrNull() as HttpException
            assertEquals(401, e.code())
            // A 401 from the home request leaves no mark.
            assertFalse(AuthGuard.handleIfExpired(app))
            runCatching { runBlocking { ApiClient.service.wishlist() } }
            // A 401 from the wishlist leaves a mark, which is handled once, and the next call
            // finds none.
            assertTrue(AuthGuard.handleIfExpired(app))
            assertFalse(AuthGuard.handleIfExpired(app))
        } finally { s.stop(0); Shop.server.start() }
    }

    @Test
    fun uncaughtExceptionIsReportedThenEndsThroughPreviousHandler() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        var ended: Throwable? = null
        // Records what reaches the previous handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> ended = e }
        try {
            app.onCreate() // the app installs its handler over this test's recorder
            start(LoginActivity::class.java) // the screen in front, whose window the dialog takes
            Thread { throw IllegalStateException("boom") }.apply { start(); join() }
            // The dialog shows the exception class, its message and then the stack.
            assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.startsWith("java.lang.IllegalStateException\nboom\n"))
            // While the dialog is up, the previous handler has not been called.
            assertNull(ended)
            // After 1500 ms of looper time, the crash passes on to the previous handler.
            waitFor("the previous handler", 1500) { ended != null }
            assertEquals("boom", ended!!.message)
            // the main thread's loop has ended with its crash, so nothing waits on it
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Looper.getMainLooper().thread, RuntimeException("main"))
            // The main thread's crash reaches the recorder directly, without a dialog.
            assertEquals("main", ended!!.message)
        } finally { Thread.setDefaultUncaughtExceptionHandler(before) }
    }
}

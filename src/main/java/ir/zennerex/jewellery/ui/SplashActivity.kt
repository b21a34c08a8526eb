/*
 * Plays a staged intro animation on launch, asks AppUpdater for a newer version, and then hands
 * off to MainActivity. onCreate starts the animation, a 3.5 s fallback timer, and a coroutine that
 * checks for updates after 1.5 s with a 4 s limit. When an update is found, updateInfo is set so
 * the fallback timer stands down, and a dialog offers a download, a store link or, unless the
 * update is forced, skipping it. The download path swaps the dialog's content for a progress view
 * and then installs, retries or moves on. Each move to MainActivity goes through goNext, which the
 * navigating flag lets run at most once.
 */
package ir.zennerex.jewellery.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.databinding.ActivitySplashBinding
import ir.zennerex.jewellery.network.AppVersionInfo
import ir.zennerex.jewellery.store.CartStore
import ir.zennerex.jewellery.store.Session
import ir.zennerex.jewellery.util.AppUpdater
import ir.zennerex.jewellery.util.Fmt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * اسپلش با انیمیشن معرفی + چک آپدیت قبل از ورود.
 */
class SplashActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySplashBinding
    /**
     * Set by the first goNext call. The timer, the timeout and the dialog buttons can all call
     * goNext, and later calls must not start MainActivity again.
     */
    private var navigating = false
    /**
     * Non-null once an update was found. The 3.5 s timer reads it so it does not leave while the
     * update dialog is up.
     */
    private var updateInfo: AppVersionInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stores and the updater are set up here, before any layout or coroutine uses them.
        Session.init(this)
        CartStore.init(this)
        AppUpdater.init(this)

        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        playIntro()

        // Hard guard: navigate after 3.5s unless the update dialog is up (never hang on splash!)
        Handler(mainLooper).postDelayed({ if (updateInfo == null) goNext() }, 3500)

        // Check for updates after animations, with timeout
        lifecycleScope.launch {
            // Waiting 1.5 s lets the intro run first. The update check then has until about 5.5 s,
            // but the 3.5 s timer navigates earlier if no update has been found by then.
            delay(1500)
            // checkUpdate returns Unit, so withTimeoutOrNull yields null only when the 4 s limit
            // expires, not when the check finishes without an update.
            val result = withTimeoutOrNull(4000L) { checkUpdate() }
            if (result == null) goNext() // timed out — proceed
        }
    }

    private fun playIntro() {
        // Offsets are given in dp and multiplied by density. For example, -50 dp at density 2.0
        // becomes -100 px.
        val d = resources.displayMetrics.density

        // Start states
        binding.ivCrown.alpha = 0f
        // Views start hidden or shrunk so they do not appear in their final state while their
        // animators wait out a start delay.
        binding.ivCrown.translationY = -50f * d
        binding.ivBadge.alpha = 0f
        binding.ivBadge.scaleX = 0.3f
        binding.ivBadge.scaleY = 0.3f
        binding.tvYasmah.alpha = 0f
        binding.tvGold.alpha = 0f
        binding.divider.scaleX = 0f
        binding.tvTagline.alpha = 0f

        // 1. Crown drops from above
        val crownY = ObjectAnimator.ofFloat(binding.ivCrown, View.TRANSLATION_Y, -50f * d, 0f).apply {
            duration = 550; interpolator = OvershootInterpolator(1.2f)
        }
        val crownA = ObjectAnimator.ofFloat(binding.ivCrown, View.ALPHA, 0f, 1f).apply { duration = 350 }

        // 2. Badge zooms in
        val badgeX = ObjectAnimator.ofFloat(binding.ivBadge, View.SCALE_X, 0.3f, 1f).apply {
            duration = 600; startDelay = 260; interpolator = OvershootInterpolator(1.8f)
        }
        val badgeY = ObjectAnimator.ofFloat(binding.ivBadge, View.SCALE_Y, 0.3f, 1f).apply {
            duration = 600; startDelay = 260; interpolator = OvershootInterpolator(1.8f)
        }
        val badgeA = ObjectAnimator.ofFloat(binding.ivBadge, View.ALPHA, 0f, 1f).apply {
            duration = 300; startDelay = 260 }

        // 3. Yasmah slides up
        val yasmahA = ObjectAnimator.ofFloat(binding.tvYasmah, View.ALPHA, 0f, 1f).apply {
            duration = 550; startDelay = 620 }
        val yasmahY = ObjectAnimator.ofFloat(binding.tvYasmah, View.TRANSLATION_Y, 14f * d, 0f).apply {
            duration = 550; startDelay = 620 }

        // 4. Gold slides up
        val goldA = ObjectAnimator.ofFloat(binding.tvGold, View.ALPHA, 0f, 1f).apply {
            duration = 550; startDelay = 800 }
        val goldY = ObjectAnimator.ofFloat(binding.tvGold, View.TRANSLATION_Y, 12f * d, 0f).apply {
            duration = 550; startDelay = 800 }

        // 5. Divider + tagline
        val divW = ObjectAnimator.ofFloat(binding.divider, View.SCALE_X, 0f, 1f).apply {
            duration = 500; startDelay = 1000 }
        val tagA = ObjectAnimator.ofFloat(binding.tvTagline, View.ALPHA, 0f, 1f).apply {
            duration = 500; startDelay = 1150 }

        // 6. Gentle logo wobble
        val wobble = ObjectAnimator.ofFloat(binding.ivBadge, View.ROTATION, -10f, 10f, -10f).apply {
            duration = 1300; startDelay = 1000 }

        // All animators are tied to start at the same moment, and the staggering comes only from
        // each one's startDelay: crown 0–550 ms, badge 260–860, title 620–1170, gold 800–1350,
        // divider 1000–1500, tagline 1150–1650, wobble 1000–2300.
        AnimatorSet().apply {
            playTogether(crownY, crownA)
            play(badgeX).with(crownY); play(badgeY).with(badgeX); play(badgeA).with(badgeX)
            play(yasmahA).with(yasmahY)
            play(goldA).with(goldY)
            play(divW).with(goldA)
            play(tagA).with(divW)
            play(wobble).with(tagA)
            start()
        }
    }

    /**
     * updateInfo is stored before the dialog is shown so the fallback timer sees it. With no
     * update, the app proceeds straight to MainActivity.
     */
    suspend fun checkUpdate() {
        val info = AppUpdater.checkForUpdate()
        if (info != null) { updateInfo = info; showUpdateDialog(info) } else goNext()
    }

    private fun showUpdateDialog(info: AppVersionInfo) {
        val v = LayoutInflater.from(this).inflate(R.layout.dialog_update, null)
        Glide.with(this).load("file:///android_asset/logo_yasmah.jpg").into(v.findViewById<ImageView>(R.id.imgLogo))
        v.findViewById<TextView>(R.id.tvNewVersion).text =
            Fmt.toFa("نسخه جدید: ${info.versionName}")
        // Missing release notes show as empty text.
        v.findViewById<TextView>(R.id.tvNotes).text = info.releaseNotes ?: ""

        val dialog = AlertDialog.Builder(this).setView(v).create()
        // A transparent window background lets the custom layout draw its own shape without the
        // default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // For a forced update, back presses and outside taps cannot dismiss the dialog and the
        // Later button is hidden, so the only ways out are downloading or opening a store.
        dialog.setCancelable(!info.forceUpdate)

        val btnUpdate = v.findViewById<Button>(R.id.btnUpdate)
        val btnLater = v.findViewById<Button>(R.id.btnLater)
        val btnStores = v.findViewById<Button>(R.id.btnStores)
        btnLater.visibility = if (info.forceUpdate) View.GONE else View.VISIBLE

        btnUpdate.setOnClickListener { startDownload(dialog, info) }
        btnLater.setOnClickListener { dialog.dismiss(); goNext() }

        // The first non-null link wins, in the order Cafe Bazaar, Myket, Google Play. With none,
        // the store button is hidden.
        val marketUrl = info.cafeBazaarUrl ?: info.myketUrl ?: info.googlePlayUrl
        btnStores.visibility = if (marketUrl != null) View.VISIBLE else View.GONE
        btnStores.setOnClickListener {
            // Failures such as no installed app being able to open the link are ignored, and the
            // dialog stays as it is.
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl))) } catch (_: Exception) {}
        }
        dialog.show()
    }

    /**
     * The same dialog is reused by replacing its content view with the progress layout, so
     * dismissing it later closes the progress view.
     */
    private fun startDownload(dialog: AlertDialog, info: AppVersionInfo) {
        val v = LayoutInflater.from(this).inflate(R.layout.dialog_update_progress, null)
        val bar = v.findViewById<ProgressBar>(R.id.progressBar)
        val pct = v.findViewById<TextView>(R.id.tvPercent)
        val size = v.findViewById<TextView>(R.id.tvSize)
        val tvTitle = v.findViewById<TextView>(R.id.tvTitle)
        val btnCancel = v.findViewById<Button>(R.id.btnCancel)

        // Size is shown in whole megabytes by integer division. For example, 15,728,640 bytes
        // gives 15, and anything under 1,048,576 gives 0. A size of 0 or less shows nothing.
        size.text = if (info.fileSize > 0) Fmt.toFa("(حجم: ${info.fileSize/1024/1024} مگابایت)") else ""
        dialog.setCancelable(false); dialog.setContentView(v)
        tvTitle.text = getString(R.string.downloading_update)
        // Cancel only sets this flag and leaves. The download keeps running, and its result is
        // then ignored.
        var cancelled = false
        btnCancel.visibility = if (info.forceUpdate) View.GONE else View.VISIBLE
        btnCancel.setOnClickListener { cancelled = true; dialog.dismiss(); goNext() }

        lifecycleScope.launch {
            // Progress updates go through runOnUiThread so they touch the views on the main
            // thread, whatever thread the callback runs on.
            val apk = AppUpdater.download(this@SplashActivity, info) { p ->
                runOnUiThread { bar.progress = p; pct.text = Fmt.toFa("$p٪") }
            }
            if (!cancelled) {
                if (apk != null && apk.exists()) {
                    tvTitle.text = getString(R.string.install_started)
                    AppUpdater.install(this@SplashActivity, apk)
                    // After a forced update the app stays on the splash while the installer runs.
                    // An optional update continues to MainActivity.
                    if (info.forceUpdate) dialog.dismiss() else { dialog.dismiss(); goNext() }
                } else {
                    dialog.dismiss()
                    Toast.makeText(this@SplashActivity,
                        "دانلود ناموفق بود؛ دوباره تلاش کنید", Toast.LENGTH_LONG).show()
                    // On failure, a forced update reopens the first dialog so the user can retry.
                    // Otherwise the app moves on.
                    if (!info.forceUpdate) goNext() else showUpdateDialog(info)
                }
            }
        }
    }

    /**
     * Only the first call has any effect. finish removes the splash so Back from MainActivity does
     * not return here.
     */
    private fun goNext() {
        if (navigating) return
        navigating = true
        startActivity(Intent(this, MainActivity::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }
}

/*
 * Shows a completed payment: reads the transaction id, amount and order id from the launching
 * Intent, formats them with Fmt, and plays entry animations. There are two exits, one to the
 * order's detail page and one back to MainActivity, and each finishes this activity.
 */
package ir.zennerex.jewellery.ui

import android.content.Intent
import android.os.Bundle
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.databinding.ActivitySuccessBinding
import ir.zennerex.jewellery.util.Fmt

/** Payment success confirmation with checkmark animation */
class SuccessActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivitySuccessBinding.inflate(layoutInflater)
        setContentView(b.root)

        val transactionId = intent.getStringExtra("transactionId").orEmpty()
        // Missing extras fall back to an empty id, a 0.0 amount and an order id of -1.
        val amount = intent.getDoubleExtra("amount", 0.0)
        val orderId = intent.getIntExtra("orderId", -1)

        b.tvAmount.text = Fmt.price(amount)
        b.tvTransaction.text = Fmt.toFa("شماره تراکنش: $transactionId")

        b.btnTrack.setOnClickListener {
            // orderId is passed unchanged, so -1 reaches OrderDetailActivity when the extra was
            // missing.
            startActivity(Intent(this, OrderDetailActivity::class.java).putExtra("id", orderId))
            finish()
        }
        b.btnHome.setOnClickListener {
            // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing MainActivity in the
            // task instead of stacking another copy on top.
            startActivity(Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }

        // Checkmark animation
        b.checkCircle.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_bounce))
        b.tvTitle.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in))
        b.btnTrack.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up))
    }
}

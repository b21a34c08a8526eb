/*
 * Runs a sign-up screen that checks name, email and password on the device, then sends a
 * registration request from the activity's lifecycle coroutine scope. On a successful response it
 * stores the returned token and user details in Session, opens MainActivity and closes itself. On
 * a failed response or exception it shows a toast and stays open. The loading flag, progress bar
 * and disabled button are set before the request and reset in finally, so a second tap cannot
 * start another request while one is pending.
 */
package ir.zennerex.jewellery.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.databinding.ActivityRegisterBinding
import ir.zennerex.jewellery.network.ApiClient
import ir.zennerex.jewellery.network.RegisterRequest
import ir.zennerex.jewellery.store.Session
import kotlinx.coroutines.launch

class RegisterActivity : AppCompatActivity() {
    private lateinit var binding: ActivityRegisterBinding
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        Glide.with(this).load("file:///android_asset/logo_yasmah.jpg").into(binding.imgLogo)
        binding.btnRegister.setOnClickListener { doRegister() }
        binding.tvGoLogin.setOnClickListener {
            finish()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    private fun doRegister() {
        val name = binding.etName.text.toString().trim()
        val email = binding.etEmail.text.toString().trim()
        // The password is not trimmed, so leading or trailing spaces count toward the
        // six-character minimum: "  abcd" passes.
        val pass = binding.etPassword.text.toString()
        val phone = binding.etPhone.text.toString().trim()

        // Phone is optional, so it is left out of the required-field check.
        if (name.isEmpty() || email.isEmpty() || pass.isEmpty()) {
            Toast.makeText(this, "نام، ایمیل و رمز عبور الزامی است", Toast.LENGTH_SHORT).show(); return
        }
        if (pass.length < 6) {
            Toast.makeText(this, "رمز عبور باید حداقل ۶ کاراکتر باشد", Toast.LENGTH_SHORT).show(); return
        }
        // This guard comes after validation, so a repeat tap still shows validation toasts but
        // never sends a second request.
        if (loading) return
        loading = true
        binding.progress.visibility = View.VISIBLE
        binding.btnRegister.isEnabled = false

        lifecycleScope.launch {
            try {
                // An empty phone field is sent as null, not as an empty string.
                val resp = ApiClient.service.register(
                    RegisterRequest(name, email, pass, phone.takeIf { it.isNotEmpty() })
                )
                // Both the success flag and the data are needed: a successful response with null
                // data shows the error toast.
                if (resp.success && resp.data != null) {
                    val r = resp.data
                    Session.save(r.token, r.id, r.fullName, r.email)
                    Toast.makeText(this@RegisterActivity, "خوش آمدید ${r.fullName}", Toast.LENGTH_SHORT).show()
                    startActivity(Intent(this@RegisterActivity, MainActivity::class.java))
                    // Finishing after startActivity removes the register screen from the back
                    // stack.
                    finish()
                } else {
                    Toast.makeText(this@RegisterActivity, resp.message ?: "ثبت‌نام ناموفق بود", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                // Every exception thrown by the call maps to this one generic connection message.
                Toast.makeText(this@RegisterActivity, "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show()
            } finally {
                // This runs on every outcome, so the button is enabled again after a failure so
                // the user can retry.
                loading = false
                binding.progress.visibility = View.GONE
                binding.btnRegister.isEnabled = true
            }
        }
    }
}

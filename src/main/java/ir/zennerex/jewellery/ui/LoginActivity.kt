package ir.zennerex.jewellery.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ir.zennerex.jewellery.databinding.ActivityLoginBinding
import ir.zennerex.jewellery.network.ApiClient
import ir.zennerex.jewellery.network.LoginRequest
import ir.zennerex.jewellery.store.Session
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnLogin.setOnClickListener { doLogin() }
        binding.tvGoRegister.setOnClickListener { startActivity(Intent(this, RegisterActivity::class.java)) }
        binding.tvGuest.setOnClickListener { finish() }
    }

    private fun doLogin() {
        val email = binding.etEmail.text.toString().trim()
        val pass = binding.etPassword.text.toString()
        if (email.isEmpty() || pass.isEmpty()) {
            Toast.makeText(this, "ایمیل و رمز عبور را وارد کنید", Toast.LENGTH_SHORT).show(); return
        }
        if (loading) return
        loading = true
        binding.progress.visibility = View.VISIBLE
        binding.btnLogin.isEnabled = false

        lifecycleScope.launch {
            try {
                val resp = ApiClient.service.login(LoginRequest(email, pass))
                if (resp.success && resp.data != null) {
                    val r = resp.data
                    Session.save(r.token, r.id, r.fullName, r.email)
                    Toast.makeText(this@LoginActivity, "خوش آمدید ${r.fullName}", Toast.LENGTH_SHORT).show()
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    finish()
                } else {
                    Toast.makeText(this@LoginActivity, resp.message ?: "ورود ناموفق بود", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@LoginActivity, "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show()
            } finally {
                loading = false
                binding.progress.visibility = View.GONE
                binding.btnLogin.isEnabled = true
            }
        }
    }
}

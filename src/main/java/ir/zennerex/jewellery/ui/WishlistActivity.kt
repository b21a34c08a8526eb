/*
 * Shows the user's wishlist as a two-column product grid and fetches it from the API each time the
 * screen resumes. onCreate builds the binding and a ProductAdapter whose two callbacks open a
 * product's details or add it to CartStore. load() then runs in lifecycleScope: it shows the
 * progress bar, submits the returned items and shows or hides the empty placeholder. An exception
 * goes to AuthGuard first, and the network-error toast appears only when AuthGuard reports it did
 * not handle it.
 */
package ir.zennerex.jewellery.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.databinding.ActivityWishlistBinding
import ir.zennerex.jewellery.network.ApiClient
import ir.zennerex.jewellery.store.CartStore
import ir.zennerex.jewellery.ui.adapters.ProductAdapter
import ir.zennerex.jewellery.util.AuthGuard
import kotlinx.coroutines.launch

/** لیست علاقه‌مندی‌ها. */
class WishlistActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWishlistBinding
    private lateinit var adapter: ProductAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWishlistBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnBack.setOnClickListener { finish() }

        // The first callback opens ProductDetailActivity with the product id under the "id" extra;
        // the second adds the product to the cart and confirms with a toast.
        adapter = ProductAdapter(
            { p -> startActivity(Intent(this, ProductDetailActivity::class.java).putExtra("id", p.id)) },
            { p -> CartStore.add(p.id, p.title, p.price, p.image); Toast.makeText(this, R.string.added_to_cart, Toast.LENGTH_SHORT).show() },
        )
        binding.recycler.layoutManager = GridLayoutManager(this, 2)
        binding.recycler.adapter = adapter
        binding.recycler.layoutAnimation = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_fall)
    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than in onCreate fetches the list again each time the screen comes
        // back to the foreground.
        load()
    }

    private fun load() {
        binding.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val res = ApiClient.service.wishlist()
                // When success is false or data is null, the current list and empty box stay as
                // they are and no message is shown.
                if (res.success && res.data != null) {
                    val items = res.data
                    // The animation is scheduled in the commit callback so it plays only after the
                    // adapter has taken the new list.
                    adapter.submitList(items) {
                        binding.recycler.scheduleLayoutAnimation()
                    }
                    binding.emptyBox.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                }
            } catch (e: Exception) {
                if (!AuthGuard.handleIfExpired(this@WishlistActivity)) {
                    Toast.makeText(this@WishlistActivity, R.string.network_error, Toast.LENGTH_LONG).show()
                }
            } finally {
                // Runs after success, after an unusable response and after an error alike, so the
                // spinner never stays visible.
                binding.progress.visibility = View.GONE
            }
        }
    }
}

/*
 * Shows one product fetched by the "id" extra and lets the user choose a quantity, add it to the
 * cart, buy it at once, toggle the wishlist and open related products. onCreate wires the buttons
 * and calls load, which fetches the product, stores it in product and passes it to bind. Wishlist
 * state is fetched only when Session reports a logged-in user. The product field is shared state:
 * the wishlist and cart actions return early while it is null, and the plus button uses a cap of
 * 99 until it is set.
 */
package ir.zennerex.jewellery.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.databinding.ActivityProductDetailBinding
import ir.zennerex.jewellery.network.ApiClient
import ir.zennerex.jewellery.network.ProductDetail
import ir.zennerex.jewellery.store.CartStore
import ir.zennerex.jewellery.store.Session
import ir.zennerex.jewellery.ui.adapters.GalleryAdapter
import ir.zennerex.jewellery.ui.adapters.ProductAdapter
import ir.zennerex.jewellery.util.AuthGuard
import ir.zennerex.jewellery.util.Fmt
import ir.zennerex.jewellery.util.ImageUtils
import kotlinx.coroutines.launch

/**
 * صفحهٔ جزئیات محصول — گالری چند تصویره، قیمت، موجودی، تعداد، افزودن به سبد،
 * خرید فوری و محصولات مرتبط.
 */
class ProductDetailActivity : AppCompatActivity() {

    private lateinit var b: ActivityProductDetailBinding
    private var product: ProductDetail? = null
    /**
     * Kept between 1 and the stock cap by the minus and plus handlers; it is not reset after
     * adding to the cart.
     */
    private var qty = 1
    /**
     * Mirrors the last added flag the server returned, and is written only through setWishlistUI.
     */
    private var inWishlist = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityProductDetailBinding.inflate(layoutInflater)
        setContentView(b.root)

        // A missing extra gives -1, which is still sent to the API; a failed response or an
        // exception then closes the screen.
        val id = intent.getLongExtra("id", -1)
        b.btnBack.setOnClickListener { finish() }
        b.btnWishlist.setOnClickListener { toggleWishlist() }
        b.btnMinus.setOnClickListener { if (qty > 1) { qty--; b.tvQty.text = Fmt.number(qty) } }
        b.btnPlus.setOnClickListener {
            // With stock 3, qty goes 1→2→3 and further taps do nothing; while product or its stock
            // is null the cap is 99.
            val max = product?.stock ?: 99
            if (qty < max) { qty++; b.tvQty.text = Fmt.number(qty) }
        }
        b.btnAddCart.setOnClickListener { addToCart(false) }
        b.btnBuyNow.setOnClickListener { addToCart(true) }
        load(id)
    }

    /** از API می‌پرسد این محصول در علاقه‌مندی‌های کاربر هست یا نه. */
    private fun refreshWishlistState(id: Long) {
        lifecycleScope.launch {
            try {
                val r = ApiClient.service.checkWishlist(id)
                // Errors are swallowed, so a failed check leaves the icon as it was.
                if (r.success && r.data != null) setWishlistUI(r.data.added)
            } catch (e: Exception) { }
        }
    }

    private fun setWishlistUI(added: Boolean) {
        inWishlist = added
        // Uses the danger tint when the product is in the wishlist and the hint tint otherwise.
        b.btnWishlist.setColorFilter(
            getColor(if (added) R.color.danger else R.color.hint))
    }

    /** افزودن/حذف از علاقه‌مندی. */
    private fun toggleWishlist() {
        val p = product ?: return
        // Guests are sent to login without any request, and the toggle is not repeated afterwards.
        if (!Session.isLoggedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            return
        }
        lifecycleScope.launch {
            try {
                val r = ApiClient.service.toggleWishlist(p.id)
                if (r.success && r.data != null) {
                    setWishlistUI(r.data.added)
                    Toast.makeText(this@ProductDetailActivity, r.message, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@ProductDetailActivity, r.message ?: "خطا", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // The network-error toast appears only when AuthGuard.handleIfExpired returns
                // false.
                if (!AuthGuard.handleIfExpired(this@ProductDetailActivity)) {
                    Toast.makeText(this@ProductDetailActivity, R.string.network_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun load(id: Long) {
        b.progress.visibility = View.VISIBLE
        // Content stays hidden until bind shows it; the finally block hides the progress bar on
        // every path, including after finish().
        b.content.visibility = View.GONE
        lifecycleScope.launch {
            try {
                val r = ApiClient.service.product(id)
                if (r.success && r.data != null) {
                    // Assigned before bind so the button handlers can see the product.
                    product = r.data
                    bind(r.data)
                    if (Session.isLoggedIn) refreshWishlistState(r.data.id)
                } else {
                    Toast.makeText(this@ProductDetailActivity, r.message ?: "محصول یافت نشد", Toast.LENGTH_SHORT).show()
                    finish()
                }
            } catch (e: Exception) {
                Toast.makeText(this@ProductDetailActivity, R.string.network_error, Toast.LENGTH_LONG).show()
                finish()
            } finally { b.progress.visibility = View.GONE }
        }
    }

    private fun bind(p: ProductDetail) {
        b.content.visibility = View.VISIBLE
        b.content.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in))
        b.collapsingToolbar.text = p.title

        // گالری + نقطه‌های نظم
        val imgs = p.images.ifEmpty { listOfNotNull(p.image) }
            .map { ImageUtils.fixUrl(it) }
            .filterNotNull()
            .ifEmpty { listOf("") }
        // The list comes from images, or else from the single image, with URLs passed through
        // fixUrl and nulls dropped. If nothing remains, a one-element list is used so the pager
        // always has a page.
        b.imgPager.adapter = GalleryAdapter(imgs)
        DotsIndicator(b.dotsContainer, R.drawable.dot_active, R.drawable.dot_inactive)
            .setViewPager2(b.imgPager)

        b.tvCategory.text = p.categoryTitle.orEmpty()
        b.tvPrice.text = Fmt.price(p.price)
        // قیمت قدیم + درصد تخفیف (وقتی oldPrice بزرگ‌تر از قیمت فعلی باشد)
        if (p.oldPrice != null && p.price != null && p.oldPrice > p.price) {
            // Shown only when both prices exist and the old one is higher. For example, 1,200,000
            // against 1,000,000 shows it, while equal prices hide it.
            b.tvOldPrice.visibility = View.VISIBLE
            b.tvOldPrice.text = Fmt.price(p.oldPrice)
        } else b.tvOldPrice.visibility = View.GONE
        // The badge depends only on discountPercent, not on the price comparison above.
        if (p.discountPercent > 0) {
            b.badgeDiscount.visibility = View.VISIBLE
            b.badgeDiscount.text = Fmt.toFa("٪${p.discountPercent} تخفیف")
        } else b.badgeDiscount.visibility = View.GONE
        b.tvWeight.text = Fmt.weight(p.weight)
        b.tvViews.text = Fmt.toFa("${p.viewCount} بازدید")

        val stock = p.stock
        if (!p.inStock) {
            b.tvStock.text = getString(R.string.out_of_stock)
            b.tvStock.setTextColor(getColor(R.color.danger))
            // Both buttons are dimmed and disabled; addToCart also checks inStock.
            b.btnAddCart.isEnabled = false; b.btnAddCart.alpha = 0.5f
            b.btnBuyNow.isEnabled = false; b.btnBuyNow.alpha = 0.5f
        } else {
            b.tvStock.text = if (stock != null) Fmt.toFa("موجود در انبار (${stock} عدد)") else getString(R.string.in_stock)
            b.tvStock.setTextColor(getColor(R.color.success))
        }

        // Falls back from description to shortDesc, then to the not_set string.
        b.tvDesc.text = p.description ?: p.shortDesc ?: getString(R.string.not_set)

        // محصولات مرتبط
        if (p.related.isNotEmpty()) {
            b.relatedSection.visibility = View.VISIBLE
            b.rvRelated.layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            // A tap opens another ProductDetailActivity on top of this one. The card's cart button
            // adds the item through CartStore.add without a quantity argument.
            val adapter = ProductAdapter(
                onClick = { r ->
                    startActivity(Intent(this, ProductDetailActivity::class.java)
                        .putExtra("id", r.id))
                },
                onAddCart = { r ->
                    CartStore.add(r.id, r.title, r.price, r.image)
                    Toast.makeText(this, R.string.added_to_cart, Toast.LENGTH_SHORT).show()
                }
            )
            adapter.submitList(p.related)
            b.rvRelated.adapter = adapter
        }
    }

    private fun addToCart(goCheckout: Boolean) {
        val p = product ?: return
        if (!p.inStock) return
        // Adds the chosen qty.
        CartStore.add(p.id, p.title, p.price, p.image, qty)
        Toast.makeText(this, R.string.added_to_cart, Toast.LENGTH_SHORT).show()
        // Buy-now uses the same cart add, then opens checkout, leaving this screen in the back
        // stack.
        if (goCheckout) startActivity(Intent(this, CheckoutActivity::class.java))
    }
}

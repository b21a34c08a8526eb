/*
 * Loads the home payload and fills a banner carousel, a category chip row and three horizontal
 * product rows from it. Taps open product details or product lists, and add-to-cart goes to
 * CartStore. loadHome runs on view creation, swipe-to-refresh and the retry button. It first hides
 * content and error, so only progress shows until the reply decides between an error message and
 * bound data. Banner auto-scroll is a separate job on the view lifecycle scope, restarted on each
 * bind and cancelled in onDestroyView.
 */
package ir.zennerex.jewellery.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.databinding.FragmentHomeBinding
import ir.zennerex.jewellery.network.ApiClient
import ir.zennerex.jewellery.network.HomeData
import ir.zennerex.jewellery.network.ProductCard
import ir.zennerex.jewellery.store.CartStore
import ir.zennerex.jewellery.ui.DotsIndicator
import ir.zennerex.jewellery.ui.ProductDetailActivity
import ir.zennerex.jewellery.ui.ProductsActivity
import ir.zennerex.jewellery.ui.adapters.BannerAdapter
import ir.zennerex.jewellery.ui.adapters.CategoryChipAdapter
import ir.zennerex.jewellery.ui.adapters.ProductAdapter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Home screen: banners, categories and three product rows. */
class HomeFragment : Fragment() {

    private var _b: FragmentHomeBinding? = null
    private val b get() = _b!!
    /**
     * Holds the one auto-scroll loop, so a later bind or onDestroyView can cancel it instead of
     * leaving loops stacked.
     */
    private var autoScrollJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _b = FragmentHomeBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadHome()
        b.swipeRefresh.setOnRefreshListener { loadHome() }
        b.btnRetry.setOnClickListener { loadHome() }
        b.searchBar.setOnClickListener {
            startActivity(Intent(requireContext(), ProductsActivity::class.java))
        }
    }

    private fun loadHome() {
        b.progress.visibility = View.VISIBLE
        b.content.visibility = View.GONE
        b.errorBox.visibility = View.GONE

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = ApiClient.service.home()
                val data = resp.data
                // A reply with success false or no data counts as an error. The server's message
                // is shown, or a fixed fallback text when it has none.
                if (!resp.success || data == null) {
                    showError(resp.message ?: "خطا در دریافت اطلاعات")
                    // Content stays hidden, as set at the start of loadHome; the finally block
                    // still clears both progress indicators.
                    return@launch
                }
                b.content.visibility = View.VISIBLE
                bind(data)
            } catch (e: Exception) {
                // Shows the exception type with its message so connection failures can be told
                // apart on screen. A request cancelled with the view is no error.
                if (e is CancellationException) throw e
                showError("خطای اتصال: ${e.javaClass.simpleName} — ${e.message.orEmpty()}")
            } finally {
                _b?.progress?.visibility = View.GONE
                _b?.swipeRefresh?.isRefreshing = false
            }
        }
    }

    private fun showError(msg: String) {
        b.errorBox.visibility = View.VISIBLE
        b.tvErrorMsg.text = msg
    }

    private fun bind(data: HomeData) {
        // banners
        if (data.specialOffers.isNotEmpty()) {
            b.bannerPager.visibility = View.VISIBLE
            b.bannerIndicator.visibility = View.VISIBLE
            // Special offers feed both this pager and the offers row below, so one empty list
            // hides both.
            b.bannerPager.adapter = BannerAdapter(data.specialOffers) { openProduct(it) }
            DotsIndicator(b.bannerIndicator, R.drawable.dot_active, R.drawable.dot_inactive)
                .setViewPager2(b.bannerPager)
            startAutoScroll(data.specialOffers.size)
        } else {
            b.bannerPager.visibility = View.GONE
            b.bannerIndicator.visibility = View.GONE
        }

        // categories
        b.chipCategories.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        b.chipCategories.adapter = CategoryChipAdapter {
            ProductsActivity.start(requireContext(), it.id, it.title)
        }.apply { submitList(data.categories) }
        b.sectionCategories.visibility = if (data.categories.isEmpty()) View.GONE else View.VISIBLE

        // three product rows
        section(b.rvNew, data.newProducts)
        section(b.rvBest, data.bestSellers)
        section(b.rvOffers, data.specialOffers)
        b.sectionNew.visibility = if (data.newProducts.isEmpty()) View.GONE else View.VISIBLE
        b.sectionBest.visibility = if (data.bestSellers.isEmpty()) View.GONE else View.VISIBLE
        b.sectionOffers.visibility = if (data.specialOffers.isEmpty()) View.GONE else View.VISIBLE

        // Every "more" link opens ProductsActivity with no category or title. The best-seller link
        // adds "popular", and the offers link sets offersOnly.
        b.tvNewMore.setOnClickListener { ProductsActivity.start(requireContext(), null, null) }
        b.tvBestMore.setOnClickListener {
            ProductsActivity.start(requireContext(), null, null, "popular")
        }
        b.tvOffersMore.setOnClickListener {
            ProductsActivity.start(requireContext(), null, null, offersOnly = true)
        }
    }

    private fun section(rv: RecyclerView, items: List<ProductCard>) {
        rv.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // The first callback handles a tap on the card, the second handles add-to-cart.
        rv.adapter = ProductAdapter(
            { openProduct(it) },
            { addToCart(it) },
        ).apply { submitList(items) }
    }

    private fun openProduct(p: ProductCard) {
        startActivity(
            Intent(requireContext(), ProductDetailActivity::class.java)
                .putExtra("id", p.id)
        )
    }

    private fun addToCart(p: ProductCard) {
        // Out-of-stock cards are ignored silently: nothing is added and no toast shows.
        if (!p.inStock) return
        CartStore.add(p.id, p.title, p.price, p.image)
        Toast.makeText(
            requireContext(), R.string.added_to_cart, Toast.LENGTH_SHORT
        ).show()
    }

    private fun startAutoScroll(size: Int) {
        // Cancels the loop from an earlier bind, so a refresh does not run two loops moving the
        // same pager.
        autoScrollJob?.cancel()
        autoScrollJob = viewLifecycleOwner.lifecycleScope.launch {
            while (true) {
                delay(3500)
                // Wraps around: with 3 banners and currentItem 2, next is (2 + 1) % 3 = 0. Size is
                // never zero here, because bind only calls this when specialOffers is not empty.
                val next = (b.bannerPager.currentItem + 1) % size
                b.bannerPager.setCurrentItem(next, true)
            }
        }
    }

    override fun onDestroyView() {
        // Cancelled before _b is cleared, so the loop cannot resume and read b after the binding
        // is gone.
        autoScrollJob?.cancel()
        _b = null
        super.onDestroyView()
    }
}

/*
 * Shows a two-column grid of product cards fetched page by page from ApiClient, narrowed by
 * category, search text and sort, and optionally kept to discounted items only. onCreate reads the
 * intent extras that the companion start() writes, then wires the sort chips, search button, retry
 * button and scroll listener, all of which go through load(). load() owns the accumulated items
 * list and the page and totalPages counters, and the loading flag lets only one request run at a
 * time. A page-1 load replaces the list, and later pages append to it. Tapping a card opens
 * ProductDetailActivity, and the add action puts the product into CartStore.
 */
package ir.zennerex.jewellery.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.databinding.ActivityProductsBinding
import ir.zennerex.jewellery.network.ApiClient
import ir.zennerex.jewellery.network.ProductCard
import ir.zennerex.jewellery.store.CartStore
import ir.zennerex.jewellery.ui.adapters.ProductAdapter
import kotlinx.coroutines.launch

/** Grid listing of products by category, with sort and search. */
class ProductsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityProductsBinding
    private lateinit var adapter: ProductAdapter
    /**
     * A null categoryId sends no category to products(); -1 in the intent is how start() encodes
     * null.
     */
    private var categoryId: Int? = null; private var categoryTitle: String? = null
    /**
     * page and totalPages are overwritten from each successful response; reloadAfter remembers a
     * page-1 request that arrived while loading was true.
     */
    private var page = 1; private var totalPages = 1; private var loading = false; private var reloadAfter = false
    private var offersOnly = false
    private var sort = "newest"; private var searchQuery: String? = null
    /**
     * Rows from every page loaded so far; the adapter always receives a fresh toList() copy, so
     * later appends don't change a list it already holds.
     */
    private val items = mutableListOf<ProductCard>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProductsBinding.inflate(layoutInflater); setContentView(binding.root)
        categoryId = intent.getIntExtra("categoryId", -1).let { if (it == -1) null else it }
        categoryTitle = intent.getStringExtra("categoryTitle")
        offersOnly = intent.getBooleanExtra("offersOnly", false)
        sort = intent.getStringExtra("sort") ?: "newest"
        binding.tvTitle.text = categoryTitle ?: getString(R.string.app_name)
        binding.btnBack.setOnClickListener { finish() }

        adapter = ProductAdapter(
            { p -> startActivity(Intent(this, ProductDetailActivity::class.java).putExtra("id", p.id)) },
            { p -> CartStore.add(p.id, p.title, p.price, p.image); Toast.makeText(this, R.string.added_to_cart, Toast.LENGTH_SHORT).show() }
        )
        binding.recycler.layoutManager = GridLayoutManager(this, 2)
        binding.recycler.adapter = adapter
        binding.recycler.layoutAnimation = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_fall)
        binding.recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = rv.layoutManager as GridLayoutManager
                // Prefetch rule: with 20 items, reaching position 16 requests page + 1, but only
                // if more pages remain and no load is running.
                if (!loading && lm.findLastVisibleItemPosition() >= items.size - 4 && page < totalPages) load(page + 1)
            }
        })
        binding.btnRetry.setOnClickListener { load(1) }

        // Sort chips
        val chips = mapOf(binding.chipNew to "newest", binding.chipPopular to "popular",
            binding.chipPriceAsc to "priceAsc", binding.chipPriceDesc to "priceDesc")
        // Because it is called once more at the end of onCreate, this also triggers the first
        // load(1).
        fun setSort(s: String) {
            sort = s
            chips.forEach { (v, key) -> v.setBackgroundResource(if (key == s) R.drawable.bg_chip_selected else R.drawable.bg_chip) }
            load(1)
        }
        binding.chipNew.setOnClickListener { setSort("newest") }
        binding.chipPopular.setOnClickListener { setSort("popular") }
        binding.chipPriceAsc.setOnClickListener { setSort("priceAsc") }
        binding.chipPriceDesc.setOnClickListener { setSort("priceDesc") }

        binding.btnSearch.setOnClickListener {
            // A blank box becomes null, so the request carries no search term.
            searchQuery = binding.etSearch.text.toString().trim().ifEmpty { null }
            hideKeyboard(); load(1)
        }
        // The chips are painted from the sort that the list starts with (Home's "more" passes one).
        setSort(sort)
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }

    private fun load(p: Int) {
        // Only one request runs at a time. A page-1 call (a new sort, search or retry) made while
        // another is in flight runs once that one ends; a later page's call is dropped.
        if (loading) { reloadAfter = reloadAfter || p == 1; return }; loading = true
        // The spinner is shown only for a fresh first page; later pages load without it.
        binding.progress.visibility = if (p == 1) View.VISIBLE else View.GONE
        binding.errorBox.visibility = View.GONE
        lifecycleScope.launch {
            var next = 0
            try {
                val resp = ApiClient.service.products(searchQuery, categoryId, sort, p)
                val data = resp.data
                if (resp.success && data != null) {
                    // The page number is taken from the server's reply, not from p.
                    page = data.page; totalPages = data.totalPages
                    // The list is cleared before adding, so page 1 replaces the list instead of
                    // appending to it.
                    if (p == 1) { items.clear(); adapter.submitList(emptyList()) }
                    // The offers filter runs on each page as it arrives. A page can therefore add
                    // fewer rows than the server sent, or none; a page left with none gives nothing
                    // to scroll, so the next page is fetched at once.
                    val before = items.size
                    items.addAll(if (offersOnly) data.items.filter { it.discountPercent > 0 } else data.items)
                    // The fall animation is replayed only after a fresh first page has been
                    // committed to the adapter.
                    adapter.submitList(items.toList()) { if (p == 1) binding.recycler.scheduleLayoutAnimation() }
                    // Example: offersOnly, page 2 of 5 with no discounted rows leaves items.size
                    // equal to before, so next = 3 is loaded after finally.
                    if (offersOnly && items.size == before && page < totalPages) next = page + 1
                    // The empty view stays hidden while a follow-up page is pending.
                    binding.emptyBox.visibility = if (items.isEmpty() && next == 0) View.VISIBLE else View.GONE
                } else if (p == 1) showError()
            } catch (e: Exception) {
                // A failure on a later page shows only a toast, so the rows already shown stay
                // visible.
                if (p == 1) showError() else
                    Toast.makeText(this@ProductsActivity, R.string.network_error, Toast.LENGTH_SHORT).show()
            } finally { loading = false; binding.progress.visibility = View.GONE }
            // This runs after loading is reset, so the follow-up call isn't dropped by the guard;
            // a pending page-1 reload takes precedence over next.
            if (reloadAfter) { reloadAfter = false; load(1) } else if (next > 0) load(next)
        }
    }

    private fun showError() { binding.errorBox.visibility = View.VISIBLE; binding.emptyBox.visibility = View.GONE }

    companion object {
        /**
         * A null categoryId is written as -1, matching how onCreate decodes it.
         */
        fun start(context: Context, categoryId: Int?, title: String?, sort: String = "newest", offersOnly: Boolean = false) =
            context.startActivity(Intent(context, ProductsActivity::class.java)
                .putExtra("categoryId", categoryId ?: -1).putExtra("categoryTitle", title)
                .putExtra("sort", sort).putExtra("offersOnly", offersOnly))
    }
}

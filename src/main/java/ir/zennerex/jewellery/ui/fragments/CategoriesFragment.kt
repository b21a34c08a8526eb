/*
 * Fetches the home payload from ApiClient and lists only its categories; tapping one opens
 * ProductsActivity for that category's id and title. load() runs once when the view is created and
 * again on each swipe-to-refresh. Each run uses the view lifecycle scope, so a pending request
 * ends with the view.
 */
package ir.zennerex.jewellery.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import ir.zennerex.jewellery.databinding.FragmentCategoriesBinding
import ir.zennerex.jewellery.network.ApiClient
import ir.zennerex.jewellery.ui.ProductsActivity
import ir.zennerex.jewellery.ui.adapters.CategoryAdapter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Category list. */
class CategoriesFragment : Fragment() {

    private var _b: FragmentCategoriesBinding? = null
    private val b get() = _b!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _b = FragmentCategoriesBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        b.recycler.layoutManager = LinearLayoutManager(requireContext())
        load()
        b.swipeRefresh.setOnRefreshListener { load() }
    }

    private fun load() {
        // The centre progress shows on every load, including ones started by a swipe, which have
        // their own spinner too.
        b.progress.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = ApiClient.service.home()
                // Missing data or a missing category list both become an empty list, which shows
                // the empty box instead of failing.
                val cats = resp.data?.categories.orEmpty()
                // Each successful load attaches a new adapter, replacing the previous one along
                // with its click handler.
                b.recycler.adapter = CategoryAdapter {
                    ProductsActivity.start(requireContext(), it.id, it.title)
                }.apply { submitList(cats) }
                b.emptyBox.isVisible = cats.isEmpty()
            } catch (e: Exception) {
                // Any failure shows the empty box but keeps the last adapter attached; a request
                // cancelled with the view is no failure.
                if (e is CancellationException) throw e
                b.emptyBox.isVisible = true
            } finally {
                // Clears both indicators, since a load may start from the first open or from a
                // swipe, while the view lives.
                _b?.progress?.visibility = View.GONE
                // Safe calls, not b: this block also runs when the coroutine is cancelled with the
                // view, which may be after onDestroyView has cleared _b.
                _b?.swipeRefresh?.isRefreshing = false
            }
        }
    }

    override fun onDestroyView() { _b = null; super.onDestroyView() }
}

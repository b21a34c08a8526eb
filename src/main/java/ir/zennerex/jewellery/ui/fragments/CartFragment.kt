/*
 * Shows the cart's lines in a list, their formatted total and an empty-state box, with buttons for
 * checkout and browsing products. Every redraw goes through refresh(). It runs when the view is
 * created, on each resume, and through the cartChanged listener that CartStore holds between
 * onStart and onStop. The binding exists only between onCreateView and onDestroyView, so b is
 * valid only inside that window.
 */
package ir.zennerex.jewellery.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.databinding.FragmentCartBinding
import ir.zennerex.jewellery.store.CartStore
import ir.zennerex.jewellery.ui.CheckoutActivity
import ir.zennerex.jewellery.ui.MainActivity
import ir.zennerex.jewellery.ui.ProductsActivity
import ir.zennerex.jewellery.ui.adapters.CartAdapter
import ir.zennerex.jewellery.util.Fmt

/** Live cart with totals and checkout. */
class CartFragment : Fragment() {

    private var _b: FragmentCartBinding? = null
    /**
     * Throws if read while _b is null, that is before onCreateView or after onDestroyView.
     */
    private val b get() = _b!!
    private lateinit var adapter: CartAdapter
    /**
     * Kept as one stored instance so onStop can hand removeOnChange the same object onStart
     * registered; a new lambda written there would be a different object.
     */
    private val cartChanged: () -> Unit = { refresh() }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _b = FragmentCartBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = CartAdapter { /* state change notifies via CartStore.onChange */ }
        b.recycler.layoutManager = LinearLayoutManager(requireContext())
        b.recycler.adapter = adapter
        b.recycler.layoutAnimation =
            AnimationUtils.loadLayoutAnimation(
                requireContext(), R.anim.layout_fall
            )

        b.btnCheckout.setOnClickListener {
            startActivity(Intent(requireContext(), CheckoutActivity::class.java))
        }
        b.btnBrowse.setOnClickListener {
            ProductsActivity.start(requireContext(), null, null)
        }
        refresh()
    }

    override fun onResume() { super.onResume(); refresh() }

    override fun onStart() {
        super.onStart()
        // Registered in onStart, so every cart change from then on redraws the list, the total and
        // the badge; removed in onStop, and onResume redraws what changed meanwhile.
        CartStore.onChange(cartChanged)
    }

    override fun onStop() { CartStore.removeOnChange(cartChanged); super.onStop() }

    private fun refresh() {
        val lines = CartStore.lines()
        // toList() hands the adapter its own copy, separate from the list CartStore returned. The
        // fall animation is scheduled in the commit callback, so it plays only after the new list
        // is in place.
        adapter.submitList(lines.toList()) {
            b.recycler.scheduleLayoutAnimation()
        }

        // The empty box and the content are toggled as a pair, so exactly one of them is visible.
        val empty = lines.isEmpty()
        b.emptyBox.visibility = if (empty) View.VISIBLE else View.GONE
        b.content.visibility = if (empty) View.GONE else View.VISIBLE
        b.tvTotal.text = Fmt.price(CartStore.total())

        (activity as? MainActivity)?.updateBadge()
    }

    override fun onDestroyView() { _b = null; super.onDestroyView() }
}

/*
 * Shows the signed-in user's orders and refreshes them from the API on every resume and on
 * pull-to-refresh. onCreateView inflates the binding. onViewCreated wires the adapter, the refresh
 * listener and the login button. load() either shows the login box or fetches the orders in the
 * view's lifecycle scope and hands them to the adapter. Tapping an order opens its detail screen.
 * The binding exists only between onCreateView and onDestroyView, so code that may run later reads
 * _binding with safe calls.
 */
package ir.zennerex.jewellery.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.databinding.FragmentOrdersBinding
import ir.zennerex.jewellery.network.ApiClient
import ir.zennerex.jewellery.network.OrderListItem
import ir.zennerex.jewellery.store.Session
import ir.zennerex.jewellery.ui.LoginActivity
import ir.zennerex.jewellery.ui.OrderDetailActivity
import ir.zennerex.jewellery.ui.adapters.OrderAdapter
import ir.zennerex.jewellery.util.AuthGuard

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class OrdersFragment : Fragment() {
    private var _binding: FragmentOrdersBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!
    private lateinit var adapter: OrderAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentOrdersBinding.inflate(inflater, container, false); return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Built anew with each view, so item taps always reach this fragment's openDetail.
        adapter = OrderAdapter { openDetail(it) }
        binding.recycler.layoutManager = LinearLayoutManager(requireContext())
        binding.recycler.adapter = adapter
        binding.recycler.layoutAnimation = AnimationUtils
            .loadLayoutAnimation(requireContext(), R.anim.layout_fall)
        binding.content.setOnRefreshListener { load() }
        binding.btnLogin.setOnClickListener {
            startActivity(Intent(requireContext(), LoginActivity::class.java))
        }
    }

    override fun onResume() { super.onResume(); load() }

    private fun openDetail(order: OrderListItem) {
        // The session may have ended since the list was shown, so login is checked again before
        // opening a detail.
        if (!Session.isLoggedIn) { startActivity(Intent(requireContext(), LoginActivity::class.java)); return }
        // The detail screen receives the order's orderId under the "id" extra.
        startActivity(Intent(requireContext(), OrderDetailActivity::class.java).putExtra("id", order.orderId))
    }

    private fun load() {
        // When logged out, no request is made and only the login box stays visible.
        if (!Session.isLoggedIn) {
            binding.loginBox.visibility = View.VISIBLE
            binding.content.visibility = View.GONE
            binding.emptyBox.visibility = View.GONE
            return
        }
        binding.loginBox.visibility = View.GONE
        binding.content.visibility = View.VISIBLE
        binding.progress.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val res = ApiClient.service.orders()
                if (res.success) {
                    val items = res.data?.items
                    // The callback runs after the adapter applies the list, so the fall animation
                    // replays on the new rows. A null items value is passed as it stands.
                    adapter.submitList(items) { binding.recycler.scheduleLayoutAnimation() }
                    // Null and empty lists both show the empty box. A response without success
                    // leaves the list and the empty box unchanged.
                    binding.emptyBox.visibility = if (items.isNullOrEmpty()) View.VISIBLE else View.GONE
                }
            } catch (e: Exception) {
                // A request cancelled with the view is no error. An expired session is handled by
                // AuthGuard; anything else is shown as a network error
                if (e is CancellationException) throw e
                if (!AuthGuard.handleIfExpired(requireContext()))
                    Toast.makeText(requireContext(), R.string.network_error, Toast.LENGTH_LONG).show()
            } finally {
                // Runs on success, failure and error alike, so the spinner and pull-to-refresh
                // indicator always stop while the view lives.
                _binding?.progress?.visibility = View.GONE
                _binding?.content?.isRefreshing = false
            }
        }
    }

    /**
     * The binding is dropped so the fragment holds no view references while it has no view.
     */
    override fun onDestroyView() { _binding = null; super.onDestroyView() }
}

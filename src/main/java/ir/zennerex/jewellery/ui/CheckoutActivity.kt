/*
 * Runs the checkout screen: it shows the cart lines and total, lets a logged-in user pick or add a
 * delivery address, and sends the order. onCreate binds the cart summary and then loads addresses
 * only for a logged-in session; otherwise it sends the user to login. loadAddresses fills the
 * shared address list and bindAddresses draws it and picks the selection that placeOrder later
 * sends. Saving a new address in the dialog reloads the list. A successful order clears the cart
 * and hands the invoice data to PaymentActivity.
 */
package ir.zennerex.jewellery.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.databinding.ActivityCheckoutBinding
import ir.zennerex.jewellery.network.Address
import ir.zennerex.jewellery.network.AddressRequest
import ir.zennerex.jewellery.network.ApiClient
import ir.zennerex.jewellery.network.CartItemRequest
import ir.zennerex.jewellery.network.CheckoutRequest
import ir.zennerex.jewellery.store.CartStore
import ir.zennerex.jewellery.store.Session
import ir.zennerex.jewellery.util.AuthGuard
import ir.zennerex.jewellery.util.Fmt
import kotlinx.coroutines.launch

/** Checkout: address selection, cart summary, order placement. */
class CheckoutActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCheckoutBinding
    /**
     * Last list from the server; bindAddresses relies on its order matching the order of child
     * views in addressesBox.
     */
    private var addresses: List<Address> = emptyList()
    /**
     * -1 means no address is chosen; placeOrder refuses to submit while it holds this value.
     */
    private var selectedAddressId = -1
    /**
     * Set while an order request is in flight so repeated taps on the place-order button send only
     * one request.
     */
    private var submitting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCheckoutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnAddAddress.setOnClickListener { showAddAddressDialog() }
        binding.btnPlaceOrder.setOnClickListener { placeOrder() }

        // The cart summary is bound before the login check, so it is drawn even when the screen is
        // about to close.
        val lines = CartStore.lines()
        binding.rvItems.layoutManager = LinearLayoutManager(this)
        binding.rvItems.adapter = QuickItemsAdapter(lines)
        binding.tvTotal.text = Fmt.price(CartStore.total())

        // A logged-out user is sent to login and this screen finishes, so loadAddresses is never
        // called and no address can be selected.
        if (!Session.isLoggedIn) {
            Toast.makeText(this, "برای تسویه حساب وارد شوید", Toast.LENGTH_LONG).show()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        loadAddresses()
    }

    private fun loadAddresses() {
        binding.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val resp = ApiClient.service.addresses()
                // An unsuccessful or empty response leaves the previous list and views untouched,
                // with no message shown.
                if (resp.success && resp.data != null) {
                    addresses = resp.data
                    bindAddresses()
                }
            } catch (e: Exception) {
                // Any failure, including a network error, first goes to AuthGuard; the generic
                // network toast appears only when it reports that it did not handle the error.
                if (!AuthGuard.handleIfExpired(this@CheckoutActivity)) {
                    Toast.makeText(this@CheckoutActivity, R.string.network_error, Toast.LENGTH_LONG).show()
                }
            } finally {
                binding.progress.visibility = View.GONE
            }
        }
    }

    private fun bindAddresses() {
        // Cleared first because this runs after every reload, including after an address is added;
        // otherwise rows would be duplicated.
        binding.addressesBox.removeAllViews()
        if (addresses.isEmpty()) {
            binding.tvNoAddress.visibility = View.VISIBLE
            return
        }
        binding.tvNoAddress.visibility = View.GONE
        // Each bind resets the selection to the default address, or the first one if none is
        // default, e.g. ids [5, 9] with 9 as default selects 9. This also replaces any earlier tap
        // by the user.
        selectedAddressId = (addresses.firstOrNull { it.isDefault } ?: addresses.first()).id
        addresses.forEach { a ->
            val v = LayoutInflater.from(this).inflate(R.layout.item_address_select, binding.addressesBox, false)
            v.findViewById<TextView>(R.id.tvName).text = a.recipientName
            v.findViewById<TextView>(R.id.tvAddress).text =
                "${a.city}، ${a.district}، ${a.street} — ${a.addressDetails ?: ""}"
            v.findViewById<TextView>(R.id.tvPhone).text = Fmt.toFa(a.phoneNumber)
            updateAddressBg(v, a.id == selectedAddressId)
            v.setOnClickListener {
                selectedAddressId = a.id
                // Child i is matched to addresses[i], which holds because the box is cleared and
                // rows are added in list order.
                for (i in 0 until binding.addressesBox.childCount) {
                    updateAddressBg(binding.addressesBox.getChildAt(i), addresses[i].id == selectedAddressId)
                }
            }
            binding.addressesBox.addView(v)
        }
    }

    private fun updateAddressBg(v: View, selected: Boolean) {
        v.setBackgroundResource(if (selected) R.drawable.bg_address_selected else R.drawable.bg_address_normal)
    }

    private fun showAddAddressDialog() {
        // The view is inflated with a null parent because the dialog supplies the container via
        // setView.
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_add_address, null)
        val etName = view.findViewById<TextInputEditText>(R.id.etName)
        val etPhone = view.findViewById<TextInputEditText>(R.id.etPhone)
        val etCity = view.findViewById<TextInputEditText>(R.id.etCity)
        val etDistrict = view.findViewById<TextInputEditText>(R.id.etDistrict)
        val etStreet = view.findViewById<TextInputEditText>(R.id.etStreet)
        val etDetails = view.findViewById<TextInputEditText>(R.id.etDetails)
        val chkDefault = view.findViewById<MaterialCheckBox>(R.id.chkDefault)

        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.add_address))
            .setView(view)
            .setPositiveButton(getString(R.string.save), null)
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
        dialog.setOnShowListener {
            // getButton returns the button only once the dialog is showing, so this wiring must
            // stay inside the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = etName.text.toString().trim()
                val phone = etPhone.text.toString().trim()
                val city = etCity.text.toString().trim()
                val dist = etDistrict.text.toString().trim()
                val street = etStreet.text.toString().trim()
                val details = etDetails.text.toString().trim()
                // Only name, phone, city and details are required; district and street may be sent
                // as empty strings.
                if (name.isEmpty() || phone.isEmpty() || city.isEmpty() || details.isEmpty()) {
                    Toast.makeText(this, "فیلدهای الزامی را کامل کنید", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                lifecycleScope.launch {
                    try {
                        val resp = ApiClient.service.addAddress(
                            AddressRequest(name, phone, city, dist, street, null, details, chkDefault.isChecked)
                        )
                        if (resp.success) {
                            Toast.makeText(this@CheckoutActivity, resp.message ?: "ذخیره شد", Toast.LENGTH_SHORT).show()
                            dialog.dismiss()
                            // Reloading rebuilds the rows and resets the selection through
                            // bindAddresses.
                            loadAddresses()
                        } else {
                            Toast.makeText(this@CheckoutActivity, resp.message ?: "خطا", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        if (!AuthGuard.handleIfExpired(this@CheckoutActivity)) {
                            Toast.makeText(this@CheckoutActivity, R.string.network_error, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
        dialog.show()
    }

    private fun placeOrder() {
        // Checks run in this order: duplicate tap, no address, empty cart, then a cart line with
        // no price. Each one stops with a toast before any request is made.
        if (submitting) return
        if (selectedAddressId == -1) {
            Toast.makeText(this, "ابتدا آدرس تحویل را انتخاب کنید", Toast.LENGTH_LONG).show()
            return
        }
        // The lines are captured here, so the request sends the cart as it was when the button was
        // tapped.
        val lines = CartStore.lines()
        if (lines.isEmpty()) {
            Toast.makeText(this, "سبد خرید خالی است", Toast.LENGTH_SHORT).show()
            return
        }
        if (CartStore.hasProductWithoutPrice()) {
            Toast.makeText(this, "برخی محصولات سبد قابل خرید مستقیم نیستند", Toast.LENGTH_LONG).show()
            return
        }
        submitting = true
        binding.btnPlaceOrder.isEnabled = false
        // The button is disabled and relabelled together with the submitting flag; the finally
        // block undoes all three.
        binding.btnPlaceOrder.text = getString(R.string.loading)
        binding.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val resp = ApiClient.service.placeOrder(
                    CheckoutRequest(
                        lines.map { CartItemRequest(it.productId, it.qty) },
                        selectedAddressId,
                        binding.etNote.text.toString().trim().ifEmpty { null }
                    )
                )
                if (resp.success && resp.data != null) {
                    val d = resp.data
                    // The cart is cleared only after the server confirms the order, so a failed
                    // order keeps the cart.
                    CartStore.clear()
                    startActivity(
                        Intent(this@CheckoutActivity, PaymentActivity::class.java)
                            .putExtra("invoiceId", d.invoiceId)
                            .putExtra("invoiceNumber", d.invoiceNumber)
                            .putExtra("total", d.total)
                            .putExtra("orderId", d.orderId)
                    )
                    finish()
                } else {
                    Toast.makeText(this@CheckoutActivity, resp.message ?: "ثبت سفارش ناموفق بود", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                if (!AuthGuard.handleIfExpired(this@CheckoutActivity)) {
                    Toast.makeText(this@CheckoutActivity, R.string.network_error, Toast.LENGTH_LONG).show()
                }
            } finally {
                // This runs even after a successful order has called finish, restoring the button
                // on a screen that is closing.
                submitting = false
                binding.btnPlaceOrder.isEnabled = true
                binding.btnPlaceOrder.text = getString(R.string.place_order)
                binding.progress.visibility = View.GONE
            }
        }
    }
}

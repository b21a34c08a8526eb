/*
 * Shows the user's saved addresses from ApiClient.service and lets them delete one or add a new
 * one through dialogs. load() fetches the list and passes it to bind(), which rebuilds the rows.
 * Both a successful delete and a successful add call load() again, so the screen always shows the
 * server's current list. When a request throws, AuthGuard.handleIfExpired runs first, and the
 * network-error toast appears only if it returns false.
 */
package ir.zennerex.jewellery.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.databinding.ActivityAddressesBinding
import ir.zennerex.jewellery.network.Address
import ir.zennerex.jewellery.network.AddressRequest
import ir.zennerex.jewellery.network.ApiClient
import ir.zennerex.jewellery.util.AuthGuard
import ir.zennerex.jewellery.util.Fmt
import kotlinx.coroutines.launch

class AddressesActivity : AppCompatActivity() {

    /**
     * Set in onCreate before load() or any listener runs; every other method relies on that order.
     */
    private lateinit var binding: ActivityAddressesBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddressesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.fabAdd.setOnClickListener { showAddDialog() }

        load()
    }

    /**
     * Runs in lifecycleScope, so the request is cancelled if the activity is destroyed; the
     * finally block hides the spinner after success, an exception or an unsuccessful reply alike.
     */
    fun load() {
        binding.progress.isVisible = true
        lifecycleScope.launch {
            try {
                val resp = ApiClient.service.addresses()
                val list = resp.data
                // If the reply is unsuccessful or has no data, the current rows stay as they are
                // and no message is shown.
                if (resp.success && list != null) bind(list)
            } catch (e: Exception) {
                if (!AuthGuard.handleIfExpired(this@AddressesActivity))
                    Toast.makeText(this@AddressesActivity, R.string.network_error, Toast.LENGTH_LONG).show()
            } finally { binding.progress.isVisible = false }
        }
    }

    /**
     * Clears listBox first, so repeated loads replace the rows instead of adding to them; emptyBox
     * shows only for an empty list.
     */
    private fun bind(list: List<Address>) {
        binding.listBox.removeAllViews()
        binding.emptyBox.isVisible = list.isEmpty()
        for (a in list) {
            val row = LayoutInflater.from(this).inflate(R.layout.item_address, binding.listBox, false)
            row.findViewById<TextView>(R.id.tvName).text = a.recipientName
            row.findViewById<TextView>(R.id.tvPhone).text = Fmt.toFa(a.phoneNumber)
            row.findViewById<TextView>(R.id.tvAddress).text =
                "${a.city}، ${a.district}، ${a.street} — ${a.addressDetails ?: ""}"
            row.findViewById<TextView>(R.id.badgeDefault).isVisible = a.isDefault
            // Each row's lambda captures its own Address, so delete targets the id of that row.
            row.findViewById<View>(R.id.btnDelete).setOnClickListener { confirmDelete(a) }
            binding.listBox.addView(row)
        }
    }

    /**
     * Nothing is sent to the server unless the user presses the positive button.
     */
    private fun confirmDelete(a: Address) {
        AlertDialog.Builder(this)
            .setTitle("حذف آدرس")
            .setMessage("آیا از حذف این آدرس مطمئن هستید؟")
            .setPositiveButton(getString(R.string.delete)) { _, _ ->
                lifecycleScope.launch {
                    try {
                        val r = ApiClient.service.deleteAddress(a.id)
                        if (r.success) {
                            Toast.makeText(this@AddressesActivity, r.message ?: "حذف شد", Toast.LENGTH_SHORT).show()
                            // Reloads the list so the deleted row disappears and the default badge
                            // reflects the server.
                            load()
                        } else Toast.makeText(this@AddressesActivity, r.message ?: "خطا", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                    if (!AuthGuard.handleIfExpired(this@AddressesActivity))
                        Toast.makeText(this@AddressesActivity, R.string.network_error, Toast.LENGTH_LONG).show()
                }
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun showAddDialog() {
        val dv = LayoutInflater.from(this).inflate(R.layout.dialog_add_address, null)
        val etName = dv.findViewById<TextInputEditText>(R.id.etName)
        val etPhone = dv.findViewById<TextInputEditText>(R.id.etPhone)
        val etCity = dv.findViewById<TextInputEditText>(R.id.etCity)
        val etDistrict = dv.findViewById<TextInputEditText>(R.id.etDistrict)
        val etStreet = dv.findViewById<TextInputEditText>(R.id.etStreet)
        val etDetails = dv.findViewById<TextInputEditText>(R.id.etDetails)
        val chkDefault = dv.findViewById<MaterialCheckBox>(R.id.chkDefault)

        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.add_address))
            .setView(dv)
            .setPositiveButton(getString(R.string.save), null)
            .setNegativeButton(getString(R.string.cancel), null)
            .create()

        // getButton only returns the button after the dialog is shown, which is why the click
        // handler is set inside the show listener.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = etName.text.toString().trim()
                val phone = etPhone.text.toString().trim()
                val city = etCity.text.toString().trim()
                val details = etDetails.text.toString().trim()

                // District and street are not checked, so they may be sent as empty strings.
                if (name.isEmpty() || phone.isEmpty() || city.isEmpty() || details.isEmpty()) {
                    Toast.makeText(this, "فیلدهای الزامی را کامل کنید", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                lifecycleScope.launch {
                    try {
                        // AddressRequest takes its arguments by position, so their order must
                        // match its constructor.
                        val resp = ApiClient.service.addAddress(
                            AddressRequest(
                                name,
                                phone,
                                city,
                                etDistrict.text.toString().trim(),
                                etStreet.text.toString().trim(),
                                null,
                                details,
                                chkDefault.isChecked
                            )
                        )
                        if (resp.success) {
                            // The dialog closes only on success; on failure it stays open with the
                            // user's input intact.
                            dialog.dismiss(); load()
                        } else Toast.makeText(this@AddressesActivity, resp.message ?: "خطا", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                    if (!AuthGuard.handleIfExpired(this@AddressesActivity))
                        Toast.makeText(this@AddressesActivity, R.string.network_error, Toast.LENGTH_LONG).show()
                }
                }
            }
        }
        dialog.show()
    }
}

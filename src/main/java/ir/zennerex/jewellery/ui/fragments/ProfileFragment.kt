/*
 * Shows the account screen, switching between a login prompt and profile content according to
 * Session, and lets a signed-in user open addresses, wishlist and tickets, edit name and phone,
 * change password or log out. refreshAuthState is the hub: onResume, logout and a successful
 * profile save all call it, and when logged in it fills name and email from Session and starts
 * loadSummary for the order counters. Both dialogs check input locally before calling
 * ApiClient.service in a coroutine, and on an exception ask AuthGuard.handleIfExpired first. The
 * binding exists only between onCreateView and onDestroyView.
 */
package ir.zennerex.jewellery.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.databinding.DialogChangePasswordBinding
import ir.zennerex.jewellery.databinding.DialogEditProfileBinding
import ir.zennerex.jewellery.databinding.FragmentProfileBinding
import ir.zennerex.jewellery.network.ApiClient
import ir.zennerex.jewellery.network.PasswordRequest
import ir.zennerex.jewellery.network.ProfileRequest
import ir.zennerex.jewellery.store.Session
import ir.zennerex.jewellery.ui.AddressesActivity
import ir.zennerex.jewellery.ui.LoginActivity
import ir.zennerex.jewellery.ui.TicketsActivity
import ir.zennerex.jewellery.ui.WishlistActivity
import ir.zennerex.jewellery.util.AuthGuard
import ir.zennerex.jewellery.util.Fmt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class ProfileFragment : Fragment() {

    /**
     * Backing field for the view binding; it is null outside the view's lifetime so the fragment
     * keeps no views after onDestroyView.
     */
    private var _b: FragmentProfileBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so every use must fall inside the
     * view's lifetime.
     */
    private val b get() = _b!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentProfileBinding.inflate(inflater, container, false)
        return b.root
    }

    /**
     * Only wires listeners; which container is visible is decided in onResume, which runs after
     * this.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        b.btnLogin.setOnClickListener { startActivity(Intent(requireContext(), LoginActivity::class.java)) }
        b.rowAddresses.setOnClickListener { startActivity(Intent(requireContext(), AddressesActivity::class.java)) }
        b.rowWishlist.setOnClickListener { startActivity(Intent(requireContext(), WishlistActivity::class.java)) }
        b.rowTickets.setOnClickListener { startActivity(Intent(requireContext(), TicketsActivity::class.java)) }
        b.rowEditProfile.setOnClickListener { showEditProfileDialog() }
        b.rowChangePassword.setOnClickListener { showChangePasswordDialog() }
        b.btnLogout.setOnClickListener {
            // Once the session is cleared, refreshAuthState sees isLoggedIn as false and shows the
            // login box again.
            Session.clear()
            Toast.makeText(requireContext(), "از حساب خارج شدید", Toast.LENGTH_SHORT).show()
            refreshAuthState()
        }
    }

    /**
     * Refreshing on every resume means that coming back from LoginActivity after signing in shows
     * the profile without recreating the fragment.
     */
    override fun onResume() {
        super.onResume()
        refreshAuthState()
    }

    /**
     * Each logged-in call starts a fresh summary request, so resume, logout and a successful save
     * all reload the counters.
     */
    private fun refreshAuthState() {
        if (!Session.isLoggedIn) {
            b.loginBox.visibility = View.VISIBLE
            b.profileContent.visibility = View.GONE
        } else {
            b.loginBox.visibility = View.GONE
            b.profileContent.visibility = View.VISIBLE
            b.tvName.text = Session.fullName.orEmpty()
            b.tvEmail.text = Session.email.orEmpty()
            loadSummary()
        }
    }

    private fun showEditProfileDialog() {
        val dialogView = DialogEditProfileBinding.inflate(layoutInflater)
        // orEmpty turns a missing name or phone into empty text instead of the word null.
        dialogView.etName.setText(Session.fullName.orEmpty())
        dialogView.etPhone.setText(Session.phone.orEmpty())

        // Passing null listeners still creates both buttons; the positive one gets its real
        // handler once the dialog is shown.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.edit_profile))
            .setView(dialogView.root)
            .setPositiveButton(getString(R.string.save), null)
            .setNegativeButton(getString(R.string.cancel), null)
            .create()

        // The click handler is attached after showing so the dialog stays open on invalid input
        dialog.setOnShowListener {
            // getButton only returns the button after show, which is why this runs inside the show
            // listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Trimming makes a name of only spaces count as empty.
                val name = dialogView.etName.text.toString().trim()
                val phone = dialogView.etPhone.text.toString().trim()
                if (name.isEmpty()) {
                    Toast.makeText(requireContext(), "نام را وارد کنید", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                lifecycleScope.launch {
                    try {
                        // A blank phone is sent as null rather than as an empty string.
                        val res = ApiClient.service.updateProfile(ProfileRequest(name, phone.ifEmpty { null }))
                        if (res.success && res.data != null) {
                            // Session takes the values the server returned, not the typed ones, so
                            // the screen matches what was stored.
                            Session.fullName = res.data.fullName
                            Session.phone = res.data.phone
                            Toast.makeText(requireContext(), res.message ?: "ذخیره شد", Toast.LENGTH_SHORT).show()
                            // The dialog closes only on success; on a failure message it stays
                            // open with the input intact.
                            dialog.dismiss()
                            refreshAuthState()
                        } else {
                            Toast.makeText(requireContext(), res.message ?: "خطا", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        // A true result means AuthGuard has dealt with an expired session, so the
                        // network error toast is skipped.
                        if (!AuthGuard.handleIfExpired(requireContext()))
                            Toast.makeText(requireContext(), R.string.network_error, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        dialog.show()
    }

    private fun showChangePasswordDialog() {
        val dialogView = DialogChangePasswordBinding.inflate(layoutInflater)
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.change_password))
            .setView(dialogView.root)
            .setPositiveButton(getString(R.string.save), null)
            .setNegativeButton(getString(R.string.cancel), null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Passwords are not trimmed, so leading or trailing spaces count as characters.
                val current = dialogView.etCurrent.text.toString()
                val newPass = dialogView.etNew.text.toString()
                val confirm = dialogView.etConfirm.text.toString()
                // An empty confirmation is not rejected here; with a non-empty new password it
                // fails the match check below.
                if (current.isEmpty() || newPass.isEmpty()) {
                    Toast.makeText(requireContext(), "همه فیلدها را پر کنید", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (newPass != confirm) {
                    Toast.makeText(requireContext(), "تکرار رمز عبور مطابقت ندارد", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                lifecycleScope.launch {
                    try {
                        val res = ApiClient.service.changePassword(PasswordRequest(current, newPass))
                        // A successful change leaves Session untouched.
                        if (res.success) {
                            Toast.makeText(requireContext(), res.message ?: "تغییر کرد", Toast.LENGTH_SHORT).show()
                            dialog.dismiss()
                        } else {
                            Toast.makeText(requireContext(), res.message ?: "خطا", Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        if (!AuthGuard.handleIfExpired(requireContext()))
                            Toast.makeText(requireContext(), R.string.network_error, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        dialog.show()
    }

    private fun loadSummary() {
        // The view's lifecycle scope cancels this request in onDestroyView, before the binding is
        // cleared.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val res = ApiClient.service.accountSummary()
                // On an unsuccessful response the counters keep whatever text they already had.
                if (res.success && res.data != null) {
                    b.statOrders.text = Fmt.number(res.data.totalOrders)
                    b.statActive.text = Fmt.number(res.data.activeOrders)
                    b.statUnpaid.text = Fmt.number(res.data.unpaidInvoices)
                }
            } catch (e: Exception) {
                // A request cancelled with the view is no error.
                if (e is CancellationException) throw e
                // The result is ignored, so a failed summary shows no toast either way.
                AuthGuard.handleIfExpired(requireContext())
            }
        }
    }

    override fun onDestroyView() {
        // Cleared before super so the binding never outlives the destroyed view hierarchy.
        _b = null
        super.onDestroyView()
    }
}

/*
 * Shows a list of Address records in rows inflated from ItemAddressBinding, fed through
 * ListAdapter so each submitted list is diffed by id and then by equality. Each bind fills the
 * name, the phone number, one combined address line and the default badge. It also wires row taps
 * and delete taps to the two optional callbacks given at construction. A null onDelete hides the
 * delete button on every row, and a null onClick leaves row taps with no effect.
 */
package ir.zennerex.jewellery.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ir.zennerex.jewellery.databinding.ItemAddressBinding
import ir.zennerex.jewellery.network.Address
import ir.zennerex.jewellery.util.Fmt

/**
 * Adapter برای نمایش لیست آدرس‌ها.
 * onDelete = null → فقط نمایش (بدون دکمه حذف)
 * onDelete ≠ null → دکمه حذف
 */
class AddressAdapter(
    private val onClick: ((Address) -> Unit)? = null,
    private val onDelete: ((Address) -> Unit)? = null
) : ListAdapter<Address, AddressAdapter.VH>(DIFF) {

    class VH(val b: ItemAddressBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemAddressBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: VH, pos: Int) {
        val a = getItem(pos)
        h.b.tvName.text = a.recipientName
        h.b.tvPhone.text = Fmt.toFa(a.phoneNumber)
        /**
         * A null addressDetails leaves the text ending in the dash with nothing after it.
         */
        h.b.tvAddress.text = "${a.city}، ${a.district}، ${a.street} — ${a.addressDetails ?: ""}"
        h.b.badgeDefault.visibility = if (a.isDefault) View.VISIBLE else View.GONE

        h.b.btnDelete.visibility = if (onDelete != null) View.VISIBLE else View.GONE
        h.b.btnDelete.setOnClickListener { onDelete?.invoke(a) }
        h.itemView.setOnClickListener { onClick?.invoke(a) }
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<Address>() {
            // The same id means the same row; equals then decides whether that row must be
            // rebound.
            override fun areItemsTheSame(a: Address, b: Address) = a.id == b.id
            override fun areContentsTheSame(a: Address, b: Address) = a == b
        }
    }
}

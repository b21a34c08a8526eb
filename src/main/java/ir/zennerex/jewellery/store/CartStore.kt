/*
 * Keeps a shopping cart in private SharedPreferences as one JSON array of lines, read fresh on
 * every query and rewritten whole on every change. init must run before any other call because
 * prefs is lateinit. Each mutation loads the list, edits it, saves it and then calls the
 * registered listeners synchronously.
 */
package ir.zennerex.jewellery.store

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Cart persisted locally as JSON lines.
 */
object CartStore {
    private const val PREF = "jewellery_cart"
    private const val KEY = "lines"
    private val gson = Gson()
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        if (!::prefs.isInitialized) {
            prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        }
    }

    data class Line(val productId: Long, val title: String, val price: Double?, val image: String?, var qty: Int)

    /**
     * Missing or unparseable JSON yields an empty list instead of an exception. Each call builds a
     * new list, so edits persist only through save.
     */
    fun lines(): MutableList<Line> {
        val json = prefs.getString(KEY, null) ?: return mutableListOf()
        return try {
            val type = object : TypeToken<MutableList<Line>>() {}.type
            gson.fromJson<MutableList<Line>>(json, type) ?: mutableListOf()
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    private fun save(list: MutableList<Line>) {
        prefs.edit().putString(KEY, gson.toJson(list)).apply()
        notifyChanged()
    }

    fun add(productId: Long, title: String, price: Double?, image: String?, qty: Int = 1) {
        val list = lines()
        // Adding a product that is already present raises its quantity instead of adding a
        // duplicate line, e.g. qty 2 plus 1 becomes 3.
        val existing = list.firstOrNull { it.productId == productId }
        if (existing != null) existing.qty += qty
        else list.add(Line(productId, title, price, image, qty))
        save(list)
    }

    fun updateQty(productId: Long, qty: Int) {
        val list = lines()
        // A zero or negative qty removes the line. An unknown id with a positive qty changes
        // nothing but still saves and notifies.
        if (qty <= 0) list.removeAll { it.productId == productId }
        else list.firstOrNull { it.productId == productId }?.qty = qty
        save(list)
    }

    fun remove(productId: Long) = updateQty(productId, 0)

    fun clear() {
        prefs.edit().remove(KEY).apply()
        notifyChanged()
    }

    fun count(): Int = lines().sumOf { it.qty }

    /**
     * Null prices count as zero, e.g. lines (100.0 x 2) and (null x 3) total 200.0.
     */
    fun total(): Double = lines().sumOf { (it.price ?: 0.0) * it.qty }

    /** True if any cart line has no usable price. */
    fun hasProductWithoutPrice(): Boolean = lines().any { it.price == null || it.price <= 0.0 }

    /**
     * Listeners run on the caller's thread in registration order. Removal compares lambdas by
     * equality, so the same instance must be passed back.
     */
    private val listeners = mutableListOf<() -> Unit>()
    fun onChange(listener: () -> Unit) { listeners.add(listener) }
    fun removeOnChange(listener: () -> Unit) { listeners.remove(listener) }
    private fun notifyChanged() = listeners.forEach { it() }
}

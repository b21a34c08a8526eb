package ir.zennerex.jewellery.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import ir.zennerex.jewellery.R
import ir.zennerex.jewellery.databinding.ActivityMainBinding
import ir.zennerex.jewellery.store.CartStore
import ir.zennerex.jewellery.ui.fragments.CartFragment
import ir.zennerex.jewellery.ui.fragments.CategoriesFragment
import ir.zennerex.jewellery.ui.fragments.HomeFragment
import ir.zennerex.jewellery.ui.fragments.OrdersFragment
import ir.zennerex.jewellery.ui.fragments.ProfileFragment

/** The five tabs of the bottom navigation, Home first. */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private val tabs = mapOf(
        R.id.nav_home to "home", R.id.nav_categories to "categories", R.id.nav_cart to "cart",
        R.id.nav_orders to "orders", R.id.nav_profile to "profile",
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Every tab is added once, so the cart tab keeps the badge current from the start.
        if (savedInstanceState == null) {
            val tx = supportFragmentManager.beginTransaction()
            tabs.forEach { (id, tag) -> tx.add(R.id.container, create(id), tag) }
            tx.commitNow()
        }
        binding.bottomNav.setOnItemSelectedListener { show(it.itemId); true }
        show(binding.bottomNav.selectedItemId)
        updateBadge()
    }

    private fun show(itemId: Int) {
        val tx = supportFragmentManager.beginTransaction()
        tabs.forEach { (id, tag) ->
            val f = supportFragmentManager.findFragmentByTag(tag)!!
            if (id == itemId) tx.show(f) else tx.hide(f)
        }
        tx.commitNow()
    }

    private fun create(itemId: Int): Fragment = when (itemId) {
        R.id.nav_categories -> CategoriesFragment()
        R.id.nav_cart -> CartFragment()
        R.id.nav_orders -> OrdersFragment()
        R.id.nav_profile -> ProfileFragment()
        else -> HomeFragment()
    }

    /** The cart item's badge shows the number of items in the cart, hidden when it is empty. */
    fun updateBadge() {
        val count = CartStore.count()
        val badge = binding.bottomNav.getOrCreateBadge(R.id.nav_cart)
        badge.number = count
        badge.isVisible = count > 0
    }
}

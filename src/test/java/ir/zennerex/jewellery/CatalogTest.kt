package ir.zennerex.jewellery

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import ir.zennerex.jewellery.databinding.*
import ir.zennerex.jewellery.network.ApiClient
import ir.zennerex.jewellery.store.CartStore
import ir.zennerex.jewellery.ui.*
import ir.zennerex.jewellery.ui.adapters.ProductAdapter
import ir.zennerex.jewellery.util.Fmt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

abstract class CatalogCase : ShopCase() {
    val cats = listOf("انگشتر", "گردنبند", "دستبند", "گوشواره")
    fun main(tab: Int) = start(MainActivity::class.java).also { it.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = tab }
    fun tab(m: MainActivity, tag: String) = m.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    fun ids(rv: RecyclerView) = (rv.adapter as ProductAdapter).currentList.map { it.id }
    fun t(vararg v: TextView) = v.map { it.text.toString() }
    fun opened(a: Any, cls: Class<*>): Intent =
        shadowOf(a as Activity).nextStartedActivity!!.also { assertEquals(cls.name, it.component!!.className) }
    fun list(cat: Int?, offers: Boolean = false) = ActivityProductsBinding.bind(root(start(ProductsActivity::class.java,
        Intent(app, ProductsActivity::class.java).putExtra("categoryId", cat ?: -1).putExtra("offersOnly", offers))))
    fun detail(id: Long) = ActivityProductDetailBinding.bind(root(start(ProductDetailActivity::class.java,
        Intent(app, ProductDetailActivity::class.java).putExtra("id", id)))).also { b -> waitFor("detail $id") { b.content.isShown } }
}

class CatalogTest : CatalogCase() {
    @Test
    fun homeShowsOffersChipsAndRowsAndOpensListsAndProducts() {
        val m = main(R.id.nav_home); val h = FragmentHomeBinding.bind(tab(m, "home"))
        fun list() = opened(m, ProductsActivity::class.java)
        waitFor("home rows") { h.content.isShown && h.rvOffers.childCount > 0 }
        assertEquals(cats, texts(h.chipCategories)); assertEquals(listOf("۱۱٪", "دستبند طلا زنجیری"), texts(h.rvOffers).take(2))
        assertEquals(5, h.bannerPager.adapter!!.itemCount); assertEquals(5, h.bannerIndicator.childCount)
        waitFor("banner auto-scroll", 3600) { h.bannerPager.currentItem == 1 }
        h.searchBar.performClick(); list()
        h.tvBestMore.performClick()
        val best = ActivityProductsBinding.bind(root(start(ProductsActivity::class.java, list())))
        waitFor("best sellers") { ids(best.recycler).firstOrNull() == 3L }
        assertEquals(listOf(R.drawable.bg_chip, R.drawable.bg_chip_selected), listOf(best.chipNew, best.chipPopular).map(::res))
        h.tvOffersMore.performClick(); assertTrue(list().getBooleanExtra("offersOnly", false))
        row(h.chipCategories, 1).performClick(); assertEquals("گردنبند", list().getStringExtra("categoryTitle"))
        row(h.rvNew, 0).performClick(); assertEquals(26L, opened(m, ProductDetailActivity::class.java).getLongExtra("id", 0))
        ItemProductBinding.bind(row(h.rvNew, 0)).btnAdd.performClick()
        assertEquals(listOf(26L), CartStore.lines().map { it.productId }); assertEquals("به سبد خرید اضافه شد", toast())
        val out = ItemProductBinding.bind(row(h.rvBest, (h.rvBest.adapter as ProductAdapter).currentList.indexOfFirst { !it.inStock }))
        assertTrue(out.tvOutOfStock.isShown); assertFalse(out.btnAdd.isShown)
        out.btnAdd.performClick(); assertEquals(1, CartStore.count())
    }

    @Test
    fun categoriesTabListsRefreshesAndOpensACategorysProducts() {
        val m = main(R.id.nav_categories); val c = FragmentCategoriesBinding.bind(tab(m, "categories"))
        waitFor("categories") { texts(c.recycler) == cats }
        val a = c.recycler.adapter; pull(c.swipeRefresh); waitFor("refresh") { c.recycler.adapter !== a }
        row(c.recycler, 3).performClick()
        val p = ActivityProductsBinding.bind(root(follow(m, ProductsActivity::class.java)))
        waitFor("its products") { ids(p.recycler) == listOf(26L) }; assertEquals(listOf("گوشواره"), t(p.tvTitle))
    }

    @Test
    fun productsListSortsSearchesPagesAddsAndOpens() {
        val b = list(1); val rv = b.recycler
        waitFor("page 1") { ids(rv).size == 20 }
        rv.scrollBy(0, 100000); waitFor("page 2") { ids(rv).size == 21 }; rv.scrollBy(0, -100000)
        b.btnSearch.performClick() // still in flight when the first chip is tapped
        for ((chip, first) in listOf(b.chipPriceAsc to 16L, b.chipPriceDesc to 9L, b.chipNew to 21L))
            chip.performClick().also { waitFor("sorted") { ids(rv).size == 20 && ids(rv)[0] == first } }
        b.etSearch.setText("زمرد"); b.btnSearch.performClick(); waitFor("search") { ids(rv) == listOf(1L) }
        assertEquals("انگشتر طلا نگین زمرد", texts(row(rv, 0))[0])
        ItemProductBinding.bind(row(rv, 0)).btnAdd.performClick(); assertEquals(1L, CartStore.lines().single().productId)
        row(rv, 0).performClick(); assertEquals(1L, opened(b.root.context, ProductDetailActivity::class.java).getLongExtra("id", 0))
    }

    @Test
    fun detailShowsTheProductCapsQuantityAddsAndBuys() {
        val views = runBlocking { ApiClient.service.product(7) }.data!!.viewCount
        val b = detail(7); waitFor("related") { b.rvRelated.childCount > 0 }
        assertEquals(listOf("انگشتر طلا سفارشی", "تماس بگیرید", "۵ گرم", Fmt.toFa("${views + 1} بازدید"), "موجود در انبار (۲ عدد)"),
            t(b.collapsingToolbar, b.tvPrice, b.tvWeight, b.tvViews, b.tvStock))
        assertFalse(b.tvOldPrice.isShown || b.badgeDiscount.isShown)
        assertEquals(2, b.imgPager.adapter!!.itemCount); assertEquals(2, b.dotsContainer.childCount)
        assertEquals(6, b.rvRelated.adapter!!.itemCount)
        repeat(3) { b.btnPlus.performClick() }; b.btnMinus.performClick(); b.btnPlus.performClick()
        assertEquals(listOf("۲"), t(b.tvQty))
        b.btnAddCart.performClick(); assertEquals(2, CartStore.count())
        b.btnBuyNow.performClick(); opened(b.root.context, CheckoutActivity::class.java); assertEquals(4, CartStore.count())
    }

    @Test
    fun cartTabChangesLinesTotalsAndBadgeAndEmpties() {
        CartStore.add(26, "گوشواره طلا حلقه‌ای", 9300000.0, null, 2); CartStore.add(16, "انگشتر طلا طرح مینیمال", 8400000.0, null)
        val m = main(R.id.nav_cart); val c = FragmentCartBinding.bind(tab(m, "cart"))
        val badge = m.findViewById<BottomNavigationView>(R.id.bottomNav).getBadge(R.id.nav_cart)!!
        fun line(i: Int) = ItemCartBinding.bind(row(c.recycler, i))
        waitFor("lines") { c.recycler.childCount == 2 }
        assertEquals(listOf("۲۷,۰۰۰,۰۰۰ تومان"), t(c.tvTotal)); assertEquals(3, badge.number)
        assertTrue("۱۸,۶۰۰,۰۰۰ تومان" in texts(c.recycler))
        line(0).run { assertTrue(listOf(tvTitle, tvPrice, tvQty, tvLineTotal, btnMinus, btnPlus, btnRemove).all(::whole)); assertEquals(1, tvLineTotal.lineCount) }
        line(1).btnPlus.performClick(); waitFor("plus") { "۱۶,۸۰۰,۰۰۰ تومان" in texts(c.recycler) }
        assertEquals(listOf("۳۵,۴۰۰,۰۰۰ تومان"), t(c.tvTotal)); assertEquals(4, badge.number)
        c.btnCheckout.performClick(); opened(m, CheckoutActivity::class.java)
        line(1).btnMinus.performClick(); waitFor("minus") { "۱" in texts(c.recycler) }
        line(1).btnMinus.performClick(); waitFor("1 -> 0") { c.recycler.adapter!!.itemCount == 1 }
        line(0).btnRemove.performClick(); waitFor("empty") { c.emptyBox.isShown }; assertFalse(badge.isVisible)
        c.btnBrowse.performClick(); opened(m, ProductsActivity::class.java)
    }
}

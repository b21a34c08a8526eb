package ir.zennerex.jewellery

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.MotionEvent
import androidx.core.view.isVisible
import com.google.gson.JsonParser
import ir.zennerex.jewellery.databinding.*
import ir.zennerex.jewellery.network.ApiClient
import ir.zennerex.jewellery.network.ProductDetail
import ir.zennerex.jewellery.store.CartStore
import ir.zennerex.jewellery.store.CartStore.Line
import ir.zennerex.jewellery.ui.LoginActivity
import ir.zennerex.jewellery.ui.MainActivity
import ir.zennerex.jewellery.ui.ZoomableImageView
import ir.zennerex.jewellery.util.Fmt
import ir.zennerex.jewellery.util.ImageUtils.fixUrl
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import shopserver.ShopServer

class RulesCatalogTest : CatalogCase() {
    /**
     * The trailing slash is trimmed so that strings such as "$o/uploads/" contain a single slash.
     */
    private val o get() = ApiClient.ORIGIN.trimEnd('/')

    @Test
    fun fixUrlMapsEachShapeOntoTheOrigin() {
        // Null and blank input both give null.
        assertNull(fixUrl(null)); assertNull(fixUrl(" "))
        val s = "shop.example"; val u = "$o/uploads/"
        // Each raw value maps to its expected URL and serves as the failure message. Bare names
        // and uploads/ paths land under "$o/uploads/", for example "uploads/a" becomes
        // "$o/uploads/a". The tools/, images/ and other slash-led paths keep their path under the
        // origin, and the scheme is matched case-insensitively. A spaced URL on the shop host with
        // a /p/ path is trimmed and returned as https. A foreign host comes back unchanged.
        mapOf("https://$s-a" to "$u-a", "HTTP://$s-a" to "$u-a", "https://$s/-a" to "$u-a", "http://$s/-a" to "$u-a",
            " http://$s/p/a " to "https://$s/p/a", "/-a" to "$u-a", "-a" to "$u-a", "/uploads/a" to "${u}a", "uploads/a" to "${u}a",
            "/tools/a" to "$o/tools/a", "tools/a" to "$o/tools/a", "/images/a" to "$o/images/a", "/p/a" to "$o/p/a",
            "https://cdn.test/a" to "https://cdn.test/a", "a" to "${u}a",
        ).forEach { (raw, url) -> assertEquals(raw, url, fixUrl(raw)) }
    }

    @Test
    fun cartMergesByProductDropsAtZeroAndTotalsWithoutPrices() {
        // Product 1 is added twice and merges into one line of quantity 1+2=3, keeping the first
        // add's title and price. Product 7 has no price.
        CartStore.add(1, "a", 100.0, null); CartStore.add(1, "b", 999.0, "x", 2); CartStore.add(7, "c", null, null)
        assertEquals(listOf(Line(1, "a", 100.0, null, 3), Line(7, "c", null, null, 1)), CartStore.lines())
        // The total is 100×3=300, so the unpriced line adds nothing, while the count still
        // includes it: 3+1=4.
        assertEquals(300.0, CartStore.total(), 0.0); assertEquals(4, CartStore.count()); assertTrue(CartStore.hasProductWithoutPrice())
        // Setting quantity 0 removes the line for product 7, and setting 5 replaces the quantity
        // rather than adding to it.
        CartStore.updateQty(7, 0); CartStore.updateQty(1, 5)
        assertEquals(listOf(Line(1, "a", 100.0, null, 5)), CartStore.lines()); assertFalse(CartStore.hasProductWithoutPrice())
        // A price of 0.0 counts as a missing price, just like null.
        CartStore.add(2, "d", 0.0, null); assertTrue(CartStore.hasProductWithoutPrice())
        // Reads the private listeners list by reflection so registrations can be counted.
        val listeners = CartStore::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(CartStore) as List<*>
        val before = listeners.size
        // The activity passes through a stop and restart and is then destroyed, and this must
        // leave no extra cart listener behind.
        Robolectric.buildActivity(MainActivity::class.java).setup().run { pause().stop(); start().resume(); pause().stop().destroy() }
        assertEquals(before, listeners.size) // the cart tab listens only while started
    }

    @Test
    fun detailImagesFallBackToTheMainImage() {
        // Blank entries are dropped and the rest are fixed onto uploads. The main image is ignored
        // while any gallery entry remains.
        assertEquals(listOf("$o/uploads/b"), ProductDetail(1, "t", rawImage = "a", rawImages = listOf(" ", "b")).images)
        // When every gallery entry is blank, the main image is used instead.
        assertEquals(listOf("$o/uploads/a"), ProductDetail(1, "t", rawImage = "a", rawImages = listOf("")).images)
        assertEquals(emptyList<String>(), ProductDetail(1, "t").images)
    }

    @Test
    fun fmtWritesPersianNumbersPricesAndWeights() {
        // toFa converts only the digits and leaves letters and spaces alone. Numbers are grouped
        // in thousands with commas, and priceShort rounds 1499.6 to 1,500. Both null prices give
        // the same text. Weights are rounded to two decimals (3.456 to ۳.۴۶), whole weights lose
        // their decimals, and a null weight gives a dash.
        assertEquals(listOf("a۰۱۹ ۵", "۱,۲۳۴,۵۶۷", "۹,۳۰۰,۰۰۰ تومان", "۱,۵۰۰", "تماس بگیرید", "تماس بگیرید", "۳.۴۶ گرم", "۲ گرم", "—"),
            listOf(Fmt.toFa("a019 5"), Fmt.number(1234567), Fmt.price(9300000.0), Fmt.priceShort(1499.6), Fmt.price(null),
                Fmt.priceShort(null), Fmt.weight(3.456), Fmt.weight(2.0), Fmt.weight(null)))
    }

    @Test
    fun productsPageUntilTheLastPageAndFilterOffersOnEveryPage() {
        val b = list(1); val rv = b.recycler
        // The first page holds 20 products.
        waitFor("page 1") { ids(rv).size == 20 }
        Shop.server.stop()
        try { rv.scrollBy(0, 100000); waitFor("page 2 fails") { toast() == "خطا در ارتباط با سرور" } } finally { Shop.server.start() }
        assertEquals(20, ids(rv).size); assertFalse(b.errorBox.isShown)
        // Scrolling away and back retries page 2, which adds the single remaining product (21 in
        // all).
        rv.scrollBy(0, -100000); rv.scrollBy(0, 100000); waitFor("page 2") { ids(rv).size == 21 }
        Shop.server.stop()
        try { rv.scrollBy(0, -100000); rv.scrollBy(0, 100000); b.chipNew.performClick(); waitFor("no page 3") { b.errorBox.isShown } }
        finally { Shop.server.start() }
        val offers = list(null, offers = true).recycler
        // The offer filter gathers offers from both pages in this order.
        waitFor("offers of both pages") { ids(offers) == listOf(24L, 22L, 14L, 9L, 2L) }
        // with no offer on page 1 there is nothing to scroll, so page 2 is asked for at once
        val cat = JsonParser.parseString(File("stubs/shop-server/catalog.json").readText()).asJsonObject
        // Removing oldPrice from products 24, 22 and 14 leaves page 1 with no offer in the edited
        // catalog.
        cat.getAsJsonArray("products").map { it.asJsonObject }.filter { it["id"].asLong in listOf(24L, 22L, 14L) }.forEach { it.remove("oldPrice") }
        Shop.server.stop()
        // The edited catalog is written to a temporary file and served on the same port in place
        // of the stopped server.
        val s = ShopServer(File.createTempFile("catalog", ".json").apply { deleteOnExit(); writeText(cat.toString()) }).apply { start(Shop.port) }
        try {
            val late = list(null, offers = true)
            // Only page 2's offers appear, and the empty box stays hidden even though page 1
            // contributed nothing.
            waitFor("offers of page 2") { ids(late.recycler) == listOf(9L, 2L) }; assertFalse(late.emptyBox.isShown)
        } finally { s.stop(); Shop.server.start() }
    }

    @Test
    fun galleryPinchZoomsByTheFingersSpreadOnEachPinch() {
        // A 100×100 bitmap is placed in a 400×400 view, which is laid out so the image matrix is
        // set.
        val z = ZoomableImageView(app).apply { setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)); layout(0, 0, 400, 400) }
        // Builds a synthetic event with one pointer per x value, each at y=200, with pointer ids
        // 0, 1 and so on.
        fun touch(action: Int, vararg x: Float) = z.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
            action, x.size, Array(x.size) { MotionEvent.PointerProperties().apply { id = it } },
            Array(x.size) { i -> MotionEvent.PointerCoords().apply { this.x = x[i]; y = 200f } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
        fun pinch(vararg span: Float) {
            // Encodes pointer index 1 into the action so the events refer to the second finger.
            val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
            // The first finger stays at x=0, so each value in span is the distance between the
            // fingers.
            touch(MotionEvent.ACTION_DOWN, 0f); touch(MotionEvent.ACTION_POINTER_DOWN or second, 0f, span[0])
            span.drop(1).forEach { touch(MotionEvent.ACTION_MOVE, 0f, it) }
            touch(MotionEvent.ACTION_POINTER_UP or second, 0f, span.last()); touch(MotionEvent.ACTION_UP, 0f)
            // Waits real and looper time before the next pinch, so its first touch is not paired
            // with this one.
            Thread.sleep(310); waitFor("past a double tap", 400) { true }
        }
        // Reads the horizontal scale of the image matrix.
        fun zoom() = FloatArray(9).also { z.imageMatrix.getValues(it) }[Matrix.MSCALE_X]
        // The spread grows from 240 at the first move to 480, a factor of 2. The second pinch goes
        // from 240 to 360, a factor of 1.5, so the zoom compounds to 3.
        pinch(200f, 240f, 480f); assertEquals(2f, zoom(), 0.01f)
        pinch(200f, 240f, 360f); assertEquals(3f, zoom(), 0.01f)
    }

    @Test
    fun shopDownShowsErrorAndEmptyBoxesUntilRetried() {
        Shop.server.stop()
        try {
            // The main screen opens on the categories tab, and the home and categories fragments
            // are bound through their tags.
            val m = main(R.id.nav_categories); val h = FragmentHomeBinding.bind(tab(m, "home"))
            val c = FragmentCategoriesBinding.bind(tab(m, "categories")); val p = list(1)
            // Home and the product list show their error boxes, while the categories screen shows
            // its empty box.
            waitFor("error boxes") { h.errorBox.isVisible && c.emptyBox.isVisible && p.errorBox.isVisible }
            assertTrue(h.tvErrorMsg.text.startsWith("خطای اتصال: ")); assertFalse(h.content.isVisible)
            Shop.server.start()
            // Each screen retries its own way: home through its retry button, categories through a
            // pull to refresh, and the list through its button.
            h.btnRetry.performClick(); pull(c.swipeRefresh); p.btnRetry.performClick()
            waitFor("retried") { h.content.isVisible && !c.emptyBox.isVisible && texts(c.recycler) == cats && ids(p.recycler).size == 20 }
            // A failed refresh hides the home content that had loaded, rather than keeping it.
            Shop.server.stop(); pull(h.swipeRefresh); waitFor("refresh fails") { h.errorBox.isVisible && !h.content.isVisible }
        } finally { Shop.server.start() }
        // A search that matches nothing shows the empty box, not the error box.
        val p = list(null); p.etSearch.setText("نیست"); p.btnSearch.performClick(); waitFor("empty") { p.emptyBox.isVisible }
    }

    @Test
    fun detailShowsDiscountOnlyWhenHigherDisablesOutOfStockAndTogglesWishlist() {
        val d9 = detail(9)
        // An old price of 36,000,000 against 31,500,000 is 12.5% off, and the badge shows it
        // rounded to 13.
        assertEquals(listOf("۳۱,۵۰۰,۰۰۰ تومان", "۳۶,۰۰۰,۰۰۰ تومان", "٪۱۳ تخفیف"), t(d9.tvPrice, d9.tvOldPrice, d9.badgeDiscount))
        val d5 = detail(5)
        // Product 5 is out of stock, so it shows no discount and both buy buttons are disabled.
        assertFalse(d5.tvOldPrice.isShown || d5.badgeDiscount.isShown || d5.btnAddCart.isEnabled || d5.btnBuyNow.isEnabled)
        assertEquals(listOf("ناموجود"), t(d5.tvStock))
        // Clicking the disabled add button leaves the cart empty.
        d5.btnAddCart.performClick(); assertEquals(0, CartStore.count())
        // A guest sees the wishlist icon drawn in the hint colour.
        assertEquals(d5.root.context.getColor(R.color.hint), (d5.btnWishlist.drawable as GradientDrawable).color!!.defaultColor)
        d5.btnWishlist.performClick(); opened(d5.root.context, LoginActivity::class.java)
        login(); val b = detail(5)
        b.btnWishlist.performClick(); waitFor("toggled") { toast() == "به علاقه‌مندی‌ها اضافه شد" }
        assertEquals(listOf(5L), runBlocking { ApiClient.service.wishlist() }.data!!.map { it.id })
        assertEquals(PorterDuffColorFilter(b.root.context.getColor(R.color.danger), PorterDuff.Mode.SRC_ATOP), b.btnWishlist.colorFilter)
    }
}

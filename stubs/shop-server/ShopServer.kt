// Stand-in for the shop's HTTP API, used by the tests and the start command; binds 127.0.0.1 only.
package shopserver

import com.google.gson.*
import com.ibm.icu.text.SimpleDateFormat
import com.ibm.icu.util.TimeZone
import com.ibm.icu.util.ULocale
import com.sun.net.httpserver.*
import java.io.File
import java.net.*
import java.time.*
import java.time.temporal.ChronoUnit.DAYS
import java.util.Date
import java.util.UUID

private typealias Query = Map<String, String>
private class Category(val id: Int, val title: String, val image: String?)
private class Product(val id: Long, val categoryId: Int, val title: String, val shortDesc: String?, val description: String?,
    val price: Long?, val oldPrice: Long?, val weight: Double?, var stock: Int, val image: String?, val images: List<String>?,
    val createdAt: String, var sold: Int, var viewCount: Int)
private data class Address(val id: Int, val recipientName: String, val phoneNumber: String, val alternatePhoneNumber: String?,
    val city: String, val district: String, val street: String, val postalCode: String?, val addressDetails: String?, var isDefault: Boolean)
private class Line(val productId: Long, val title: String, val unitPrice: Long, val quantity: Int, val totalPrice: Long, val image: String?)
private class Payment(val amount: Long, val datePersian: String, val methodTitle: String, val statusTitle: String, val success: Boolean, val transactionId: String)
private class Process(val datePersian: String, val description: String, val userName: String?)
private class Reply(val description: String, val datePersian: String, val fromSupport: Boolean, val senderName: String?)
private class Invoice(val invoiceId: Int, val amount: Long, val issueDatePersian: String, val dueDatePersian: String) {
    val invoiceNumber = "INV-${1000 + invoiceId}"; val tax = 0; val totalAmount = amount
    var statusTitle = "پرداخت نشده"; var paid = false; val payments = mutableListOf<Payment>()
}
private class Order(val id: Int, val created: Instant, val title: String, val note: String?, var status: String,
    val items: List<Line>, val address: Address, val invoice: Invoice, val processes: MutableList<Process>)
private class Ticket(val id: Int, val title: String, val description: String, val created: Instant) { val replies = mutableListOf<Reply>() }
private class User(val id: String, var fullName: String, val email: String, var phone: String?, var password: String) {
    val addresses = mutableListOf<Address>(); val orders = mutableListOf<Order>()
    val tickets = mutableListOf<Ticket>(); val wishlist = LinkedHashSet<Long>()
}
private class Res(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

class ShopServer(dataFile: File = File("stubs/shop-server/catalog.json")) {
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val cats = data.getAsJsonArray("categories").map { gson.fromJson(it, Category::class.java) }
    private val products = data.getAsJsonArray("products").map { gson.fromJson(it, Product::class.java) }
    @Volatile var appVersion: JsonObject = data.getAsJsonObject("appVersion").deepCopy()
    private val apk = ByteArray(appVersion.get("apkSize")?.asInt ?: 0) { ((it * 31 + 7) % 251).toByte() }
    private val users = mutableListOf<User>()
    private val tokens = HashMap<String, User>()
    private val seq = HashMap<String, Int>()
    private val life = Any()
    private var server: HttpServer? = null
    private var lastPort = 0

    fun start(port: Int = 0): Int = synchronized(life) {
        server?.let { return it.address.port }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), if (port == 0) lastPort else port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s; lastPort = s.address.port
        lastPort
    }

    fun stop() = synchronized(life) { server?.stop(0); server = null }

    private fun handle(ex: HttpExchange) {
        val res = try {
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=').dec() to it.substringAfter('=').dec() }
            val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}"
            val auth = ex.requestHeaders.getFirst("Authorization")
            synchronized(this) { dispatch(ex.requestMethod.uppercase(), ex.requestURI.path.trim('/'), q, body, auth, host) }
        } catch (e: Exception) {
            fail("درخواست نامعتبر است", 400)
        }
        ex.responseHeaders.set("Content-Type", res.type)
        ex.sendResponseHeaders(res.code, res.body.size.toLong())
        ex.responseBody.use { it.write(res.body) }
    }

    private fun String.dec() = URLDecoder.decode(this, Charsets.UTF_8)

    private fun dispatch(m: String, path: String, q: Query, body: String, auth: String?, host: String): Res {
        val seg = path.split('/')
        val id = seg.firstNotNullOfOrNull { it.toLongOrNull() } ?: 0
        val route = m + " " + seg.joinToString("/") { if (it.toLongOrNull() != null) "#" else it }
        val b by lazy { if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject }
        when (route) {
            "POST api/auth/register" -> return register(b)
            "POST api/auth/login" -> return login(b)
            "GET api/catalog/home" -> return ok(home())
            "GET api/catalog/products" -> return ok(productList(q))
            "GET api/catalog/products/#" -> return productDetail(id)
            "GET api/app/version" -> return ok(version(host))
            "GET files/${apkName()}" -> return Res(200, apk, "application/vnd.android.package-archive")
        }
        if (seg[0] != "api" || seg.getOrNull(1) != "account") return fail("یافت نشد", 404)
        val token = auth?.trim()?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
        val u = tokens[token] ?: return fail("ابتدا وارد حساب کاربری شوید", 401)
        return when (route.replace(" api/account/", " ")) {
            "GET summary" -> ok(summary(u))
            "POST profile" -> profile(u, token!!, b)
            "POST password" -> password(u, b)
            "GET orders" -> ok(orderList(u, q))
            "POST orders" -> placeOrder(u, b)
            "GET orders/#" -> u.orders.find { it.id.toLong() == id }?.let { ok(orderDetail(it)) } ?: fail("سفارش یافت نشد")
            "POST invoices/#/pay" -> pay(u, id, b)
            "GET wishlist" -> ok(u.wishlist.reversed().mapNotNull(::product).map(::card))
            "GET wishlist/#/check" -> ok(mapOf("added" to (id in u.wishlist)))
            "POST wishlist/#" -> toggleWish(u, id)
            "GET addresses" -> ok(u.addresses)
            "POST addresses" -> addAddress(u, b)
            "DELETE addresses/#" -> deleteAddress(u, id)
            "GET tickets" -> ok(u.tickets.sortedByDescending { it.id }.map(::ticket))
            "POST tickets" -> createTicket(u, b)
            "GET tickets/#" -> u.tickets.find { it.id.toLong() == id }?.let { ok(ticket(it) - "replyCount" + ("replies" to it.replies)) }
                ?: fail("تیکت یافت نشد")
            "POST tickets/#/reply" -> reply(u, id, b)
            else -> fail("یافت نشد", 404)
        }
    }

    private fun ok(data: Any?, message: String? = null) = Res(200, envelope(true, message, data))
    private fun fail(message: String, code: Int = 200) = Res(code, envelope(false, message, null))
    private fun envelope(success: Boolean, message: String?, data: Any?) =
        gson.toJson(mapOf("success" to success, "message" to message, "data" to data)).toByteArray(Charsets.UTF_8)
    private fun next(key: String) = ((seq[key] ?: 0) + 1).also { seq[key] = it }
    private fun JsonObject.raw(k: String): String? = get(k)?.takeIf { !it.isJsonNull }?.asString
    private fun JsonObject.s(k: String): String? = raw(k)?.trim()?.ifEmpty { null }
    private fun JsonObject.has(vararg ks: String) = ks.all { s(it) != null }
    private fun fa(t: Instant, pattern: String = "yyyy/MM/dd HH:mm") = SimpleDateFormat(pattern, ULocale("en@calendar=persian"))
        .apply { timeZone = TimeZone.getTimeZone("Asia/Tehran") }.format(Date.from(t))
    private fun userJson(u: User, token: String) = mapOf("id" to u.id, "fullName" to u.fullName, "email" to u.email, "phone" to u.phone, "token" to token)
    private fun newToken(u: User) = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = u }

    private fun register(b: JsonObject): Res {
        if (!b.has("fullName", "email", "password")) return fail("نام، ایمیل و رمز عبور الزامی است")
        val pass = b.raw("password")!!
        if (pass.length < 6) return fail("رمز عبور باید حداقل ۶ کاراکتر باشد")
        if (users.any { it.email.equals(b.s("email"), true) }) return fail("این ایمیل قبلاً ثبت شده است")
        val u = User(UUID.randomUUID().toString(), b.s("fullName")!!, b.s("email")!!, b.s("phone"), pass).also { users += it }
        return ok(userJson(u, newToken(u)), "ثبت‌نام با موفقیت انجام شد")
    }

    private fun login(b: JsonObject): Res {
        val u = users.find { it.email.equals(b.s("email"), true) }
        if (u == null || u.password != b.raw("password")) return fail("ایمیل یا رمز عبور اشتباه است")
        return ok(userJson(u, newToken(u)), "خوش آمدید")
    }

    private fun product(id: Long) = products.find { it.id == id }
    private fun newest() = products.sortedWith(compareByDescending<Product> { it.createdAt }.thenByDescending { it.id })
    private fun isOffer(p: Product) = p.price != null && p.oldPrice != null && p.oldPrice > p.price
    private fun card(p: Product) = mapOf(
        "id" to p.id, "title" to p.title, "shortDesc" to p.shortDesc, "price" to p.price, "oldPrice" to p.oldPrice,
        "weight" to p.weight, "stock" to p.stock, "inStock" to (p.stock > 0),
        "discountPercent" to if (isOffer(p)) Math.round((p.oldPrice!! - p.price!!) * 100.0 / p.oldPrice).toInt() else 0,
        "image" to p.image, "categoryTitle" to cats.find { it.id == p.categoryId }?.title, "viewCount" to p.viewCount)

    private fun home() = mapOf(
        "siteTitle" to data.s("siteTitle"), "logo" to data.s("logo"), "supportPhone" to data.s("supportPhone"),
        "categories" to cats.map { c -> mapOf("id" to c.id, "title" to c.title, "image" to c.image,
            "productCount" to products.count { it.categoryId == c.id }, "children" to emptyList<Any>()) },
        "newProducts" to newest().take(10).map(::card),
        "bestSellers" to products.filter { it.sold > 0 }.sortedByDescending { it.sold }.take(10).map(::card),
        "specialOffers" to newest().filter(::isOffer).map(::card))

    private fun <T> paged(all: List<T>, q: Query, defaultSize: Int, f: (T) -> Any): Any {
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val size = (q["pageSize"]?.toIntOrNull() ?: defaultSize).coerceIn(1, 100)
        return mapOf("items" to all.drop((page - 1) * size).take(size).map(f), "page" to page, "pageSize" to size,
            "totalItems" to all.size, "totalPages" to (all.size + size - 1) / size)
    }

    private fun productList(q: Query): Any {
        val search = q["search"]?.trim()?.ifEmpty { null }
        val cat = q["categoryId"]?.toIntOrNull()
        val found = newest().filter { (search == null || it.title.contains(search, true)) && (cat == null || it.categoryId == cat) }
        val list = when (q["sort"]) {
            "popular" -> found.sortedWith(compareByDescending<Product> { it.sold }.thenByDescending { it.viewCount })
            "priceAsc" -> found.sortedWith(compareBy<Product> { it.price == null }.thenBy { it.price })
            "priceDesc" -> found.sortedWith(compareBy<Product> { it.price == null }.thenByDescending { it.price })
            else -> found
        }
        return paged(list, q, 20, ::card)
    }

    private fun productDetail(id: Long): Res {
        val p = product(id) ?: return fail("محصول یافت نشد")
        p.viewCount++
        return ok(card(p) + mapOf("description" to p.description, "images" to (p.images ?: emptyList()),
            "createdAtPersian" to fa(LocalDate.parse(p.createdAt.take(10)).atStartOfDay(ZoneId.of("Asia/Tehran")).toInstant(), "yyyy/MM/dd"),
            "related" to newest().filter { it.categoryId == p.categoryId && it.id != p.id }.take(6).map(::card)))
    }

    private fun apkName() = "app-${appVersion.raw("versionName")}.apk"
    private fun version(host: String) = appVersion.deepCopy().apply {
        remove("apkSize"); addProperty("fileSize", apk.size); addProperty("downloadUrl", "http://$host/files/${apkName()}")
    }

    private fun summary(u: User): Any {
        val unpaid = u.orders.map { it.invoice }.filter { !it.paid }
        return mapOf("totalOrders" to u.orders.size, "unpaidInvoices" to unpaid.size, "unpaidAmount" to unpaid.sumOf { it.amount },
            "activeOrders" to u.orders.count { it.status !in setOf("Completed", "Delivered", "Canceled", "Closed") })
    }

    private fun profile(u: User, token: String, b: JsonObject): Res {
        u.fullName = b.s("fullName") ?: return fail("نام را وارد کنید")
        u.phone = b.s("phone")
        return ok(userJson(u, token), "پروفایل ذخیره شد")
    }

    private fun password(u: User, b: JsonObject): Res {
        if (b.raw("currentPassword") != u.password) return fail("رمز عبور فعلی اشتباه است")
        val new = b.raw("newPassword") ?: ""
        if (new.length < 6) return fail("رمز عبور جدید باید حداقل ۶ کاراکتر باشد")
        u.password = new
        return ok(null, "رمز عبور تغییر کرد")
    }

    private val statusTitles = mapOf("Pending" to "در انتظار پرداخت", "InProgress" to "در حال آماده‌سازی")
    private fun paid(o: Order) = o.invoice.payments.filter { it.success }.sumOf { it.amount }

    private fun placeOrder(u: User, b: JsonObject): Res {
        val wanted = LinkedHashMap<Long, Int>()
        b.getAsJsonArray("items")?.forEach { val o = it.asJsonObject; wanted.merge(o["productId"].asLong, o["quantity"]?.asInt ?: 1, Int::plus) }
        if (wanted.isEmpty()) return fail("سبد خرید خالی است")
        if (wanted.values.any { it <= 0 }) return fail("تعداد کالا نامعتبر است")
        val addr = u.addresses.find { it.id == b.raw("shippingAddressId")?.toIntOrNull() } ?: return fail("آدرس تحویل معتبر نیست")
        for ((id, qty) in wanted) {
            val p = product(id) ?: return fail("محصول با شناسه $id یافت نشد")
            if (p.price == null) return fail("«${p.title}» قیمت ندارد و قابل خرید مستقیم نیست")
            if (p.stock < qty) return fail("موجودی «${p.title}» کافی نیست")
        }
        val lines = wanted.map { (id, qty) ->
            val p = product(id)!!
            p.stock -= qty; p.sold += qty
            Line(p.id, p.title, p.price!!, qty, p.price * qty, p.image)
        }
        val now = Instant.now()
        val inv = Invoice(next("invoice"), lines.sumOf { it.totalPrice }, fa(now), fa(now.plus(3, DAYS), "yyyy/MM/dd"))
        val title = if (lines.size == 1) lines[0].title else "${lines[0].title} و ${lines.size - 1} کالای دیگر"
        val o = Order(next("order"), now, title, b.s("note"), "Pending", lines, addr.copy(), inv,
            mutableListOf(Process(fa(now), "سفارش ثبت شد و فاکتور ${inv.invoiceNumber} صادر شد", u.fullName)))
        u.orders += o
        return ok(mapOf("orderId" to o.id, "invoiceId" to inv.invoiceId, "invoiceNumber" to inv.invoiceNumber, "total" to inv.amount), "سفارش ثبت شد")
    }

    private fun orderList(u: User, q: Query) = paged(u.orders.sortedByDescending { it.id }, q, 10) { o ->
        val due = o.invoice.takeIf { !it.paid }
        mapOf("orderId" to o.id, "orderDate" to o.created.toString(), "orderDatePersian" to fa(o.created), "title" to o.title,
            "status" to o.status, "statusTitle" to statusTitles[o.status], "price" to o.invoice.amount, "paidAmount" to paid(o),
            "itemCount" to o.items.sumOf { it.quantity }, "firstItemTitle" to o.items.firstOrNull()?.title,
            "hasPendingInvoice" to (due != null), "pendingInvoiceId" to due?.invoiceId, "pendingInvoiceNumber" to due?.invoiceNumber)
    }

    private fun orderDetail(o: Order): Any {
        val i = o.invoice
        return mapOf("orderId" to o.id, "orderDatePersian" to fa(o.created), "title" to o.title, "note" to o.note, "status" to o.status,
            "statusTitle" to statusTitles[o.status], "price" to i.amount, "paidAmount" to paid(o), "remainingAmount" to i.amount - paid(o),
            "expectedCompletionDatePersian" to fa(o.created.plus(7, DAYS), "yyyy/MM/dd"), "items" to o.items,
            "invoices" to listOf(i), "processes" to o.processes, "shippingAddress" to o.address)
    }

    private fun pay(u: User, invoiceId: Long, b: JsonObject): Res {
        val o = u.orders.find { it.invoice.invoiceId.toLong() == invoiceId } ?: return fail("فاکتور یافت نشد")
        val inv = o.invoice
        if (inv.paid) return fail("این فاکتور قبلاً پرداخت شده است")
        val online = when (b.raw("method")?.toIntOrNull() ?: 3) { 3 -> true; 1 -> false; else -> return fail("روش پرداخت پشتیبانی نمی‌شود") }
        val now = fa(Instant.now())
        val tx = (if (online) "TX-" else "CARD-") + (100000 + next("tx"))
        if (online) {
            inv.payments += Payment(inv.amount, now, "پرداخت آنلاین", "موفق", true, tx)
            inv.paid = true; inv.statusTitle = "پرداخت شده"; o.status = "InProgress"
            o.processes += Process(now, "فاکتور ${inv.invoiceNumber} آنلاین پرداخت شد", u.fullName)
        } else {
            inv.payments += Payment(inv.amount, now, "کارت به کارت", "در انتظار بررسی", false, tx)
            inv.statusTitle = "در انتظار تأیید پرداخت"
            o.processes += Process(now, "پرداخت کارت به کارت فاکتور ${inv.invoiceNumber} اعلام شد", u.fullName)
        }
        return ok(mapOf("orderId" to o.id, "transactionId" to tx, "amount" to inv.amount),
            if (online) "پرداخت با موفقیت انجام شد" else "پرداخت ثبت شد و پس از بررسی تأیید می‌شود")
    }

    private fun toggleWish(u: User, id: Long): Res {
        if (product(id) == null) return fail("محصول یافت نشد")
        val added = u.wishlist.add(id)
        if (!added) u.wishlist.remove(id)
        return ok(mapOf("added" to added), if (added) "به علاقه‌مندی‌ها اضافه شد" else "از علاقه‌مندی‌ها حذف شد")
    }

    private fun addAddress(u: User, b: JsonObject): Res {
        if (!b.has("recipientName", "phoneNumber", "city", "addressDetails")) return fail("فیلدهای الزامی را کامل کنید")
        val isDefault = u.addresses.isEmpty() || b.raw("isDefault") == "true"
        if (isDefault) u.addresses.forEach { it.isDefault = false }
        val a = Address(next("address"), b.s("recipientName")!!, b.s("phoneNumber")!!, null, b.s("city")!!, b.s("district") ?: "",
            b.s("street") ?: "", b.s("postalCode"), b.s("addressDetails"), isDefault)
        u.addresses += a
        return ok(a, "آدرس ذخیره شد")
    }

    private fun deleteAddress(u: User, id: Long): Res {
        val a = u.addresses.find { it.id.toLong() == id } ?: return fail("آدرس یافت نشد")
        u.addresses.remove(a)
        if (a.isDefault) u.addresses.firstOrNull()?.isDefault = true
        return ok(null, "آدرس حذف شد")
    }

    private fun ticket(t: Ticket) = mapOf("id" to t.id, "title" to t.title, "description" to t.description, "status" to "Open",
        "statusTitle" to "باز", "datePersian" to fa(t.created), "replyCount" to t.replies.size)

    private fun createTicket(u: User, b: JsonObject): Res {
        val text = b.s("description") ?: return fail("متن تیکت را بنویسید")
        val t = Ticket(next("ticket"), b.s("title") ?: "درخواست پشتیبانی", text, Instant.now()).also { u.tickets += it }
        return ok(ticket(t), "تیکت ثبت شد")
    }

    private fun reply(u: User, id: Long, b: JsonObject): Res {
        val t = u.tickets.find { it.id.toLong() == id } ?: return fail("تیکت یافت نشد")
        val text = b.s("description") ?: return fail("متن پاسخ را بنویسید")
        return ok(Reply(text, fa(Instant.now()), false, u.fullName).also { t.replies += it }, "پاسخ ثبت شد")
    }
}

fun main(args: Array<String>) {
    val port = ShopServer().start(args.getOrNull(0)?.toIntOrNull() ?: 8080)
    println("Shop API stand-in listening on http://127.0.0.1:$port/")
    Thread.currentThread().join()
}

/*
 * Declares the server's endpoints as Retrofit suspend functions for auth, catalog, account,
 * orders, invoices, cart, wishlist, addresses, tickets and app version. Retrofit generates the
 * implementation, so every call must run inside a coroutine. Each call returns its payload inside
 * ApiResponse, so callers check success and data before use. Paths are relative and resolve
 * against the base URL of whichever Retrofit instance creates this service.
 */
package ir.zennerex.jewellery.network

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    // --- auth ---
    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): ApiResponse<ApiUser>

    /**
     * Returns the same ApiUser shape as login, including its token field.
     */
    @POST("api/auth/register")
    suspend fun register(@Body body: RegisterRequest): ApiResponse<ApiUser>

    /**
     * No parameter identifies the user, so the server must work it out from the request itself.
     */
    @GET("api/auth/me")
    suspend fun me(): ApiResponse<ApiUser>

    // --- catalog ---
    @GET("api/catalog/home")
    suspend fun home(): ApiResponse<HomeData>

    @GET("api/catalog/categories")
    suspend fun categories(): ApiResponse<List<ApiCategory>>

    /**
     * Retrofit leaves out null query values, so products(search = "ring") sends
     * search=ring&sort=newest&page=1&pageSize=20 with no categoryId.
     */
    @GET("api/catalog/products")
    suspend fun products(
        @Query("search") search: String? = null,
        @Query("categoryId") categoryId: Int? = null,
        @Query("sort") sort: String? = "newest",
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): ApiResponse<ProductList>

    /**
     * Product ids are Long here, while order, invoice, address and ticket ids are Int.
     */
    @GET("api/catalog/products/{id}")
    suspend fun product(@Path("id") id: Long): ApiResponse<ProductDetail>

    // --- account ---
    @GET("api/account/summary")
    suspend fun accountSummary(): ApiResponse<AccountSummary>

    @POST("api/account/profile")
    suspend fun updateProfile(@Body body: ProfileRequest): ApiResponse<ApiUser>

    /**
     * A Unit payload means only success and message carry meaning.
     */
    @POST("api/account/password")
    suspend fun changePassword(@Body body: PasswordRequest): ApiResponse<Unit>

    // --- orders ---
    @GET("api/account/orders")
    suspend fun orders(@Query("page") page: Int = 1, @Query("pageSize") pageSize: Int = 10): ApiResponse<OrderList>

    /**
     * The id goes into the path, unlike the paging values of the order list, which go into the
     * query.
     */
    @GET("api/account/orders/{id}")
    suspend fun orderDetail(@Path("id") id: Int): ApiResponse<OrderDetail>

    /**
     * Uses the same path as the order list, and only the HTTP method tells the two apart.
     */
    @POST("api/account/orders")
    suspend fun placeOrder(@Body body: CheckoutRequest): ApiResponse<CheckoutResult>

    // --- invoices ---
    @GET("api/account/invoices/{id}")
    suspend fun invoice(@Path("id") id: Int): ApiResponse<Invoice>

    /**
     * The invoice id goes into the path and the payment details go into the body.
     */
    @POST("api/account/invoices/{id}/pay")
    suspend fun payInvoice(@Path("id") invoiceId: Int, @Body body: PayRequest): ApiResponse<PayResult>

    // --- cart ---
    @POST("api/account/cart/preview")
    suspend fun cartPreview(@Body items: List<CartItemRequest>): ApiResponse<CartPreview>

    // --- wishlist ---
    @GET("api/account/wishlist")
    suspend fun wishlist(): ApiResponse<List<ProductCard>>

    /**
     * Both wishlist calls return WishlistToggle, so the state is read the same way whichever call
     * produced it.
     */
    @GET("api/account/wishlist/{productId}/check")
    suspend fun checkWishlist(@Path("productId") productId: Long): ApiResponse<WishlistToggle>

    @POST("api/account/wishlist/{productId}")
    suspend fun toggleWishlist(@Path("productId") productId: Long): ApiResponse<WishlistToggle>

    // --- addresses ---
    @GET("api/account/addresses")
    suspend fun addresses(): ApiResponse<List<Address>>

    @POST("api/account/addresses")
    suspend fun addAddress(@Body body: AddressRequest): ApiResponse<Address>

    /**
     * Addresses are added with POST on this path and removed with DELETE on it.
     */
    @DELETE("api/account/addresses/{id}")
    suspend fun deleteAddress(@Path("id") id: Int): ApiResponse<Unit>

    // --- tickets ---
    @GET("api/account/tickets")
    suspend fun tickets(): ApiResponse<List<ApiTicket>>

    @POST("api/account/tickets")
    suspend fun createTicket(@Body body: TicketRequest): ApiResponse<ApiTicket>

    @GET("api/account/tickets/{id}")
    suspend fun ticketDetail(@Path("id") id: Int): ApiResponse<TicketDetail>

    /**
     * Uses the same TicketRequest body as createTicket.
     */
    @POST("api/account/tickets/{id}/reply")
    suspend fun replyTicket(@Path("id") id: Int, @Body body: TicketRequest): ApiResponse<TicketReply>

    // --- app ---
    /** Latest released app version. */
    @GET("api/app/version")
    suspend fun appVersion(): ApiResponse<AppVersionInfo>
}

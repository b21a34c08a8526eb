/*
 * Builds the one Retrofit service for the shop's API on first use. Each request passes three
 * interceptors in order: one attaches the session token, one watches account calls for a 401, and
 * one logs request and response lines. Both timeouts are thirty seconds.
 */
package ir.zennerex.jewellery.network

import ir.zennerex.jewellery.store.Session
import ir.zennerex.jewellery.util.AuthGuard
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /**
     * Lazy, so the client is only built when the service is first requested.
     */
    val service: ApiService by lazy { create() }

    /** The shop's origin; runs and tests point it elsewhere with the shop.origin system property. */
    val ORIGIN: String = System.getProperty("shop.origin") ?: "https://shop.example/"

    private fun create(): ApiService {
        val log = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }

        // تزریق توکن به همه‌ی درخواست‌ها
        val authInterceptor = Interceptor { chain ->
            val req = chain.request()
            // Read per request, so a token set or cleared later applies to the next call.
            val token = Session.token
            val newReq = if (token != null) {
                req.newBuilder().addHeader("Authorization", "Bearer $token").build()
            } else req
            chain.proceed(newReq)
        }

        // ✅ 401 => حساب منقضی شده (فقط برای endpointهای /api/account/*)
        val unauthorizedInterceptor = Interceptor { chain ->
            val response = chain.proceed(chain.request())
            // Only account paths count; a 401 elsewhere is returned without marking anything.
            if (response.code == 401 &&
                chain.request().url.encodedPath.startsWith("/api/account")
            ) {
                AuthGuard.markExpired()
            }
            response
        }

        val client = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(unauthorizedInterceptor)
            .addInterceptor(log)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        // ORIGIN must end with a slash, or Retrofit rejects it here.
        return Retrofit.Builder()
            .baseUrl(ORIGIN)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}

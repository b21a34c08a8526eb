/*
 * Stores the login token and user profile fields under separate string keys in private
 * SharedPreferences. init must be called before any property is accessed. Each setter writes
 * asynchronously with apply, and login state depends on the token alone.
 */
package ir.zennerex.jewellery.store

import android.content.Context
import android.content.SharedPreferences

/** Holds the auth token and user info. */
object Session {
    private const val PREF = "jewellery_session"
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        if (!::prefs.isInitialized) {
            prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        }
    }

    var token: String?
        get() = prefs.getString("token", null)
        set(v) = prefs.edit().putString("token", v).apply()

    var userId: String?
        get() = prefs.getString("userId", null)
        set(v) = prefs.edit().putString("userId", v).apply()

    var fullName: String?
        get() = prefs.getString("fullName", null)
        set(v) = prefs.edit().putString("fullName", v).apply()

    var email: String?
        get() = prefs.getString("email", null)
        set(v) = prefs.edit().putString("email", v).apply()

    var phone: String?
        get() = prefs.getString("phone", null)
        set(v) = prefs.edit().putString("phone", v).apply()

    /**
     * An empty token counts as logged out, the same as null.
     */
    val isLoggedIn: Boolean get() = !token.isNullOrEmpty()

    /**
     * Phone is not written here, so it keeps any earlier value until it is set directly or
     * cleared.
     */
    fun save(token: String, userId: String, fullName: String, email: String) {
        this.token = token
        this.userId = userId
        this.fullName = fullName
        this.email = email
    }

    /**
     * Removes every key in this preference file, including phone.
     */
    fun clear() = prefs.edit().clear().apply()
}

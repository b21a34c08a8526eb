/*
 * Turns image paths from the API into absolute URLs on the API origin, or returns null for null or
 * blank input. fixUrl tests prefixes in a fixed order and the first match wins, so reordering the
 * checks changes results.
 */
package ir.zennerex.jewellery.util

import ir.zennerex.jewellery.network.ApiClient

object ImageUtils {
    /**
     * Trailing slashes are trimmed so each join below adds exactly one slash.
     */
    private val BASE_URL = ApiClient.ORIGIN.trimEnd('/')

    fun fixUrl(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        var url = raw.trim()

        // Broken domain patterns: domain followed by - or / directly
        if (url.startsWith("https://shop.example-", ignoreCase = true))
            return "$BASE_URL/uploads/-" + url.substring("https://shop.example-".length)
        if (url.startsWith("http://shop.example-", ignoreCase = true))
            return "$BASE_URL/uploads/-" + url.substring("http://shop.example-".length)
        if (url.startsWith("https://shop.example/-", ignoreCase = true))
            return "$BASE_URL/uploads/-" + url.substring("https://shop.example/-".length)
        if (url.startsWith("http://shop.example/-", ignoreCase = true))
            return "$BASE_URL/uploads/-" + url.substring("http://shop.example/-".length)

        // Upgrade plain http on the own domain to https
        if (url.startsWith("http://shop.example", ignoreCase = true))
            url = "https://" + url.substring(7)

        if (url.startsWith("/-"))   return "$BASE_URL/uploads" + url
        if (url.startsWith("-"))    return "$BASE_URL/uploads/" + url
        if (url.startsWith("/uploads/")) return "$BASE_URL$url"
        if (url.startsWith("uploads/"))  return "$BASE_URL/$url"
        if (url.startsWith("/tools/"))   return "$BASE_URL$url"
        if (url.startsWith("tools/"))    return "$BASE_URL/$url"
        if (url.startsWith("/images/"))  return "$BASE_URL$url"
        if (url.startsWith("/"))    return "$BASE_URL$url"
        if (url.startsWith("http://", ignoreCase = true) ||
            url.startsWith("https://", ignoreCase = true)) return url

        // A bare name such as "ring.jpg" becomes BASE_URL + "/uploads/ring.jpg".
        return "$BASE_URL/uploads/$url"
    }
}

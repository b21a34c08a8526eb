/*
 * Generic envelope pairing a success flag and optional message with a nullable typed payload.
 */
package ir.zennerex.jewellery.network

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: T? = null,
)

package ir.zennerex.jewellery.network

/** Model of `GET /api/app/version`. */
data class AppVersionInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val forceUpdate: Boolean = false,
    val releaseNotes: String? = null,
    val fileSize: Long = 0L,
    val downloadUrl: String = "",
    val cafeBazaarUrl: String? = null,
    val myketUrl: String? = null,
    val googlePlayUrl: String? = null,
    val appStoreUrl: String? = null,
)

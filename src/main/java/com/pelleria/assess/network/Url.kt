/*
 * Holds the server and download addresses. baseUrl and downloadUrl are read on each access, so a
 * system property set at runtime overrides the constants.
 */
package com.pelleria.assess.network

object Url {

    const val BASE_URL = "https://203.0.113.10"
    const val appDownloadURL = "https://downloads.example/app2024.apk.1"
    const val appDebugDownloadURL = "https://downloads.example/debug.apk.1"

    // 设置了系统属性时使用属性值（测试时指向本地服务器），否则使用上面的地址
    val baseUrl: String get() = System.getProperty("assess.baseUrl") ?: BASE_URL
    val downloadUrl: String get() = System.getProperty("assess.downloadUrl") ?: appDownloadURL
}

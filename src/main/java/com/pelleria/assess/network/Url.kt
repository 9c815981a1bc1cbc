package com.pelleria.assess.network

object Url {

    const val BASE_URL = "http://203.0.113.10"
    const val appDownloadURL = "https://downloads.example/app2024.apk.1"
    const val appDebugDownloadURL = "https://downloads.example/debug.apk.1"
}

/*
 * Starts Koin with the application context and appModule, then gives RxHttp an OkHttp client that
 * runs every request through TokenRefreshInterceptor, with Url.baseUrl as the domain for relative
 * paths.
 */
package com.pelleria.assess

import android.app.Application
import com.pelleria.assess.network.TokenRefreshInterceptor
import com.pelleria.assess.network.Url
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import rxhttp.RxHttpPlugins

class AssessApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@AssessApplication)
            modules(appModule)
        }
        // 网络请求：TokenRefreshInterceptor 处理 402（刷新Token），相对路径都以 baseUrl 为前缀
        RxHttpPlugins.init(OkHttpClient.Builder().addInterceptor(TokenRefreshInterceptor()).build())
            .setDomain(Url.baseUrl)
    }
}

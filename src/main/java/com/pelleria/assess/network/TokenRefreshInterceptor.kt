/*
 * Checks the HTTP status of every response and asks AsyncProcessor to refresh the token on a 402.
 * The response is returned unchanged, so the caller still receives the 402.
 */
package com.pelleria.assess.network

import okhttp3.Interceptor

class TokenRefreshInterceptor : Interceptor {

    private val asyncProcessor = AsyncProcessor()

    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val response = chain.proceed(chain.request())
        when (response.code) {
            402 -> {
                asyncProcessor.process402()
            }
        }
        return response
    }
}

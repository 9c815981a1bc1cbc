package com.pelleria.assess.util

import rxhttp.RxHttpPlugins

/**
 * 设置全局请求头 Authorization: Bearer <token>，之后的每个请求都会带上
 * （调用了 setAssemblyEnabled(false) 的请求除外）。
 */
fun addHeader(token: String) {
    // Each call replaces the previous assembly callback, so only the latest token is sent.
    RxHttpPlugins.setOnParamAssembly { it.addHeader("Authorization", "Bearer $token") }
}

/*
 * Login result read through Gson, which maps snake_case keys such as access_token onto camelCase
 * fields; testToken and user keep their own names.
 */
package com.pelleria.assess.entity

import com.google.gson.annotations.SerializedName

data class Login(
    val testToken: String,
    val user: User,
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String?,
    @SerializedName("expire_in") val expireIn: Int,
    @SerializedName("scope") val scope: String? = null,
    @SerializedName("openid") val openId: String? = null,
    @SerializedName("client_id") val clientId: String? = null
)

/*
 * Generic envelope pairing a status code and message with a typed payload.
 */
package com.pelleria.assess.entity

import java.io.Serializable

data class HttpResponse<T>(
    val code: Int,
    val msg: String,
    val data: T
) : Serializable

package com.pelleria.assess.network

import com.pelleria.assess.entity.HttpResponse

/**
 * The server's wrapper {code, msg, data} that ResponseParser unwraps.
 */
typealias Response<T> = HttpResponse<T>

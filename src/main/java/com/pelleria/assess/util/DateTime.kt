package com.pelleria.assess.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 当前时间，格式 "yyyy-MM-dd HH:mm:ss"（日期与时间以空格分隔）
 */
fun getCurrentDateTime(): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

/*
 * Requests one AMap location fix with address lookup and races its listener against a coroutine
 * timer of the same length. An AtomicBoolean lets only the first of the two proceed. The winner
 * stops and destroys the client, then either delivers the address or posts a message through
 * MessageManager in the given scope.
 */
package com.pelleria.assess.util

import android.content.Context
import android.util.Log
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.pelleria.assess.util.MessageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Milliseconds, used both as the client's HTTP timeout and as the overall wait.
 */
private const val LOCATION_TIMEOUT = 20_000L

/**
 * 用高德定位取一次当前地址，成功时回调 onResult(地址)。定位失败、无法启动或超时未返回时
 * 只提示错误信息（地址可手动输入），不回调。
 */
fun getLocation(context: Context, scope: CoroutineScope, onResult: (String) -> Unit) {
    // The client constructor can throw; the user then gets a message and onResult is never called.
    val client = try {
        AMapLocationClient(context.applicationContext)
    } catch (e: Exception) {
        Log.e("getLocation", "无法启动定位", e)
        scope.launch { MessageManager.sendMessage("定位失败：无法启动定位服务，请手动输入地址") }
        return
    }
    // 结果只处理一次：定位回调与超时谁先到算谁
    val finished = AtomicBoolean(false)
    fun finish() {
        client.stopLocation()
        client.onDestroy()
    }
    client.setLocationOption(
        AMapLocationClientOption()
            .setOnceLocation(true)
            .setNeedAddress(true)
            .setHttpTimeOut(LOCATION_TIMEOUT)
    )
    client.setLocationListener { location ->
        if (!finished.compareAndSet(false, true)) return@setLocationListener
        finish()
        if (location != null && location.errorCode == 0) {
            // A blank address falls back to the non-null province, city, district and street
            // joined with no separator.
            val address = location.address.takeUnless { it.isNullOrBlank() }
                ?: listOfNotNull(location.province, location.city, location.district, location.street).joinToString("")
            Log.d("getLocation", "定位成功: $address")
            onResult(address)
        } else {
            Log.e("getLocation", "定位失败: ${location?.errorCode} ${location?.errorInfo}")
            scope.launch {
                MessageManager.sendMessage("定位失败：${location?.errorInfo ?: "未知错误"}，请手动输入地址")
            }
        }
    }
    client.startLocation()
    scope.launch {
        delay(LOCATION_TIMEOUT)
        // If the listener already won, compareAndSet fails and the timer does nothing.
        if (finished.compareAndSet(false, true)) {
            finish()
            MessageManager.sendMessage("定位超时，请手动输入地址")
        }
    }
}

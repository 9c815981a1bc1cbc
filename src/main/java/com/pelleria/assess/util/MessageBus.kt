/*
 * Routes in-process events keyed by enum constants to registered listeners, with optional sticky
 * values. publish stores a sticky value first and then calls every listener of that type.
 * subscribe registers a listener and immediately replays the stored sticky value, so a late
 * subscriber still receives the last sticky publication.
 */
package com.pelleria.assess.util

import android.util.Log

object MessageBus {
    private const val TAG = "MessageBus"

    private val listeners = HashMap<Enum<*>, ArrayList<(Any?) -> Unit>>()
    private val stickyEvents = HashMap<Enum<*>, Any?>()

    // 订阅事件，listener 以 (Any?) -> Unit 类型存储
    fun <T : Enum<T>, D> subscribe(eventType: T, listener: (D) -> Unit) {
        Log.d(TAG, "订阅事件: $eventType")
        if (!listeners.containsKey(eventType)) {
            listeners[eventType] = ArrayList()
        }
        // 使用类型转换，确保存储在 listener 列表中的是 (Any?) -> Unit 类型
        @Suppress("UNCHECKED_CAST")
        listeners[eventType]?.add(listener as (Any?) -> Unit)

        // 处理粘性事件
        stickyEvents[eventType]?.let {
            try {
                @Suppress("UNCHECKED_CAST")
                listener(it as D)
            } catch (e: Exception) {
                Log.e(TAG, "粘性事件处理异常: ${e.message}")
            }
        }
    }

    fun <T : Enum<T>> publish(eventType: T, data: Any? = null, sticky: Boolean = false) {
        Log.d(TAG, "发布事件: $eventType")

        if (sticky) {
            stickyEvents[eventType] = data
        }

        // Each listener runs in its own try, so a listener that throws is logged and the rest
        // still run.
        listeners[eventType]?.forEach {
            try {
                it(data)
            } catch (e: Exception) {
                Log.e(TAG, "事件处理异常: ${e.message}")
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Enum<T>, D> getSticky(eventType: T): D? {
        return stickyEvents[eventType] as? D
    }

    fun <T : Enum<T>> removeSticky(eventType: T) {
        stickyEvents.remove(eventType)
        Log.d(TAG, "移除粘性事件: $eventType")
    }

    /**
     * Drops every listener for this event type at once; sticky values stay.
     */
    fun <T : Enum<T>> unsubscribe(eventType: T) {
        listeners.remove(eventType)
        Log.d(TAG, "取消订阅事件: $eventType")
    }

    fun clear() {
        listeners.clear()
        stickyEvents.clear()
        Log.d(TAG, "清除所有事件和订阅")
    }
}

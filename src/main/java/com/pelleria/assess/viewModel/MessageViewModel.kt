/*
 * Loads the current user's message list into Compose state. isLoading stops a new request from
 * starting while one is still in flight.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelleria.assess.entity.MessageItem
import com.pelleria.assess.network.msg
import com.pelleria.assess.util.MessageManager
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import rxhttp.toFlow
import rxhttp.wrapper.param.RxHttp

class MessageViewModel : ViewModel() {
    private val TAG = "MessageViewModel"

    /**
     * Replaced only when a fetch succeeds. A failed fetch keeps the previous list.
     */
    var items by mutableStateOf<List<MessageItem>>(emptyList())
        private set

    var isLoading by mutableStateOf(false)
        private set

    // 当前用户的消息
    fun getData() {
        // Calls made during a request return immediately. Both the catch path and the collect path
        // reset isLoading, and without those resets every later call would be ignored.
        if (isLoading) return
        isLoading = true
        viewModelScope.launch {
            RxHttp.get("/aea/message/usrapi/list")
                .toFlow<List<MessageItem>>()
                .catch { e ->
                    Log.e(TAG, "获取消息失败: ${e.msg}")
                    MessageManager.sendMessage(e.msg)
                    isLoading = false
                }
                .collect { list ->
                    items = list
                    isLoading = false
                }
        }
    }
}

/*
 * Fetches the friends' ranking into Compose state: rankingFlow issues the GET, and getData
 * collects it in viewModelScope. A list that arrives goes into items. A failure is logged and its
 * message goes to MessageManager. isLoading is cleared when a list arrives or the request fails.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelleria.assess.entity.RankItem
import com.pelleria.assess.network.msg
import com.pelleria.assess.util.MessageManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import rxhttp.toFlow
import rxhttp.wrapper.param.RxHttp

/**
 * 好友评估排名（按完成任务数排序）：首页和排名页共用
 */
internal fun rankingFlow(): Flow<List<RankItem>> =
    RxHttp.get("/aea/taskTotal/usrapi/ranking").toFlow<List<RankItem>>()

class RankingViewModel : ViewModel() {
    private val TAG = "RankingViewModel"

    // 从服务器取到的排名，null 表示还没取到
    var items by mutableStateOf<List<RankItem>?>(null)
        private set

    var isLoading by mutableStateOf(false)
        private set

    fun getData() {
        // A second call while isLoading is true returns without starting another request. This
        // means repeated taps start only one fetch at a time.
        if (isLoading) return
        isLoading = true
        viewModelScope.launch {
            rankingFlow()
                .catch { e ->
                    Log.e(TAG, "获取排名失败: ${e.msg}")
                    MessageManager.sendMessage(e.msg)
                    // On failure items keeps its previous value, which is null if nothing was ever
                    // loaded, and only the loading flag is reset.
                    isLoading = false
                }
                .collect { list ->
                    items = list
                    isLoading = false
                }
        }
    }
}

/*
 * Holds the home screen's state: the completed-task count, the current user's place in the friend
 * ranking with the full ranking list, the sign-out dialog flag and the update and download fields
 * that UpdateModel requires. getData and getRank are suspend functions that the caller runs. Each
 * one collects a single request flow and writes the result into a private MutableStateFlow that is
 * exposed read-only. Failures are logged and passed to MessageManager rather than rethrown.
 * signOut clears the global user's tokens and the stored login flag, then calls the navigation
 * callback.
 */
package com.pelleria.assess.viewModel

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelleria.assess.entity.RankItem
import com.pelleria.assess.network.msg
import com.pelleria.assess.service.UserDao
import com.pelleria.assess.user
import com.pelleria.assess.util.MessageManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import rxhttp.toFlow
import rxhttp.wrapper.param.RxHttp

class HomeViewModel : ViewModel(), KoinComponent, UpdateModel {
    private val TAG = "HomeViewModel"
    /**
     * Koin resolves this lazily on first access, which in this class happens only through signOut.
     */
    private val userDao: UserDao by inject()

    // 已完成任务数
    private val _completedTasksCount = MutableStateFlow(0)
    /**
     * Stays at 0 until getData succeeds. A failed request leaves the previous value in place.
     */
    val completedTasksCount: StateFlow<Int> = _completedTasksCount.asStateFlow()

    // 当前用户在好友评估排名中的名次，未上榜为 0
    private val _currentPosition = MutableStateFlow(0)
    val currentPosition: StateFlow<Int> = _currentPosition.asStateFlow()

    // 排名列表，点击排名卡片时交给排名页
    private val _rankingData = MutableStateFlow<List<RankItem>>(emptyList())
    val rankingData: StateFlow<List<RankItem>> = _rankingData.asStateFlow()

    // 退出登录确认弹窗
    var signOutDialog by mutableStateOf(false)

    // 检查更新和下载：与登录页共用 UpdateModel 的做法（CheckForUpdatesCollector / DownloadRunner）
    override var versionName by mutableStateOf("")
    override var hasNewVersion by mutableStateOf(false)
    override var updatesDialog by mutableStateOf(false)
    override var downloading by mutableStateOf(false)
    override var currentProgress by mutableFloatStateOf(0f)
    override var sdkUri by mutableStateOf<Uri?>(null)

    // 已完成任务数
    suspend fun getData() {
        // On failure, catch reports the error and completes the flow, so collect never runs and
        // getData returns normally without changing the count.
        RxHttp.get("/aea/taskTotal/usrapi/completedCount")
            .toFlow<Int>()
            .catch { e ->
                Log.e(TAG, "获取已完成任务数失败: ${e.msg}")
                MessageManager.sendMessage(e.msg)
            }
            .collect { count ->
                _completedTasksCount.value = count
            }
    }

    // 好友评估排名，名次为列表中当前用户的位置
    suspend fun getRank() {
        rankingFlow()
            .catch { e ->
                Log.e(TAG, "获取排名失败: ${e.msg}")
                MessageManager.sendMessage(e.msg)
            }
            .collect { list ->
                _rankingData.value = list
                // indexOfFirst returns -1 when no item has the current nickname, so adding 1 gives
                // 0, meaning not ranked. A match at index 2 gives position 3. If several entries
                // share the nickname, the first one counts.
                _currentPosition.value = list.indexOfFirst { it.name == user.nickName } + 1
            }
    }

    fun checkForUpdates(context: Context) {
        // PackageInfo.versionName can be null, so it falls back to an empty string before the
        // scope-taking check runs.
        versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        checkForUpdates(viewModelScope)
    }

    fun download(context: Context, onSuccess: () -> Unit) = download(viewModelScope, context, onSuccess)

    fun openSdk(context: Context) = openSdk(viewModelScope, context)

    // 退出登录：清除保存的登录状态后回到登录页
    fun signOut(onSuccess: () -> Unit) {
        // The dialog closes at once, before the suspend database work starts.
        signOutDialog = false
        viewModelScope.launch {
            try {
                clearLoggedInUser(userDao)
            } catch (e: Exception) {
                Log.e(TAG, "更新数据库登录状态失败: ${e.message}")
            }
            // This runs whether or not clearing succeeded, because the exception is only logged.
            // The user always leaves the home screen.
            onSuccess()
        }
    }
}

/**
 * Clears the tokens of the global user and the stored logged-in flag, so the next start shows the
 * login screen. Used by sign-out and by account deletion.
 */
internal suspend fun clearLoggedInUser(userDao: UserDao) {
    user.apply {
        accessToken = ""
        refreshToken = ""
        isLoggedIn = false
    }
    // The in-memory user is cleared before this database call, so if the call throws, the tokens
    // are already gone from memory.
    userDao.updateLoggedInStatus(false)
}

/*
 * Backs the help screen. HelpViewModel fetches the service phone when it is created, tracks the
 * account deletion dialog in uiState, and reports results through two SharedFlows, one for
 * navigation and one for messages, which the screen collects. MessageOrchestrator turns messages
 * into a snackbar through its SnackbarHostState, and keeps a dialog in Compose state until
 * dismissDialog is called. Deleting the account posts the user id; only after the server answers
 * does it clear local time data and the logged-in user, then ask the screen to go to login.
 */
package com.pelleria.assess.viewModel

import android.content.Context
import android.util.Log
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelleria.assess.network.msg
import com.pelleria.assess.service.UserDao
import com.pelleria.assess.user
import com.pelleria.assess.util.LocalStorage
import com.pelleria.assess.util.MessageManager
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import rxhttp.toFlow
import rxhttp.wrapper.param.RxHttp

// 帮助中心页面的跳转
sealed class HelpNavigationEvent {
    data object NavigateToLogin : HelpNavigationEvent()
    data object NavigateToMessage : HelpNavigationEvent()
}

// 提示的级别：错误提示显示得更久
enum class MessageLevel { Info, Error }

// 帮助中心页面的提示：底部提示条、对话框或两者
sealed class ShowMessageEvent {
    /**
     * type decides how long the snackbar stays visible.
     */
    data class Snack(val message: String, val type: MessageLevel) : ShowMessageEvent()
    data class Dialog(val title: String, val message: String, val buttonText: String) : ShowMessageEvent()
    /**
     * Carries separate texts for the snackbar and the dialog.
     */
    data class Both(
        val message: String,
        val type: MessageLevel,
        val title: String,
        val dialogMessage: String,
        val buttonText: String
    ) : ShowMessageEvent()
}

/**
 * Shows HelpScreen's messages: a snackbar in the screen's SnackbarHost and a dialog that stays
 * until its button is pressed.
 */
class MessageOrchestrator {
    /**
     * Must be given to the screen's SnackbarHost, or the snackbars never show.
     */
    val snackbarHostState = SnackbarHostState()

    // 当前显示的对话框，null 表示不显示
    var dialog by mutableStateOf<ShowMessageEvent.Dialog?>(null)
        private set

    /**
     * Suspends until the snackbar is dismissed or times out. Errors use Long and info uses Short.
     */
    suspend fun showMessage(message: String, type: MessageLevel) {
        snackbarHostState.showSnackbar(
            message = message,
            duration = if (type == MessageLevel.Error) SnackbarDuration.Long else SnackbarDuration.Short
        )
    }

    fun showDialog(title: String, message: String, buttonText: String) {
        dialog = ShowMessageEvent.Dialog(title, message, buttonText)
    }

    suspend fun showMessageAndDialog(
        message: String,
        type: MessageLevel,
        title: String,
        dialogMessage: String,
        buttonText: String
    ) {
        // The dialog is set first because showMessage suspends until the snackbar ends; in the
        // other order the dialog would appear only afterwards.
        showDialog(title, dialogMessage, buttonText)
        showMessage(message, type)
    }

    fun dismissDialog() {
        dialog = null
    }
}

data class HelpUiState(
    val showDeletionDialog: Boolean = false
)

class HelpViewModel : ViewModel(), KoinComponent {
    private val TAG = "HelpViewModel"
    private val userDao: UserDao by inject()

    /**
     * No replay or buffer: an event emitted while nothing is collecting is dropped, and emit waits
     * until active collectors take it.
     */
    private val _navigationEvent = MutableSharedFlow<HelpNavigationEvent>()
    val navigationEvent: SharedFlow<HelpNavigationEvent> = _navigationEvent.asSharedFlow()

    private val _showMessage = MutableSharedFlow<ShowMessageEvent>()
    val showMessage: SharedFlow<ShowMessageEvent> = _showMessage.asSharedFlow()

    val orchestrator = MessageOrchestrator()

    var uiState by mutableStateOf(HelpUiState())
        private set

    // 客服电话，从服务器获取
    var phoneNumber by mutableStateOf("")
        private set

    /**
     * Sent without auth headers. On failure phoneNumber stays empty and only a log line is
     * written.
     */
    init {
        viewModelScope.launch {
            RxHttp.get("/aea/app/servicePhone")
                .toFlow<String>()
                .catch { e -> Log.e(TAG, "获取客服电话失败: ${e.msg}") }
                .collect { phoneNumber = it }
        }
    }

    fun openMessages() {
        viewModelScope.launch { _navigationEvent.emit(HelpNavigationEvent.NavigateToMessage) }
    }

    fun showAccountDeletionDialog() {
        uiState = uiState.copy(showDeletionDialog = true)
    }

    fun dismissAccountDeletionDialog() {
        uiState = uiState.copy(showDeletionDialog = false)
    }

    fun cancelDeletion() {
        uiState = uiState.copy(showDeletionDialog = false)
        viewModelScope.launch {
            // Emitted in a coroutine because emit suspends until the screen collects it.
            _showMessage.emit(ShowMessageEvent.Snack("已取消注销账号", MessageLevel.Info))
        }
    }

    // 注销账号：服务器删除账号后清除本地登录状态和计时数据，回到登录页
    fun confirmDeletion(context: Context) {
        // The dialog closes before the request, so it cannot be confirmed twice while the request
        // is running.
        uiState = uiState.copy(showDeletionDialog = false)
        viewModelScope.launch {
            RxHttp.postJson("/system/appUser/usrapi/delete")
                .add("userId", user.userId)
                .toFlow<String?>()
                .catch { e ->
                    Log.e(TAG, "注销账号失败: ${e.msg}")
                    // Emitted from inside catch, so the screen shows both a snackbar and a dialog
                    // carrying the error text.
                    _showMessage.emit(
                        ShowMessageEvent.Both("注销账号失败", MessageLevel.Error, "注销失败", e.msg, "我知道了")
                    )
                }
                .collect {
                    // Local data is cleared before navigation, so the login page starts without
                    // the deleted user's data.
                    LocalStorage.clearTimeData(context)
                    clearLoggedInUser(userDao)
                    MessageManager.sendMessage("账号已注销")
                    _navigationEvent.emit(HelpNavigationEvent.NavigateToLogin)
                }
        }
    }
}

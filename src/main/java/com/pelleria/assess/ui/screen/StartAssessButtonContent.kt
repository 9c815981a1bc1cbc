/*
 * Provides the bottom "start assessment" button for the task detail screen. A click first calls
 * checkComplete with the screen's taskId. A true result sets loading, calls updateTask, and then
 * opens AssessInfoScreen. A false result opens the profile edit dialog instead. On failure,
 * loading is cleared and an error message is sent through MessageManager on the given coroutine
 * scope.
 */
package com.pelleria.assess.ui.screen

import android.util.Log
import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.Navigator
import com.pelleria.assess.ui.components.BottomBarButton
import com.pelleria.assess.util.MessageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.pelleria.assess.viewModel.AssessTaskDetailViewModel

class StartAssessButtonContent(private val model: AssessTaskDetailViewModel,
    private val screen: AssessTaskDetailScreen,
    private val navigator: Navigator,
    private val scope: CoroutineScope
) {

    @Composable
     operator fun invoke() {
        BottomBarButton(
            text = "开始评估",
            onClick = {
                model.checkComplete(screen.taskId,
                    { data ->
                        Log.d("TodoEvaluatedListScreen", "点击了卡片，设置 data = $data")
                        // Only a true check result moves on to updating the task.
                        if (data) {
                            // Loading is cleared in the updateTask callback, or by the view
                            // model when the update fails.
                            model.isLoading = true
                            // Navigation waits for this callback, so the info screen opens only
                            // after the update reports back.
                            model.updateTask(screen.taskId) { elderId ->
                                model.isLoading = false
                                val t = AssessInfoScreen()
                                // Avoid stacking a second info screen on top of an existing one
                                if (navigator.lastItem !is AssessInfoScreen) {
                                    navigator.push(t)
                                }
                            }
                        } else {
                            model.showProfileEditDialog = true
                        }
                    },
                    { e ->
                        model.isLoading = false
                        Log.e("TodoEvaluatedListScreen", "checkComplete error = $e")
                        // Sending the message is a suspend call and the error callback is not, so
                        // it runs in the scope passed to this class.
                        scope.launch {
                            reportCheckCompleteError(e)
                        }
                    })
            })
    }
}

/**
 * 检查任务完成情况失败时提示用户
 */
private suspend fun reportCheckCompleteError(e: String) {
    // The error text is added after a fixed prefix before it is shown to the user.
    MessageManager.sendMessage("检查老人信息失败: $e")
}

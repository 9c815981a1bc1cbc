/*
 * Builds the bottom-bar submit button as a composable lambda. A click launches a coroutine in the
 * given scope. That coroutine refuses to submit while photo uploads are pending. Otherwise it sets
 * isLoading and asks the view model to validate and submit the basic info. Both callbacks clear
 * isLoading, and success moves on to the health-info screen.
 */
package com.pelleria.assess.ui.screen

import android.util.Log
import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.Navigator
import com.pelleria.assess.task
import com.pelleria.assess.ui.components.BottomBarButton
import com.pelleria.assess.util.MessageManager
import com.pelleria.assess.viewModel.ElderProfileEditViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun SubmitButtonContent(
    viewModel: ElderProfileEditViewModel,
    scope: CoroutineScope,
    navigator: Navigator,
): @Composable () -> Unit = {
    BottomBarButton(
        onClick ={
            scope.launch {
                // 检查是否仍有图片在上传
                Log.d("loadingCount",viewModel.loadingCount.toString())
                // Any pending upload ends the click with a message; nothing is submitted and
                // isLoading is not touched.
                if (viewModel.loadingCount > 0) {
                    MessageManager.sendMessage("正在保存图片，请稍后...")
                    return@launch
                }

                // 1. 校验并提交基本信息
                viewModel.isLoading = true
                // Both callbacks reset isLoading, so the loading state ends whichever way
                // validation goes.
                viewModel.validateSubmitBasicInfo(
                    onSuccess = {
                        Log.d("ElderProfileEditScreen", "数据已成功提交到服务器")
                        // 2. 提交成功后跳转到下一页
                        viewModel.isLoading = false
                        val nextScreen = HealthInfoScreen(id = task.elderId)

                        // 当前页已是健康信息页时不再重复压入
                        if(navigator.lastItem !is HealthInfoScreen) {
                            // Uses the shared task's elderId, and pushes only when the top screen
                            // is not already a HealthInfoScreen, so no second copy is stacked.
                            navigator.push(nextScreen)
                        }
                    },
                    onFailure = { errorMsg ->
                        launch {
                            // The message goes out from a new coroutine launched in the click
                            // coroutine's scope, so the callback itself does not suspend.
                            MessageManager.sendMessage(errorMsg)
                        }
                        Log.e("ElderProfileEditScreen", "提交失败: $errorMsg")
                        viewModel.isLoading = false
                    }
                )
            }
        },
        enabled = viewModel.isEnabled,
    )
}

/*
 * Handles the object-info form's bottom-bar click. It first refuses the click while photo saves
 * are still pending. It then checks the ID number, height and weight items and moves on only when
 * no check fails. All failures are joined into one message, sent through MessageManager on the
 * given scope and logged. On success, onNext runs, and its callback replaces the screen with
 * ProviderAndContactScreen and records the end time. The button's enabled state comes from
 * infoModel, while every check reads viewModel.
 */
package com.pelleria.assess.ui.screen

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.Navigator
import com.pelleria.assess.ui.components.BottomBarButton
import com.pelleria.assess.util.CheckForm
import com.pelleria.assess.util.MessageManager
import com.pelleria.assess.viewModel.ObjectInfoVIewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AssessObjectInfoBottomBar(
    infoModel: ObjectInfoVIewModel,
    viewModel: ObjectInfoVIewModel,
    scope: CoroutineScope,
    context: Context,
    navigator: Navigator
) {
    BottomBarButton(
        onClick = {
            if (viewModel.loadingCount > 0) {
                scope.launch {
                    MessageManager.sendMessage("正在保存图片，请稍后...")
                }
                Log.d("AssessObjectInfoScreen", "照片上传中，阻止跳转，loadingCount=${viewModel.loadingCount}")
                // Returning from the labelled lambda skips validation entirely, so nothing can
                // navigate while loadingCount is above zero.
                return@BottomBarButton
            }

            val errors = mutableListOf<String>()

            // 身份证号码校验
            viewModel.items.getOrNull(7)?.content?.let { idNumber ->
                val result = CheckForm.validateIdCard(idNumber)
                if (!result.isValid) {
                    errors.add("身份证号码: ${result.errorMessage}")
                }
            }

            // 身高校验
            val heightItem = viewModel.items.getOrNull(3)
            Log.d("heightItem", heightItem.toString())

            if (heightItem?.content != null && heightItem.content.isNotBlank()) {
                val result = CheckForm.validateHeight(heightItem.content)
                if (!result.isValid) {
                    errors.add("身高: ${result.errorMessage}")
                }
            }

            // 体重校验
            viewModel.items.getOrNull(4)?.content?.let { weight ->
                if (weight.isNotBlank()) {
                    val result = CheckForm.validateWeight(weight)
                    if (!result.isValid) {
                        errors.add("体重: ${result.errorMessage}")
                    }
                }
            }

            if (errors.isNotEmpty()) {
                // 显示验证错误信息
                val errorMessage = "表单验证失败:\n${errors.joinToString("\n")}"
                scope.launch {
                    MessageManager.sendMessage(errorMessage)
                }
                Log.e("AssessObjectInfoScreen", errorMessage)
            } else {
                Log.d("AssessObjectInfoScreen", "保留评估对象基本信息表数据缓存，以便返回时回显")
                // Navigation and recordEndTime depend on onNext invoking this callback; without
                // that the screen stays put.
                viewModel.onNext(context) {
                    navigator.replace(ProviderAndContactScreen())
                    // 记录结束时间
                    viewModel.recordEndTime(context)
                }
            }

        },
        enabled = infoModel.isEnabled,
    )
}

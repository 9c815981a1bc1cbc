/*
 * Wraps any screen content with a floating menu for jumping between the ten assessment sections.
 * On first composition it posts the current task id to the task status endpoint and turns the
 * returned list into a title id to status map. NavigationManager uses that map to decide which
 * menu items are accessible. A click passes three checks (not the current item, no navigation in
 * progress, item accessible), marks the item current and replaces the navigator's screen. Request
 * and navigation failures are reported through MessageManager.
 */
package com.pelleria.assess.ui.components

import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import cafe.adriel.voyager.navigator.LocalNavigator
import com.pelleria.assess.entity.TitleStatus
import com.pelleria.assess.network.msg
import com.pelleria.assess.task
import com.pelleria.assess.ui.screen.AssessInfoScreen
import com.pelleria.assess.ui.screen.AssessObjectInfoScreen
import com.pelleria.assess.ui.screen.AssessReportScreen
import com.pelleria.assess.ui.screen.BasicAthleticAbilityScreen
import com.pelleria.assess.ui.screen.DiseasesAndDrugsScreen
import com.pelleria.assess.ui.screen.HealthProblemScreen
import com.pelleria.assess.ui.screen.MentalStateScreen
import com.pelleria.assess.ui.screen.PerceptionAndParticipationScreen
import com.pelleria.assess.ui.screen.ProviderAndContactScreen
import com.pelleria.assess.ui.screen.SelfCareAbilityScreen
import com.pelleria.assess.user
import com.pelleria.assess.util.MessageManager
import com.pelleria.assess.util.NavigationManager
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import rxhttp.toFlow
import rxhttp.wrapper.param.BaseRxHttp
import rxhttp.wrapper.param.RxHttp

/**
 * 导航控制组件，封装了悬浮导航菜单的逻辑
 */
@OptIn(ExperimentalStdlibApi::class)
@Composable
fun AssessNavigationHost(
    content: @Composable () -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    // Acts as a lock shared by the click handler and the navigation coroutine: set before
    // launching and cleared in finally, so clicks during a transition and the following 300 ms are
    // ignored.
    val isNavigating = remember { mutableStateOf(false) }

    // Keyed on Unit, so the status request runs once while this composable stays in composition;
    // leaving composition cancels the collection.
    LaunchedEffect(Unit) {
        RxHttp
            .postJson("/aea/taskTitleStatus/usrapi/taskStatus")
            .apply {
                // Auth headers are added before the taskId field; the map is rebuilt per request,
                // so the current token is used.
                getAuthHeaders().forEach { header ->
                    addHeader(header.key, header.value)
                }
            }
            .add("taskId", task.id)
            .toFlow(BaseRxHttp.wrapResponseParser<List<TitleStatus>>(typeOf<List<TitleStatus>>().javaType))
            .catch { e ->
                MessageManager.sendMessage(e.msg)
            }
            .collect { response ->

                Log.d("AssessNavigationHost", response.toString())
                // 创建标题ID与状态的映射
                val titleStatusMap = response.associate { it.titleId to it.status }

                // 更新所有导航项的可访问状态
                NavigationManager.updateAccessibleStatus(titleStatusMap)
            }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // 主内容
        content()

        // 悬浮导航
        val navigator = LocalNavigator.current

        // Drawn after content inside the Box, so with the zIndex it overlays the main screen.
        FloatingNavigation(
            items = NavigationManager.navItems,
            currentItemId = NavigationManager.currentNavItemId,
            onItemClick = { navItem ->
                // 只有当目标不是当前页面、当前没有在导航中、且目标是可访问的时才进行导航
                if (NavigationManager.currentNavItemId != navItem.id &&
                    !isNavigating.value &&
                    NavigationManager.isItemAccessible(navItem.id)
                ) {
                    // Set synchronously in the click handler, not inside the coroutine, so a
                    // second click arriving before the coroutine starts already sees the lock.
                    isNavigating.value = true

                    // 立即更新UI状态，提供即时反馈
                    NavigationManager.setCurrentNavItem(navItem.id)

                    // 执行导航
                    coroutineScope.launch {

                        // CancellationException is caught first and rethrown because it is itself
                        // an Exception; otherwise a cancelled coroutine would be logged and shown
                        // as a navigation error.
                        try {
                            navigator?.let {
                                // Ids 1 to 10 each map to one screen; any other id, or a null
                                // navigator, replaces nothing but still holds the lock through the
                                // delay.
                                when (navItem.id) {
                                    1 -> it.replace(AssessInfoScreen())
                                    2 -> it.replace(AssessObjectInfoScreen())
                                    3 -> it.replace(ProviderAndContactScreen())
                                    4 -> it.replace(DiseasesAndDrugsScreen())
                                    5 -> it.replace(HealthProblemScreen())
                                    6 -> it.replace(SelfCareAbilityScreen())
                                    7 -> it.replace(BasicAthleticAbilityScreen())
                                    8 -> it.replace(MentalStateScreen())
                                    9 -> it.replace(PerceptionAndParticipationScreen())
                                    10 -> it.replace(AssessReportScreen())
                                    else -> {}
                                }
                            }

                            // 给导航动画一点时间完成，然后解除锁定
                            delay(300)
                        } catch (e: CancellationException) {
                            // 页面离开时协程被取消，不是导航出错
                            throw e
                        } catch (e: Exception) {
                            // 捕获可能的异常，避免导航过程中的错误导致应用崩溃
                            Log.e("AssessNavigationHost", "导航异常: ${e.message}", e)
                            MessageManager.sendMessage("导航出错，请稍后再试")
                        } finally {
                            // 确保解除导航锁定
                            isNavigating.value = false
                        }
                    }
                } else if (!isNavigating.value && !NavigationManager.isItemAccessible(navItem.id)) {
                    // 如果项目不可访问，显示提示信息
                    coroutineScope.launch {
                        // Reached only when idle and the target is inaccessible; clicks on the
                        // current item or during a transition get no message.
                        MessageManager.sendMessage("请先完成前面的评估项")
                    }
                }
            },
            modifier = Modifier.zIndex(100f) // 确保导航始终显示在最上层
        )
    }
}

/**
 * Evaluated on each call, so the bearer token reflects user.accessToken at request time.
 */
private fun getAuthHeaders(): Map<String, String> = mapOf(
    "Authorization" to "Bearer ${user.accessToken}",
    "clientid" to "YOUR_CLIENT_ID"
)

package com.pelleria.assess.ui.screen

import android.util.Log
import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.Navigator
import com.pelleria.assess.ui.components.BottomBarButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.AssessTaskDetailViewModel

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
                        // Only a true result from checkComplete starts the task. False opens the
                        // profile edit dialog instead.
                        if (data) {
                            // Loading is cleared only inside the updateTask callback, so the
                            // indicator stays on until that callback runs.
                            model.setLoading(true)
                            model.updateTask(screen.taskId) { elderId ->
                                model.setLoading(false)
                                val t = AssessInfoScreen()
                                // Avoid stacking a second info screen on top of an existing one
                                if (navigator.lastItem !is AssessInfoScreen) {
                                    navigator.push(t)
                                }
                            }
                        } else {
                            model.setShowProfileEditDialog(true)
                        }
                    },
                    { e ->
                        model.setLoading(false)
                        Log.e("TodoEvaluatedListScreen", "checkComplete error = $e")
                        // Reporting is launched in the given scope so it can suspend without
                        // blocking the click handler.
                        scope.launch {
                            reportCheckCompleteError(e)
                        }
                    })
            })
    }
}

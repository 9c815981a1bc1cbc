/*
 * Builds a composable lambda for the bottom bar whose button passes onNext a callback that moves
 * on to HealthProblemScreen and then records the end time.
 */
package com.pelleria.assess.ui.screen

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.Navigator
import com.pelleria.assess.ui.components.BottomBarButton
import com.pelleria.assess.viewModel.DiseasesAndDrugsViewModel

internal fun DiseasesAndDrugsBottomBar(
    model: DiseasesAndDrugsViewModel,
    context: Context,
    navigator: Navigator,
): @Composable () -> Unit = {
        BottomBarButton {
            model.onNext(context) {
                Log.d("DiseasesAndDrugsScreen", "保留疾病诊断和用药情况表数据缓存，以便返回时回显")
                // Uses replace, not push, so this screen leaves the stack; as the log says, the
                // cached form data is kept for redisplay on return.
                navigator.replace(HealthProblemScreen())
                model.recordEndTime(context)
            }
        }
}

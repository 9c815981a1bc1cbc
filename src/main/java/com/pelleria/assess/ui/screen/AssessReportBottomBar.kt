/*
 * Renders the report's submit button. A click records the end time, then commits through the view
 * model, which calls back either to go to the home screen or to show the error as a toast.
 */
package com.pelleria.assess.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.Navigator
import com.pelleria.assess.isNavAssessList
import com.pelleria.assess.signatureList
import com.pelleria.assess.ui.components.BottomBarButton
import com.pelleria.assess.viewModel.AssessReportViewModel

@Composable
fun AssessReportBottomBar(
    viewModel: AssessReportViewModel, context: Context, navigator: Navigator
) {
    // An empty signatureList passes this check, so then only a blank address can disable the
    // button.
    val isEnabled = (!signatureList.any { it.isBlank() }) && (viewModel.address.isNotBlank());

    BottomBarButton(
        text = "提交报告",
        enabled = isEnabled,
        onClick = {
            viewModel.recordEndTime(context)
            viewModel.onCommit(context, {
                navigator.replaceAll(HomeScreen())
                isNavAssessList = true
            }, { errorMsg ->
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
            })
        }
    )
}

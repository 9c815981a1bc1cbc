/*
 * Draws the shared TopBar titled as the elderly ability assessment report and passes the navigator
 * to it.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.Navigator
import com.pelleria.assess.ui.components.TopBar

@Composable
fun AssessReportTopBar(navigator: Navigator) {
    TopBar("老年人能力评估报告",navigator)
}

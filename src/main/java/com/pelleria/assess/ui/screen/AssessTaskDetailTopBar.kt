/*
 * Renders the shared TopBar with a fixed title, passing the navigator straight through.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.Navigator
import com.pelleria.assess.ui.components.TopBar

@Composable
fun AssessTaskDetailTopBar(navigator: Navigator) {
    TopBar("评估任务", navigator)
}

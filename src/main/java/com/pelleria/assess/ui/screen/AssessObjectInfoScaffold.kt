/*
 * Assembles the object-info screen as a Scaffold with a top bar, a bottom bar and the body,
 * painted in the theme background colour. The scaffold's inner padding is passed into the body, so
 * the list is laid out between the two bars.
 */
package com.pelleria.assess.ui.screen

import android.content.Context

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusManager

import cafe.adriel.voyager.navigator.Navigator

import com.pelleria.assess.ui.theme.background
import com.pelleria.assess.viewModel.ObjectInfoVIewModel

import kotlinx.coroutines.CoroutineScope

/**
 * model and viewModel are both passed through to the bars and body unchanged; either may refer
 * to the same instance.
 */
class AssessObjectInfoScaffold(
    private val model: ObjectInfoVIewModel,
    private val context: Context,
    private val navigator: Navigator,
    private val viewModel: ObjectInfoVIewModel,
    private val scope: CoroutineScope,
    private val focusManager: FocusManager,
    private val listState: LazyListState,
) {
    @Composable
    operator fun invoke() {
        // The content lambda builds a new AssessObjectInfoBody each time it runs and calls it with
        // the inner padding.
        Scaffold(
            topBar = { AssessObjectInfoTopBar(model, context, navigator) },
            bottomBar = { AssessObjectInfoBottomBar(model, viewModel, scope, context, navigator) },
            containerColor = background,
            content = { innerPadding ->
                AssessObjectInfoBody(focusManager, listState, model, scope, viewModel,  context, navigator).invoke(innerPadding)
            }
        )
    }
}

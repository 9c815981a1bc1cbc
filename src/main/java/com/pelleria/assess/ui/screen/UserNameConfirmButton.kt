/*
 * Renders the name dialog's confirm button, enabled only for a non-blank userName, which stores
 * the name as content, closes the dialog and scrolls to the first item that still has no content.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class UserNameConfirmButton(
    private val model: ObjectInfoVIewModel,
    private val scope: CoroutineScope,
    private val state: LazyListState,
) {
    @Composable
    operator fun invoke(){
        // selectIndex is reset to 0 before setContent runs; unlike the input dialog's confirm
        // button, this one does not clear userName afterwards.
        TextButton(
            onClick = {
                model.selectIndex = 0
                model.setContent(model.userName)
                model.nameDialog = false
                scope.launch {
                    UserNameScroll(model, state).invoke()
                }
            },
            enabled = !model.userName.isBlank(),
            content = { Text(text = "确定") }
        )
    }
}

/*
 * Provides a (String) -> Unit option-select callback bound to one item index, run through
 * handleKeyboardAndLogic with the focus manager and keyboard controller. It stores the index in
 * model.selectIndex before anything else.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.pelleria.assess.viewModel.ObjectInfoVIewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Handles selecting an option for the item at the given index. */
class ItemSelectHandler(
    private val model: ObjectInfoVIewModel,
    private val index: Int,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?
) : (String) -> Unit {
    override fun invoke(id: String) {
        handleKeyboardAndLogic(focusManager, keyboardController, scope) {
            model.selectIndex = index
            when (id) {
                "18", "21" -> model.inputDialog = true
                else -> {
                    model.onSelect(id)
                    // Except for items 9, 11 and 12, the list then scrolls to the index
                    // getBlankContentIndex returns; a negative result means no scroll.
                    if (index !in listOf(9, 11, 12)) {
                        scope.launch {
                            val nextIndex = model.getBlankContentIndex()
                            if (nextIndex >= 0) listState.animateScrollToItem(nextIndex)
                        }
                    }
                }
            }
        }
    }
}

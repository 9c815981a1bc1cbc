/*
 * Draws the body of the object-info screen: a full-size box, a LazyColumn with one row per entry
 * in model.items, and up to four AlertDialogs. Each dialog is shown only while its flag on the
 * view model is true; dismissing it by tapping outside or pressing back sets that flag false
 * again. Tapping any empty part of the box clears focus and hides the soft keyboard. The rows and
 * dialog parts are given the same focus manager, keyboard controller, coroutine scope and
 * listState, so they can change the flags, scroll the list and manage the keyboard.
 */
package com.pelleria.assess.ui.screen

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.Navigator

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds only references. A new instance can be built on every recomposition, because the
 * remembered state belongs to the composition and not to this object.
 */
class AssessObjectInfoBody(
    private val focusManager: FocusManager,
    private val listState: LazyListState,
    private val model: ObjectInfoVIewModel,
    private val scope: CoroutineScope,
    private val viewModel: ObjectInfoVIewModel,
    private val context: Context,
    private val navigator: Navigator
) {
    /**
     * The opt-in covers the keyboard controller API used below.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The controller can be null. Every call on it goes through ?., so hiding and showing the
        // keyboard are skipped when there is no controller.
        val controller = LocalSoftwareKeyboardController.current

        // The source is remembered so it lasts across recompositions. It is paired with indication
        // = null below, so tapping empty space shows no ripple.
        val source = remember { MutableInteractionSource() }

        /**
         * 清除焦点并收起键盘，可选延迟后重新弹出键盘，最后执行逻辑
         */
        fun handleKeyboardAndLogic(
            focusManager: FocusManager,
            controller: SoftwareKeyboardController?,
            scope: CoroutineScope,
            delay: Boolean = false,
            logic: () -> Unit
        ) {
            // Focus is cleared before the keyboard is hidden, so the focused text field loses
            // focus and the keyboard does not stay attached to it.
            focusManager.clearFocus()
            controller?.hide()
            if (delay) {
                // launch does not block. With delay = true, logic() runs right away, and the
                // keyboard comes back about 100 ms later.
                scope.launch {
                    delay(100)
                    controller?.show()
                }
            }
            logic()
        }
        // 点击空白处清除焦点并收起键盘
        Box(modifier = Modifier
            .fillMaxSize()
            .clickable(interactionSource = source, indication = null) {
                // Clears focus and hides the keyboard, the same as the first two steps of
                // handleKeyboardAndLogic but with no re-show and no logic step.
                focusManager.clearFocus()
                controller?.hide()
            },
            contentAlignment = Alignment.TopStart
        ) {
            /**
             * 受控管理的LazyColum
             */
            LazyColumn(
                modifier = Modifier
                    .padding(paddingValues)
                    .padding(horizontal = 18.dp)
                    .padding(top = 18.dp),
                state = listState,
                contentPadding = PaddingValues(18.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                // The row layout is chosen by index; each item gets the shared listState so item
                // code can scroll the list.
                itemsIndexed(model.items) { index, _ ->
                    AssessObjectInfoItemContent(model.items, model, focusManager, controller, scope, viewModel, context, listState)(this, index)
                }
            }

            /**
             * 保存弹窗提示
             */
            if (model.reminderDialog == true) {
                // Shown while model.reminderDialog is true. The back callback sets this flag after
                // saving edited data.
                AlertDialog(
                    onDismissRequest = { model.reminderDialog = false },
                    confirmButton = { ReminderCloseButton(navigator, model)() },
                    dismissButton = { ObjectInfoReminderDismissButton(model)() },
                    title = AssessObjectInfoScreenSlots.reminderTitle,
                    text = AssessObjectInfoScreenSlots.reminderText
                )
            }
            /**
             * 名字变更的弹窗
             */
            if (model.nameDialog == true) {
                // The dialog is shown based on model.nameDialog but dismissed by setting
                // viewModel.nameDialog. The confirm button and the search content also get scope
                // and listState.
                AlertDialog(
                    onDismissRequest = { viewModel.nameDialog = false },
                    confirmButton = { UserNameConfirmButton(viewModel, scope, listState)()  },
                    dismissButton = { UserNameCancelButton(viewModel)() },
                    title = AssessObjectInfoScreenSlots.nameSearchTitle,
                    text = { NameSearchDialogContent(viewModel, scope, listState).Content() }
                )
            }

            /**
             * 如果是工号输入的话就弹出这个对话框
             */
            if (model.idNumberDialog == true && model.isSelect == false) {
                // Comparing with == true treats null the same as false. If isSelect is true, no
                // dialog is drawn even while idNumberDialog stays true.
                AlertDialog(
                    onDismissRequest = { model.idNumberDialog = false },
                    confirmButton = { AssessObjectInfoScreenIdConfirm(model, context, focusManager, scope) },
                    dismissButton = { AssessObjectInfoScreenIdDismiss(model) },
                    title = AssessObjectInfoScreenSlots.idNumberTitle,
                    text = { AssessObjectInfoScreenIdText(model) }
                )
            }
            /**
             * 输入属性的对话框
             */
            if (model.inputDialog == true){
                // The title and the text field are both built from model, so they show its current
                // state on each recomposition.
                AlertDialog(
                    onDismissRequest = { model.inputDialog = false },
                    confirmButton = { ConfirmInputButton(model, scope, listState)() },
                    dismissButton = { CancelInputButton(model)() },
                    title = { SelectionLabel(model)() },
                    text = { InputTextField(model)() }
                )
            }
        }
    }
}

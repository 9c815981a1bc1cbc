/*
 * Three composables make up the ID number dialog, and all of them work on item 7 of model.items: a
 * text field that edits it, a confirm button and a cancel button. The field and the confirm button
 * both run CheckForm.validateIdCard on the same content, so the error shown under the field
 * matches what confirm checks. Confirm closes the dialog and saves the draft only for a valid
 * number; otherwise it posts the error text through MessageManager.
 */
package com.pelleria.assess.ui.screen

import android.content.Context
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.KeyboardType
import com.pelleria.assess.util.CheckForm
import com.pelleria.assess.util.MessageManager
import com.pelleria.assess.viewModel.ObjectInfoVIewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 身份证号码对话框：核对手动填写的身份证号码（第7项），出生日期和性别依据它自动生成。
 */
@Composable
fun AssessObjectInfoScreenIdText(model: ObjectInfoVIewModel) {
    // If item 7 is missing, the field reads as empty text instead of throwing.
    val idNumber = model.items.getOrNull(7)?.content ?: ""
    val result = CheckForm.validateIdCard(idNumber)
    // Every edit sets selectIndex to 7 before calling setContent with the new text.
    OutlinedTextField(
        value = idNumber,
        onValueChange = {
            model.selectIndex = 7
            model.setContent(it)
        },
        label = { Text("请输入身份证号码") },
        isError = !result.isValid,
        supportingText = { if (!result.isValid) Text(result.errorMessage) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii)
    )
}

/**
 * 号码合法才关闭对话框并暂存草稿，否则提示错误。
 */
@Composable
fun AssessObjectInfoScreenIdConfirm(
    model: ObjectInfoVIewModel,
    context: Context,
    focusManager: FocusManager,
    scope: CoroutineScope
) {
    TextButton(
        onClick = {
            val result = CheckForm.validateIdCard(model.items.getOrNull(7)?.content)
            if (result.isValid) {
                model.idNumberDialog = false
                focusManager.clearFocus()
                model.saveDataToLocalStorage(context)
            } else {
                // The dialog stays open here, and sendMessage runs inside a coroutine launched
                // from scope.
                scope.launch { MessageManager.sendMessage("身份证号码: ${result.errorMessage}") }
            }
        },
        content = AssessObjectInfoScreenSlots.idNumberConfirmText
    )
}

@Composable
fun AssessObjectInfoScreenIdDismiss(model: ObjectInfoVIewModel) {
    // Cancel only lowers the flag, without validating or saving.
    TextButton(
        onClick = { model.idNumberDialog = false },
        content = AssessObjectInfoScreenSlots.idNumberCancelText
    )
}

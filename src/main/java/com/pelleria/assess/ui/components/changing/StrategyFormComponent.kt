/*
 * Renders one form field whose widget comes from FormStrategyFactory by type, with any validation
 * message shown in red beneath it. The nullable value is turned into text first. That text is
 * validated, and the resulting error both flags the chosen widget through isError and adds the
 * message line under it.
 */
package com.pelleria.assess.ui.components.changing

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelleria.assess.entity.AssessData
import com.pelleria.assess.util.CheckForm

/**
 * 按 type 由 FormStrategyFactory 选出表单组件：title 作为组件标签，placeholder 作为占位提示，
 * children 作为选项；onDelete 为清除回调。有内容时用 validator 校验，不通过则标红并在下方显示错误信息。
 */
@Composable
fun StrategyFormComponent(
    type: String,
    value: String?,
    onValueChange: (String) -> Unit,
    onDelete: () -> Unit = { onValueChange("") },
    title: String? = null,
    placeholder: String? = null,
    modifier: Modifier = Modifier,
    validator: ((String) -> CheckForm.ValidationResult)? = null,
    required: Boolean = false,
    children: List<AssessData> = emptyList()
) {
    val text = value ?: ""
    // Validation runs only on non-empty text, so a cleared field never shows an error here. For
    // example, value null becomes "" and gives a null error even when the validator would reject
    // empty input.
    val error = if (text.isNotEmpty()) validator?.invoke(text)?.takeIf { !it.isValid }?.errorMessage else null
    Column(modifier = modifier) {
        // The caller's modifier is applied to the surrounding Column, so the widget itself gets a
        // bare Modifier and the error text stays aligned under it.
        FormStrategyFactory.createStrategy(type).CreateFormComponent(
            value = text,
            onValueChange = onValueChange,
            onClose = onDelete,
            validate = validator,
            modifier = Modifier,
            label = title,
            placeholder = placeholder,
            enabled = true,
            readOnly = false,
            isError = error != null,
            isRequired = required,
            options = children
        )
        // The message appears only when the validator returned a failing result, which is the same
        // condition that sets isError above.
        if (error != null) {
            Text(
                text = error,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp),
                color = FormColors.ErrorColor,
                fontSize = 12.sp
            )
        }
    }
}

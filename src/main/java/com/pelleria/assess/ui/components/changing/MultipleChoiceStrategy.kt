/*
 * Adapts FormStrategy to the MultipleChoice picker, narrowing the generic form parameters to the
 * smaller set that component accepts.
 */
package com.pelleria.assess.ui.components.changing

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelleria.assess.entity.AssessData
import com.pelleria.assess.util.CheckForm

/**
 * Renders a multi-select field (MultipleChoice) over options; value holds the chosen ids joined by
 * commas.
 */
class MultipleChoiceStrategy : FormStrategy {
    @Composable
    override fun CreateFormComponent(
        value: String,
        onValueChange: (String) -> Unit,
        onClose: () -> Unit,
        validate: ((String) -> CheckForm.ValidationResult)?,
        modifier: Modifier,
        label: String?,
        placeholder: String?,
        enabled: Boolean,
        readOnly: Boolean,
        isError: Boolean,
        isRequired: Boolean,
        options: List<AssessData>
    ) {
        // isError, onClose and validate are not passed on, so this field shows no error styling or
        // clear button from here. Required is marked only by a "*" prefix on the label, readOnly
        // is folded into enabled, and the placeholder falls back to "请选择".
        MultipleChoice(
            value = value,
            options = options,
            onValueChange = onValueChange,
            modifier = modifier,
            label = if (label != null && isRequired) "*$label" else label,
            placeholder = placeholder ?: "请选择",
            enabled = enabled && !readOnly
        )
    }
}

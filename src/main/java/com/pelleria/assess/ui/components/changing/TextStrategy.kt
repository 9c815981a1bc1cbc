/*
 * Supplies the FormStrategy implementation that shows a text input, passing the value, the change
 * callback, the modifier, the label, enabled and readOnly straight through to the package's Text
 * composable.
 */
package com.pelleria.assess.ui.components.changing

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelleria.assess.entity.AssessData
import com.pelleria.assess.util.CheckForm

/**
 * Renders a multi-line text field (Text); placeholder and options do not apply to this type.
 */
class TextStrategy : FormStrategy {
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
        // A required field gets a leading asterisk on its label. For example, label "备注" with
        // isRequired true shows "*备注", while a null label stays null whether or not the field is
        // required.
        Text(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier,
            label = if (label != null && isRequired) "*$label" else label,
            enabled = enabled,
            readOnly = readOnly
        )
    }
}

/*
 * Adapts FormStrategy to PhoneInput, so a form can choose phone entry by picking this strategy.
 */
package com.pelleria.assess.ui.components.changing

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelleria.assess.entity.AssessData
import com.pelleria.assess.util.CheckForm

/**
 * Renders a phone input (PhoneInput); the clear button calls onClose. Options do not apply here.
 */
class PhoneStrategy : FormStrategy {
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
        // validate and options are dropped. PhoneInput adds its own phone-format error on top of
        // the isError passed in and filters typing to digits and '-'. onClose is never null, so
        // the clear icon appears once the field has text and is editable.
        PhoneInput(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier,
            label = label,
            placeholder = placeholder,
            enabled = enabled,
            readOnly = readOnly,
            isError = isError,
            isRequired = isRequired,
            onClose = onClose
        )
    }
}

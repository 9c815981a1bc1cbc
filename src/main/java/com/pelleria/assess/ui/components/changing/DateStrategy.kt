/*
 * Supplies the date-type form field by rendering DateInput with the caller's value, callbacks and
 * display flags; FormStrategyFactory returns it for the "date" type, in any letter case.
 */
package com.pelleria.assess.ui.components.changing

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelleria.assess.entity.AssessData
import com.pelleria.assess.util.CheckForm

class DateStrategy : FormStrategy {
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
        // The value and callbacks pass through unchanged, so the state stays with whoever calls
        // CreateFormComponent.
        DateInput(
            value = value,
            onValueChange = onValueChange,
            onClose = onClose,
            modifier = modifier,
            placeholder = placeholder,
            label = label,
            enabled = enabled,
            readOnly = readOnly,
            isError = isError,
            isRequired = isRequired
        )
    }
}

/*
 * Provides the single-select form field. SelectStrategy maps the FormStrategy parameters onto
 * Select, folding readOnly into enabled. Select shows the title of the option whose id equals
 * value in a labelled row with a dropdown icon. Tapping the row sets a local expanded flag, which
 * opens a Dialog listing every option with a radio button. Choosing a row or its radio reports
 * option.id through onValueChange and closes the dialog, while dismissing it closes without any
 * change. Select never stores the selection itself, so the caller must feed the new id back as
 * value.
 */
package com.pelleria.assess.ui.components.changing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.pelleria.assess.entity.AssessData
import com.pelleria.assess.util.CheckForm

/**
 * Renders a single-select field over options; value holds the chosen option id.
 */
class SelectStrategy : FormStrategy {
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
        // validate and onClose are unused, so this field has no clear button. isError and
        // isRequired pass through to the row styling and label.
        Select(
            value = value,
            options = options,
            onValueChange = onValueChange,
            modifier = modifier,
            label = label,
            placeholder = placeholder ?: "请选择",
            enabled = enabled && !readOnly,
            isError = isError,
            isRequired = isRequired
        )
    }
}

/**
 * 单选框：显示选中项标题（value 不是选项 id 时原样显示），点击弹出选项列表，点选即确定并关闭。
 */
@Composable
fun Select(
    value: String,
    options: List<AssessData>,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String = "请选择",
    enabled: Boolean = true,
    isError: Boolean = false,
    isRequired: Boolean = false
) {
    // Only dialog visibility is local state. It is true solely while the dialog is showing.
    var expanded by remember { mutableStateOf(false) }
    // The lookup falls back to the raw value. With options [{id "1", title "Male"}], value "1"
    // shows "Male", "Other" shows "Other", and "" falls through to the placeholder. With duplicate
    // ids, the first match wins.
    val selectedTitle = options.firstOrNull { it.id == value }?.title ?: value
    // Error outranks the open state. While the dialog is open, the divider uses the focus colour.
    val dividerColor = when {
        isError -> FormColors.ErrorColor
        expanded -> FormStyleColors.focusedDividerColor
        else -> FormStyleColors.dividerColor
    }
    Column(modifier = modifier) {
        // clickable(enabled) makes a disabled or read-only field ignore taps. It sits before
        // padding, so the 8dp vertical padding is part of the tap area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled) { expanded = true }
                .padding(vertical = 8.dp)
        ) {
            // The inner box is 90% wide with centred content, matching the layout of Input so rows
            // line up in a form.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .wrapContentWidth(Alignment.CenterHorizontally)
            ) {
                // The icon is pinned to the end of the box. The row's 32dp end padding keeps long
                // titles from running under it.
                DropdownIcon(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .size(24.dp),
                    color = FormStyleColors.iconColor
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(end = 32.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (label != null) {
                        // Uses the same 80dp label as Input, including the red star when required.
                        FormLabel(label, isRequired)
                    }
                    // The placeholder shows when the resolved title is empty. The same condition
                    // switches the text to the placeholder colour. Long titles are cut to one line
                    // with an ellipsis.
                    Text(
                        text = selectedTitle.ifEmpty { placeholder },
                        modifier = Modifier
                            .weight(1f)
                            .widthIn(min = 120.dp),
                        color = if (selectedTitle.isEmpty()) FormStyleColors.placeholderColor
                        else FormStyleColors.inputTextColor,
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        HorizontalDivider(modifier = Modifier.fillMaxWidth(), thickness = 1.dp, color = dividerColor)

        // The Dialog exists only while expanded, so its contents are built fresh each time it
        // opens.
        if (expanded) {
            // Back press or a tap outside closes the dialog without calling onValueChange.
            Dialog(onDismissRequest = { expanded = false }) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        // The heading uses the plain label, without the required star, or "请选择"
                        // when there is no label.
                        Text(
                            text = label ?: "请选择",
                            modifier = Modifier.padding(bottom = 16.dp),
                            color = FormStyleColors.labelColor,
                            fontSize = 18.sp
                        )
                        HorizontalDivider(color = FormStyleColors.dividerColor)
                        // heightIn caps the list at 300dp. Longer option lists scroll inside the
                        // dialog.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 300.dp)
                        ) {
                            // Every option is listed, including the current one. Picking it again
                            // still calls onValueChange with the same id.
                            items(options) { option ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // The row and its radio button do the same thing:
                                            // report the id first, then close the dialog.
                                            onValueChange(option.id)
                                            expanded = false
                                        }
                                        .padding(vertical = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Selection is checked by comparing ids with value. A value
                                    // that matches no option leaves every radio unselected.
                                    RadioButton(
                                        selected = option.id == value,
                                        onClick = {
                                            onValueChange(option.id)
                                            expanded = false
                                        },
                                        colors = RadioButtonDefaults.colors(
                                            selectedColor = FormStyleColors.focusedDividerColor
                                        )
                                    )
                                    // Shows the option's title; ids are never displayed.
                                    Text(
                                        text = option.title,
                                        color = FormStyleColors.inputTextColor,
                                        fontSize = 16.sp
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

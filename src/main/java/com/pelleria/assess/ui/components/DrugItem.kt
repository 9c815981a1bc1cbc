/*
 * Shows one editable drug entry as a white card for the caller to keep in a list. The card holds a
 * remove button, a name row that only reports taps, and three text inputs for method, dosage and
 * frequency. It keeps no state of its own: every edit goes straight to the caller's callbacks, and
 * the fields change only when the caller passes back an updated drug.
 */
package com.pelleria.assess.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.pelleria.assess.entity.Drug

@Composable
fun DrugItem(
    drug: Drug,
    onDelete: () -> Unit,
    onNameChange: () -> Unit,
    onMethodChange: (String) -> Unit,
    onDosageChange: (String) -> Unit,
    onFrequencyChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            IconButton(
                onClick = { onDelete() },
                content = {
                    Text(
                        text = "移除",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.LightGray
                    )
                }
            )
            // A null name shows the prompt text as the row's value. The tap callback carries no
            // text, so a new name can only arrive through a new drug.
            AssessSelectItem("药品名称", drug.medicineName ?: "请输入药品名称", {onNameChange()})
            HorizontalDivider()
            // Each null field becomes an empty string so the input shows its placeholder. The same
            // rule applies to the dosage and frequency rows below.
            AssessInputItem("服药方法", drug.medicineMethod?:"", onMethodChange, placeholder = "请输入服药方法")
            HorizontalDivider()
            AssessInputItem("用药剂量", drug.medicineDosage?:"", onDosageChange, placeholder = "请输入用药剂量")
            HorizontalDivider()
            AssessInputItem("用药频率", drug.medicineFrequency?:"", onFrequencyChange, placeholder = "请输入用药频率")
        }
    }
}

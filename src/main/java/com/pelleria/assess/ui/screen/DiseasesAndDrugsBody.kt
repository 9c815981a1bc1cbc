/*
 * Builds the body of a screen for recording disease diagnoses and long-term medications, returned
 * as a content lambda that takes the surrounding padding. All state lives in
 * DiseasesAndDrugsViewModel: the body reads the diseases item, the drug list and four dialog
 * flags, and writes back through the model's methods and flag setters. A diseases card, shown only
 * for a non-blank diseases id, sits above a header row for adding drugs and a fixed-height lazy
 * list of drug rows. Each of the four AlertDialogs is driven by its own boolean on the model, and
 * dismissing one sets that boolean back to false.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.Navigator
import com.pelleria.assess.ui.components.AssessSelectItem
import com.pelleria.assess.ui.components.changing.MultipleChoice
import com.pelleria.assess.ui.theme.appColor
import com.pelleria.assess.viewModel.DiseasesAndDrugsViewModel
import kotlinx.coroutines.CoroutineScope

internal fun DiseasesAndDrugsBody(
    model: DiseasesAndDrugsViewModel,
    navigator: Navigator,
    scope: CoroutineScope,
): @Composable
(PaddingValues) -> Unit = {
        paddingValues: PaddingValues ->
        val controller = LocalSoftwareKeyboardController.current
        // Tapping the background hides the soft keyboard
        Box(
            Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = remember(controller) { { controller?.hide() } },
                ), contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier
                    .padding(paddingValues)
                    .padding(horizontal = 18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // With a blank id the card is skipped, and the header row and drug list move to
                // the top of the column.
                if (model.diseases.id.isNotBlank()) {
                    // weight(1f) lets the card take the column height left over after the header
                    // row and the 330dp list are measured.
                    Card(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        DiseasesCardContent(model, controller)
                    }
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "用药情况（目前长期服用药物情况）", color = Color.Black, fontSize = 18.sp)
                    // Adding a drug goes through the model; the list below re-reads model.drugs on
                    // the next composition.
                    TextButton(
                        onClick = { model.addDrug() },
                        colors = ButtonDefaults.textButtonColors(
                            containerColor = appColor
                        )
                    ) {
                        Icon(Icons.Outlined.Add, contentDescription = "add")
                        Text("添加")
                    }
                }
                // The fixed height keeps the list's share of the column constant, so the weighted
                // card above absorbs any change in screen size.
                LazyColumn(
                    modifier = Modifier.height(330.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp)
                ) {
                    val drugs = model.drugs
                    // Each row gets the whole list and its index rather than the item, and the
                    // returned lambda is invoked with the LazyItemScope receiver.
                    itemsIndexed(drugs) { index, _ ->
                        DrugItemContent(drugs, model)(this, index)
                    }
                }
            }
        }
        if (model.openDialog) {
            // Delete confirmation: both button slots come from helpers that take the model.
            AlertDialog(
                onDismissRequest = { model.openDialog = false },
                confirmButton = DeleteDrugButton(model),
                dismissButton = CloseDialogButton(model),
                title = DeleteDrugDialogTitle,
                text = DeleteDrugDialogText
            )
        }
        if (model.reminderDialog) {
            // Only this dialog's confirm button receives the navigator, so leaving the screen is
            // handled from there.
            AlertDialog(
                onDismissRequest = { model.reminderDialog = false },
                confirmButton = ReminderConfirmButton(navigator, model),
                dismissButton = DrugsReminderDismissButton(model),
                title = DrugsReminderDialogTitle,
                text = { Text("退出将暂存数据，确定要退出吗？") }
            )
        }
        if (model.medicineNameDialog) {
            // The dialog content receives the keyboard controller and the coroutine scope passed
            // into the body.
            AlertDialog(
                onDismissRequest = { model.medicineNameDialog = false },
                confirmButton = ConfirmMedicineButton(model),
                dismissButton = CancelMedicineButton(model),
                title = { Text("药品名称") },
                text = MedicineNameDialogContent(model, controller, scope)
            )
        }
        if (model.inputDialog) {
            // This dialog edits model.inputText, which the other-diseases row seeds before setting
            // inputDialog; SetContentButton handles the confirm.
            AlertDialog(
                onDismissRequest = { model.inputDialog = false },
                confirmButton = SetContentButton(model),
                dismissButton = CloseInputDialogButton(model),
                title = OtherDiseasesDialogTitle,
                text = DrugsInputTextField(model)
            )
        }
}

/**
 * 疾病诊断卡片：多选疾病诊断，另可填写其他疾病（打开输入框）
 */
@Composable
private fun DiseasesCardContent(model: DiseasesAndDrugsViewModel, controller: SoftwareKeyboardController?) {
    Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp)) {
        Text(text = model.diseases.title, color = Color.Black, fontSize = 18.sp)
        // A null children list falls back to no options, and each selection change is forwarded to
        // onDiseasesChange.
        MultipleChoice(
            value = model.diseases.content,
            options = model.diseases.children ?: emptyList(),
            onValueChange = { model.onDiseasesChange(it) },
            placeholder = "请选择疾病诊断"
        )
        // The row shows the stored value, or the placeholder when the value is blank; a
        // whitespace-only value counts as blank.
        AssessSelectItem("其他疾病", model.diseases.value.ifBlank { "请输入其他疾病" }) {
            // The keyboard is hidden first so it does not stay over the dialog that opens next.
            controller?.hide()
            // Copying the current value in before the flag is set makes the dialog start with the
            // existing text rather than the previous input.
            model.inputText = model.diseases.value
            model.inputDialog = true
        }
    }
}

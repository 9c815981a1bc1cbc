/*
 * Builds the body of a medicine-name search dialog. Each edit of the text field is written to the
 * view model and searched in a coroutine on the given scope. Matches from model.drugsList are
 * listed below the field, and picking one renames the drug at model.selectIndex and closes the
 * dialog.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.pelleria.assess.viewModel.DiseasesAndDrugsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun MedicineNameDialogContent(
    model: DiseasesAndDrugsViewModel,
    controller: SoftwareKeyboardController?,
    scope: CoroutineScope
) = @Composable {
Column(
horizontalAlignment = Alignment.CenterHorizontally

) {
OutlinedTextField(
value = model.searchMedicineName,
onValueChange = {
model.searchMedicineName = it
// Each keystroke cancels the waiting search and starts a new one with the current text, so only
// the text left for one second is searched.
model.searchJob?.cancel()
model.searchJob = scope.launch {
checkMedicineName(it, model)
}
},
label = { Text("搜索") },
modifier = Modifier
.onFocusChanged { focusState ->
if (focusState.isFocused) {
// The keyboard controller may be null, in which case focusing the field shows nothing extra.
controller?.show()
}
}
)
LazyColumn() {
val drugsList = model.drugsList
// While drugsList is null the list stays empty.
if (drugsList != null)
items(drugsList) { drug ->
DropdownMenuItem(
text = { Text(drug.medicineName ?: "") },
onClick = {
val selectedDrug = model.drugs[model.selectIndex]
model.onNameChange(selectedDrug, drug.medicineName ?: "")
model.medicineNameDialog = false
}
)
}
}
}
}

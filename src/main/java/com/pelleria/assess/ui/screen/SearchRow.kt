/*
 * Lays out the search bar as one row: a text field filling the spare width, then a fixed-height
 * search button. Both read and write the caller's query state. The field writes every keystroke
 * into it and reports focus into isFocused, while the button pushes the current text to the view
 * model through updateSearchQuery. The trailing clear icon writes the same state, so a clear is
 * seen by anything else that reads it.
 */
package com.pelleria.assess.ui.screen

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelleria.assess.ui.theme.appColor
import com.pelleria.assess.viewModel.TodoEvaluatedListViewModel

/**
 * Query and focus are passed in as caller-owned states, so code outside this row can read both.
 */
@Composable
fun ColumnScope.SearchRow(
    viewModel: TodoEvaluatedListViewModel,
    searchQuery: MutableState<String>,
    isFocused: MutableState<Boolean>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment     = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The field comes first and takes weight 1f, so the button keeps its natural width at the
        // row's end.
        SearchTextField(searchQuery, isFocused)
        SearchButton(viewModel, searchQuery)
    }
}

/**
 * Opt-in is kept for the Material3 text field API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RowScope.SearchTextField(
    searchQuery: MutableState<String>,
    isFocused: MutableState<Boolean>
) {
    // weight is only reachable through RowScope, which is why this is a RowScope extension. Typing
    // changes local state only; this field never calls the view model itself. Both border colours
    // are transparent, so the white fill alone marks the field.
    OutlinedTextField(
        value         = searchQuery.value,
        onValueChange = { searchQuery.value = it },
        // Track focus so the screen can react to the search field being active
        modifier = Modifier
            .weight(1f)
            .onFocusChanged { focusState -> isFocused.value = focusState.isFocused },
        textStyle    = TextStyle(color = Color.Black, fontSize = 15.sp),
        placeholder  = { Text("搜索") },
        leadingIcon  = { Icon(Icons.Default.Search, contentDescription = null) },
        trailingIcon = { ClearSearchButton(searchQuery) },
        singleLine   = true,
        shape        = RoundedCornerShape(8.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor   = Color.White,
            unfocusedContainerColor = Color.White,
            cursorColor          = appColor,
            focusedBorderColor   = Color.Transparent,
            unfocusedBorderColor = Color.Transparent
        )
    )
}

@Composable
private fun SearchButton(
    viewModel: TodoEvaluatedListViewModel,
    searchQuery: MutableState<String>
) {
    // The current text is sent as is, so pressing the button on an empty field submits an empty
    // query.
    Button(
        onClick = {
            Log.d("TodoEvaluatedListScreen", "点击搜索按钮: ${searchQuery.value}")
            viewModel.updateSearchQuery(searchQuery.value)
        },
        modifier       = Modifier.height(48.dp),
        shape          = RoundedCornerShape(8.dp),
        colors         = ButtonDefaults.buttonColors(containerColor = appColor),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp)
    ) {
        Text("搜索")
    }
}

/*
 * Renders the body of a name search dialog: a text field that writes each edit into the view model
 * and starts a delayed lookup, above a list of matching people. Picking a match fills in the name,
 * loads that person's senior record, closes the dialog and scrolls the caller's list to its first
 * blank item. The view model, coroutine scope and list state all come from the caller.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class NameSearchDialogContent(
    private val viewModel: ObjectInfoVIewModel,
    private val scope: CoroutineScope,
    private val listState: LazyListState
) {
    @Composable
    fun Content() {
        // The pending search, cancelled on the next keystroke so only the last input is searched.
        var searchJob by remember { mutableStateOf<Job?>(null) }
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The field reads its value from viewModel.userName, so a name set by a selection
            // below also shows here.
            OutlinedTextField(label = { Text("姓名输入框") },
                value = viewModel.userName,
                onValueChange = { newValue ->
                    viewModel.setUserName(newValue)
                    searchJob?.cancel()
                    searchJob = scope.launch {
                        // SearchDelay waits a second first, so a quick next keystroke cancels this
                        // lookup before it is sent.
                        SearchDelay(newValue, viewModel)()

                    }

                })
            // This list keeps its own default scroll state; the listState passed in belongs to
            // another list and is only scrolled after a selection.
            LazyColumn {
                // A null name or id on a match falls back to an empty string when selected.
                items(viewModel.userNameList){it->
                    DropdownMenuItem(
                        text = { Text("姓名:${it.name}" + " " + "身份证:${it.idCardNumber}")},
                        onClick = {
                            viewModel.setProgrammaticUpdate(true)
                            viewModel.setUserName(it.name ?: "", true)
                            viewModel.getSeniors(it.id ?: "" ){
                                // Once the senior is loaded, scroll to the first item still left blank
                                scope.launch {
                                    // A negative index means no item is blank, so no scroll
                                    // happens.
                                    val blankContentIndex = viewModel.getBlankContentIndex()
                                    if (blankContentIndex >= 0) {
                                        // This runs inside the getSeniors callback, after the
                                        // record has loaded, so the blank index reflects the
                                        // loaded data.
                                        listState.animateScrollToItem(blankContentIndex)
                                    }
                                }
                            }
                            viewModel.isSelect = true
                            viewModel.nameDialog = false
                            viewModel.setProgrammaticUpdate(false)
                        }
                    )
                }
            }
        }
    }
}

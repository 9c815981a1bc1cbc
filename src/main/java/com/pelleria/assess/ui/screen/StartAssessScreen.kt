/*
 * Screen for creating an assessment task: the user picks an assessment institution and a deputy
 * assessor, while the primary assessor is always the global user. Three overlays are driven by
 * view-model flags: a department sheet, a deputy sheet, and a search dialog opened from the deputy
 * sheet. The bottom button is enabled by viewModel.isEnabled(). createTask's callback stores the
 * new task in the global task and replaces this screen with the task detail screen. Private
 * helpers at the end draw the rows, titles, options and empty hints used by all three overlays.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelleria.assess.entity.User
import com.pelleria.assess.task
import com.pelleria.assess.ui.components.BottomBarButton
import com.pelleria.assess.ui.components.FormCard
import com.pelleria.assess.ui.components.TopBar
import com.pelleria.assess.ui.theme.appColor
import com.pelleria.assess.ui.theme.background
import com.pelleria.assess.user
import com.pelleria.assess.viewModel.StartAssessViewModel
import org.koin.androidx.compose.koinViewModel

/**
 * 开始评估：选择评估机构和副评估员，创建评估任务后进入任务详情。
 */
class StartAssessScreen : Screen {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = koinViewModel<StartAssessViewModel>()

        // The sheets and the dialog are declared after the Scaffold, so they draw over it whenever
        // their flags are true.
        Scaffold(
            topBar = {
                TopBar("开始评估", navigator)
            },
            bottomBar = {
                BottomBarButton(
                    text = "创建评估任务",
                    enabled = viewModel.isEnabled()
                ) {
                    // The global task is assigned before navigating. replace swaps this screen out
                    // of the stack, so going back from the detail screen skips the creation form.
                    viewModel.createTask { newTask ->
                        task = newTask
                        navigator.replace(AssessTaskDetailScreen(newTask.id))
                    }
                }
            },
            containerColor = background
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
            ) {
                Text(
                    text = "评估任务信息",
                    modifier = Modifier
                        .padding(horizontal = 18.dp)
                        .padding(top = 12.dp),
                    color = Color.Black,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                FormCard {
                    Column {
                        // An unselected institution has an empty label, so the row shows its gray
                        // placeholder.
                        SelectRow("评估机构", viewModel.selectedDept.label, "请选择评估机构") {
                            viewModel.showDeptSheet = true
                        }
                        HorizontalDivider(color = Color(0xFFEEEEEE))
                        // A null onClick makes the primary assessor row neither clickable nor
                        // marked with an arrow.
                        SelectRow("主评估员", user.nickName, "", null)
                        HorizontalDivider(color = Color(0xFFEEEEEE))
                        // An unset deputy has an empty nickName, so the placeholder shows until
                        // one is chosen.
                        SelectRow("副评估员", viewModel.userDeputy.nickName, "请选择副评估员") {
                            viewModel.showBottomSheet = true
                        }
                    }
                }
            }
        }

        // 评估机构选择
        if (viewModel.showDeptSheet) {
            // Dismissing the sheet only lowers its flag and leaves the current selection
            // unchanged.
            ModalBottomSheet(onDismissRequest = { viewModel.showDeptSheet = false }) {
                SheetTitle("选择评估机构")
                LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                    // The list is sorted by weight in ascending order for display on each
                    // composition; viewModel.depts keeps its own order.
                    items(viewModel.depts.sortedBy { it.weight }) { dept ->
                        OptionRow(dept.label, dept.id == viewModel.selectedDept.id) {
                            // Choosing an institution stores it and closes the sheet in the same
                            // click.
                            viewModel.selectedDept = dept
                            viewModel.showDeptSheet = false
                        }
                    }
                }
                // The hint is drawn below the empty LazyColumn, which takes no height when it has
                // no items.
                if (viewModel.depts.isEmpty()) EmptyHint("暂无可选机构")
            }
        }

        // 副评估员选择
        if (viewModel.showBottomSheet) {
            ModalBottomSheet(onDismissRequest = { viewModel.showBottomSheet = false }) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(end = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SheetTitle("选择副评估员")
                    // The search dialog opens on top of the sheet, and showBottomSheet stays true
                    // underneath it.
                    TextButton(onClick = { viewModel.showDeputySearchDialog = true }) {
                        Text("搜索", color = appColor)
                    }
                }
                // The current user is filtered out by userId so that they cannot be picked as
                // their own deputy.
                val candidates = viewModel.items.filter { it.userId != user.userId }
                LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                    items(candidates) { candidate ->
                        OptionRow(userLabel(candidate), candidate.userId == viewModel.userDeputy.userId) {
                            // The chosen candidate replaces userDeputy, and the sheet closes.
                            viewModel.userDeputy = candidate
                            viewModel.showBottomSheet = false
                        }
                    }
                }
                if (candidates.isEmpty()) EmptyHint("暂无可选人员")
            }
        }

        // 按姓名搜索副评估员
        if (viewModel.showDeputySearchDialog) {
            // Closing the dialog in any way also clears the search state, so the next opening
            // starts empty.
            AlertDialog(
                onDismissRequest = {
                    viewModel.showDeputySearchDialog = false
                    viewModel.clearSearch()
                },
                title = { Text("搜索副评估员") },
                text = {
                    Column {
                        // Each keystroke stores the query and then calls searchDeputy, so a search
                        // runs on every change. The confirm button only repeats it for the current
                        // query.
                        OutlinedTextField(
                            value = viewModel.searchDeputyQuery,
                            onValueChange = {
                                viewModel.searchDeputyQuery = it
                                viewModel.searchDeputy()
                            },
                            placeholder = { Text("请输入姓名") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                        LazyColumn(modifier = Modifier.heightIn(max = 300.dp)) {
                            // Results get the same filter that removes the current user. Rows are
                            // never marked as selected here.
                            items(viewModel.searchDeputyResults.filter { it.userId != user.userId }) { candidate ->
                                OptionRow(userLabel(candidate), false) {
                                    // Picking a result clears the search and closes both the
                                    // dialog and the deputy sheet, returning straight to the form.
                                    viewModel.userDeputy = candidate
                                    viewModel.clearSearch()
                                    viewModel.showDeputySearchDialog = false
                                    viewModel.showBottomSheet = false
                                }
                            }
                        }
                    }
                },
                confirmButton = {
                    TextButton(onClick = { viewModel.searchDeputy() }) {
                        Text("搜索")
                    }
                },
                dismissButton = {
                    TextButton(onClick = {
                        viewModel.showDeputySearchDialog = false
                        viewModel.clearSearch()
                    }) {
                        Text("取消")
                    }
                }
            )
        }
    }
}

/**
 * The phone number is appended in full-width parentheses only when it is non-empty; for example
 * nickName "A" with phone "123" gives "A（123）", and an empty phone gives "A".
 */
private fun userLabel(user: User): String =
    if (user.phoneNumber.isNotEmpty()) "${user.nickName}（${user.phoneNumber}）" else user.nickName

/**
 * 一行“标签 + 已选内容”，可点击时右侧显示箭头
 */
@Composable
private fun SelectRow(label: String, value: String, placeholder: String, onClick: (() -> Unit)?) {
    // The click modifier is added before padding, so the padded area is tappable too; a null
    // onClick adds nothing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .padding(horizontal = 6.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, fontSize = 16.sp, color = Color.Black, modifier = Modifier.weight(1f))
        // An empty value falls back to the placeholder in gray, and a filled value shows in dark
        // text.
        Text(
            text = value.ifEmpty { placeholder },
            fontSize = 16.sp,
            color = if (value.isEmpty()) Color.Gray else Color(0xFF212121)
        )
        if (onClick != null) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Color.Gray)
        }
    }
}

@Composable
private fun SheetTitle(text: String) {
    // Sheet and dialog titles share this bold style.
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun OptionRow(text: String, selected: Boolean, onClick: () -> Unit) {
    // The selected option is drawn bold in the theme color, and all other options are drawn in
    // dark gray.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 18.dp, vertical = 14.dp),
        fontSize = 16.sp,
        color = if (selected) appColor else Color(0xFF212121),
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
    )
}

@Composable
private fun EmptyHint(text: String) {
    // Gray, padded text placed below an empty option list.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        color = Color.Gray,
        fontSize = 14.sp
    )
}

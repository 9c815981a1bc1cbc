/*
 * Renders the home screen body: two statistic cards over a scrolling column of menu entries, plus
 * an update dialog and a sign-out confirmation dialog. Each entry pushes a Voyager screen, starts
 * an activity, or calls or flags the HomeViewModel. The dialogs appear only while the view model's
 * updatesDialog or signOutDialog flags are true. The helper composables below write those flags
 * back, so whether a dialog is open lives in the view model rather than in local composition
 * state.
 */
package com.pelleria.assess.ui.screen

import android.Manifest
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.Navigator
import com.pelleria.assess.PrivacyPolicyActivity
import com.pelleria.assess.R
import com.pelleria.assess.UserAgreementActivity
import com.pelleria.assess.ui.components.MineItem
import com.pelleria.assess.ui.theme.appColor
import com.pelleria.assess.viewModel.HomeViewModel

class HomeScreenBody(
    private val screenViewModel: HomeViewModel,
    private val navigator: Navigator,
    private val completedTasksCount: State<Int>,
    private val viewModel: HomeViewModel,
    private val currentPosition: State<Int>,
    private val context: Context,
    private val permissionResultLauncher: ManagedActivityResultLauncher<String, Boolean>
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // Modifier order matters: the scaffold padding is applied outside the scroll, so the
        // scrollable area stays clear of the bars. The 18 dp and the extra 88 dp bottom padding
        // sit inside the scrolled content, leaving room below the last entry.
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(18.dp)
                .padding(bottom = 88.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ){
            Row(
                verticalAlignment = Alignment.Top,
            ) {
                // Every navigation tap checks the top of the stack first, so a repeated tap while
                // AssessListScreen is already on top pushes no second copy.
                Card(
                    onClick = {
                        if (navigator.lastItem !is AssessListScreen) {
                            navigator.push(AssessListScreen())
                        }
                    },
                    modifier = Modifier.weight(1f),
                    colors = CardDefaults.cardColors(
                        containerColor = Color.White
                    )
                ) {
                    // The empty suffix shows the bare count, so 5 completed tasks reads "5".
                    HomeScreenCardContent(completedTasksCount, "", "已完成任务数")
                }
                // Both cards use weight(1f), so after this 8 dp gap each card takes half of the
                // remaining row width.
                Spacer(Modifier.width(8.dp))
                Card(
                    onClick = {
                        if (navigator.lastItem !is RankingScreen) {
                            // The ranking data is read once, at tap time, and handed to the new
                            // screen as a plain value.
                            navigator.push(RankingScreen(viewModel.rankingData.value))
                        }
                    },
                    modifier = Modifier.weight(1f),
                    colors = CardDefaults.cardColors(
                        containerColor = Color.White
                    )
                ) {
                    // The "名" suffix turns a position of 3 into "3名".
                    HomeScreenCardContent(currentPosition, "名", "好友评估排名")
                }

            }
            MineItem(
                img = R.drawable.ic_start,
                title = "开始评估",
                onClick = { if (navigator.lastItem !is StartAssessScreen){navigator.push(StartAssessScreen())}})
            MineItem(
                img = R.drawable.ic_assess,
                title = "待评估列表",
                onClick = { if (navigator.lastItem !is TodoEvaluatedListScreen){navigator.push(TodoEvaluatedListScreen())}})
            MineItem(
                img = R.drawable.ic_help,
                title = "帮助中心",
                onClick = { if (navigator.lastItem !is HelpScreen){navigator.push(HelpScreen())}})
            // The privacy policy and user agreement open as separate activities through the
            // context, outside the Voyager stack. They therefore have no top-of-stack check.
            MineItem(
                img = R.drawable.ic_about,
                title = "隐私政策",
                onClick = { context.startActivity(Intent(context, PrivacyPolicyActivity::class.java)) })
            MineItem(
                img = R.drawable.ic_help,
                title = "用户协议",
                onClick = { context.startActivity(Intent(context, UserAgreementActivity::class.java)) }
            )
            MineItem(
                img = R.drawable.ic_about,
                title = "关于我们",
                onClick = { if (navigator.lastItem !is AboutScreen){navigator.push(AboutScreen())}})
            // The update check is delegated to the view model, which receives the context.
            MineItem(
                img = R.drawable.ic_update,
                title = "检查更新",
                onClick = { viewModel.checkForUpdates(context= context)}
            )
            // Tapping sign-out only opens the confirmation dialog. The actual sign-out runs from
            // that dialog's confirm button.
            MineItem(
                img = R.drawable.ic_sign_out,
                title = "退出登录" ,
                onClick = { screenViewModel.signOutDialog = true }
            )
        }
        //对话框
        if (screenViewModel.updatesDialog){
            //版本更新信息展示
            AlertDialog(
                onDismissRequest = {
                    screenViewModel.updatesDialog = false
                    screenViewModel.downloading = false
                },
                confirmButton = { UpdateDialogConfirmButton(screenViewModel, context, permissionResultLauncher) },
                dismissButton = { UpdateDialogDismissButton(screenViewModel) },
                title = { UpdateDialogTitle() },
                text = { UpdateDialogText(screenViewModel) },
            )
        }
        // Dismissing by tapping outside only clears the flag, the same as the cancel button.
        if (screenViewModel.signOutDialog){
            //退出登录确认
            AlertDialog(
                onDismissRequest = { screenViewModel.signOutDialog = false },
                confirmButton = { SignOutDialogConfirmButton(screenViewModel, navigator) },
                dismissButton = { SignOutDialogDismissButton(screenViewModel) },
                title = { SignOutDialogTitle() },
                text = { SignOutDialogText() },
            )
        }
    }
}

/**
 * One statistic card: the count with its suffix, and the label below it.
 */
@Composable
private fun HomeScreenCardContent(count: State<Int>, suffix: String, label: String) {
    // The number and its label are centred horizontally across the card's full width.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Reading count.value here subscribes this text to the State, so it recomposes whenever
        // the count changes.
        Text(
            text = "${count.value}$suffix",
            color = appColor,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(4.dp))
        Text(text = label, color = Color.Gray, fontSize = 14.sp)
    }
}

@Composable
private fun UpdateDialogConfirmButton(
    model: HomeViewModel,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>
) {
    // Setting downloading first makes the dialog text show the progress bar at once. When the
    // download completes, the callback asks for REQUEST_INSTALL_PACKAGES, and the launcher's own
    // callback receives the Boolean result.
    TextButton(
        onClick = {
            model.downloading = true
            model.download(context) {
                // 下载完成后请求安装权限
                launcher.launch(Manifest.permission.REQUEST_INSTALL_PACKAGES)
            }
        },
        content = HomeScreenSlots.updateConfirmText
    )
}

@Composable
private fun UpdateDialogDismissButton(model: HomeViewModel) {
    // Both flags are cleared, so if the dialog opens again it shows only the prompt, with no
    // progress bar.
    TextButton(
        onClick = {
            model.updatesDialog = false
            model.downloading = false
        },
        content = HomeScreenSlots.updateCancelText
    )
}

@Composable
private fun UpdateDialogTitle() {
    // The title content comes from the shared HomeScreenSlots.
    HomeScreenSlots.updateTitle()
}

/**
 * The prompt, and while downloading the progress bar with its percentage.
 */
@Composable
private fun UpdateDialogText(model: HomeViewModel) {
    Column {
        Text(text = "发现新版本，是否立即更新？", color = Color.Black, fontSize = 16.sp)
        // The progress bar and percentage appear only while downloading is true.
        if (model.downloading) {
            Spacer(Modifier.height(12.dp))
            // The lambda form of progress lets the indicator read currentProgress itself whenever
            // it draws.
            LinearProgressIndicator(
                progress = { model.currentProgress },
                modifier = Modifier.fillMaxWidth(),
                color = appColor
            )
            Spacer(Modifier.height(4.dp))
            // Multiplying by 100 and truncating with toInt turns a progress of 0.473 into 47.3,
            // then 47, shown as "正在下载：47%". The text reaches 100% only when progress reaches 1.0.
            Text(text = "正在下载：${(model.currentProgress * 100).toInt()}%", color = Color.Gray, fontSize = 14.sp)
        }
    }
}

@Composable
private fun SignOutDialogConfirmButton(model: HomeViewModel, navigator: Navigator) {
    TextButton(
        onClick = {
            model.signOut {
                // replaceAll clears the whole back stack and leaves only LoginScreen, so Back
                // cannot return to the home screen. This runs only when signOut invokes its
                // callback.
                navigator.replaceAll(LoginScreen())
            }
        },
        content = HomeScreenSlots.signOutConfirmText
    )
}

@Composable
private fun SignOutDialogDismissButton(model: HomeViewModel) {
    // Cancelling only hides the dialog and leaves the session untouched.
    TextButton(
        onClick = { model.signOutDialog = false },
        content = HomeScreenSlots.signOutCancelText
    )
}

@Composable
private fun SignOutDialogTitle() {
    // The title content comes from the shared HomeScreenSlots.
    HomeScreenSlots.signOutTitle()
}

@Composable
private fun SignOutDialogText() {
    // The body text of the sign-out dialog also comes from HomeScreenSlots.
    HomeScreenSlots.signOutText()
}

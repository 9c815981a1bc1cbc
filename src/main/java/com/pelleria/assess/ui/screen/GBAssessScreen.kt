/*
 * Shows a scrollable list of assessment groups loaded from GBAssessViewModel and opens the
 * matching detail screen when a group is tapped. Leaving the screen goes through a confirmation
 * dialog. Both the top-bar back icon and the first system back press only set the view model's
 * reminderDialog flag. The dialog is drawn whenever that flag is true, and only its confirm button
 * pops this screen from the Voyager navigator. The list comes from model.items, which
 * model.getData is asked to fill once when the screen is composed.
 */
package com.pelleria.assess.ui.screen

import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelleria.assess.ui.components.AssessGroupItem
import com.pelleria.assess.ui.theme.background
import com.pelleria.assess.viewModel.GBAssessViewModel
import org.koin.androidx.compose.koinViewModel

/**
 * A Voyager Screen with no constructor state; everything it shows comes from the injected view
 * model.
 */
class GBAssessScreen : Screen {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        // currentOrThrow throws if no Voyager Navigator is provided above this composable, so this
        // screen must be shown inside one. It is used for the push and pop calls below.
        val navigator = LocalNavigator.currentOrThrow
        // Resolved through Koin, so the reminder flag and the list live in the view model rather
        // than in this composable's local state.
        val model = koinViewModel<GBAssessViewModel>()
        // The callback is added once when this screen enters composition and removed when it
        // leaves. It removes itself after the first back press, so only the first back press opens
        // the dialog. Later presses reach the dispatcher's next handler, which usually pops or
        // closes without asking.
        val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
        DisposableEffect(dispatcher) {
            // Created enabled, so it takes back presses as soon as it is added.
            val callback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Only raises the flag. The dialog itself appears on the next recomposition
                    // through the check near the end of the Scaffold content.
                    model.reminderDialog = true
                    remove()
                }
            }
            // If no dispatcher owner is present, the safe call skips registration, and the top-bar
            // icon becomes the only way to open the dialog.
            dispatcher?.addCallback(callback)
            onDispose { callback.remove() }
        }
        // Keyed on Unit, so it runs once each time this screen enters composition. Its coroutine
        // is cancelled if the screen leaves composition first.
        LaunchedEffect(Unit) {
            model.getData()
        }
        Scaffold(topBar = {
            CenterAlignedTopAppBar(title = {
                Text(text = "老年人能力评估表")
            }, navigationIcon = {
                IconButton(
                    onClick = {
                        model.reminderDialog = true
                    }, colors = IconButtonDefaults.iconButtonColors(
                        containerColor = Color.White
                    ),
                    content = GBAssessScreenSlots.backIcon
                )
            }, colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = Color.Transparent
            ))
        }, containerColor = background) { paddings ->
            LazyColumn(
                modifier = Modifier.padding(paddings),
                contentPadding = PaddingValues(18.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                // Each entry in model.items gets one AssessGroupItem. Its click lambda receives a
                // string that is matched against the fixed titles in the when below.
                items(model.items) { group ->
                    AssessGroupItem(group) {
                        // There is no else branch, so a string that matches no title does nothing.
                        // Each branch creates a new screen and pushes it only when the top of the
                        // stack is not already that type. For example, tapping the same group
                        // twice quickly pushes one screen: on the second tap, lastItem already has
                        // that type.
                        when (it) {
                            "评估对象基本信息表" -> {
                                val screen = AssessObjectInfoScreen()
                                if (navigator.lastItem !is AssessObjectInfoScreen) {
                                    navigator.push(screen)
                                }
                            }

                            "自理能力评估表" -> {
                                val screen = SelfCareAbilityScreen()
                                if (navigator.lastItem !is SelfCareAbilityScreen) {
                                    navigator.push(screen)
                                }
                            }

                            "健康相关问题" -> {
                                val screen = HealthProblemScreen()
                                if (navigator.lastItem !is HealthProblemScreen) {
                                    navigator.push(screen)
                                }
                            }

                            "评估信息表" -> {
                                val screen = AssessInfoScreen()
                                if (navigator.lastItem !is AssessInfoScreen) {
                                    navigator.push(screen)
                                }
                            }

                            "信息供应者与联系人信息表" -> {
                                val screen = ProviderAndContactScreen()
                                if (navigator.lastItem !is ProviderAndContactScreen) {
                                    navigator.push(screen)
                                }
                            }

                            "疾病诊断和用药情况表" -> {
                                val screen = DiseasesAndDrugsScreen()
                                if (navigator.lastItem !is DiseasesAndDrugsScreen) {
                                    navigator.push(screen)
                                }
                            }

                            "老年人能力评估报告" -> {
                                val screen = AssessReportScreen()
                                if (navigator.lastItem !is AssessReportScreen) {
                                    navigator.push(screen)
                                }
                            }

                            "感知觉与社会参与评估表" -> {
                                val screen = PerceptionAndParticipationScreen()
                                if (navigator.lastItem !is PerceptionAndParticipationScreen) {
                                    navigator.push(screen)
                                }
                            }

                            "精神状态评估表" -> {
                                val screen = MentalStateScreen()
                                if (navigator.lastItem !is MentalStateScreen) {
                                    navigator.push(screen)
                                }
                            }

                            "基础运动能力评估表" -> {
                                val screen = BasicAthleticAbilityScreen()
                                if (navigator.lastItem !is BasicAthleticAbilityScreen) {
                                    navigator.push(screen)
                                }
                            }
                        }
                    }
                }
            }
            // The flag can be set by the top-bar icon or by the first system back press. Both
            // paths lead to the same dialog.
            if (model.reminderDialog) {
                // Tapping outside the dialog or pressing back while it is open goes to
                // onDismissRequest. That only clears the flag and keeps this screen on the stack,
                // which is the same result as the cancel button.
                AlertDialog(
                    onDismissRequest = {
                        model.reminderDialog = false
                    },
                    confirmButton = {
                        // Confirming pops this screen and then clears the flag.
                        TextButton(onClick = {
                            navigator.pop()
                            model.reminderDialog = false
                        }, content = GBAssessScreenSlots.reminderConfirmText)
                    },
                    dismissButton = {
                        TextButton(onClick = {
                            model.reminderDialog = false
                        }, content = GBAssessScreenSlots.reminderCancelText)
                    },
                    title = GBAssessScreenSlots.reminderTitle,
                    text = GBAssessScreenSlots.reminderText
                )
            }
        }
    }
}

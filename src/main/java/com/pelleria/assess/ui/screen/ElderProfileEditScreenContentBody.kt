/*
 * Builds the elder profile edit screen as a Compose Scaffold, using the view model's state and the
 * navigator, focus manager and coroutine scope it is given. The top bar gets the back-press
 * callback and navigator, and the bottom bar gets the scope and navigator for submitting. The body
 * lists one titled card per view-model item, then cards for the recent photo and the ID photos, or
 * a gray placeholder when there are no items. A tap on empty space clears focus and hides the
 * keyboard, and a loading overlay shows while the view model's exitLoding flag is set.
 */
package com.pelleria.assess.ui.screen

import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.navigator.Navigator

import com.pelleria.assess.ui.components.FormCard
import com.pelleria.assess.ui.components.LoadingWithText
import com.pelleria.assess.ui.theme.background
import com.pelleria.assess.viewModel.ElderProfileEditViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * Stores its dependencies rather than reading them from composition, so the caller must create the
 * callback, scope and focus manager and pass them in.
 */
class ElderProfileEditScreenContentBody(
    private val viewModel: ElderProfileEditViewModel,
    private val backPressedCallback: OnBackPressedCallback,
    private val navigator: Navigator,
    private val scope: CoroutineScope,
    private val focusManager: FocusManager,
) {

    /**
     * Reads viewModel.items and viewModel.exitLoding each time it composes, so the view model's
     * values at that moment decide which branch is drawn.
     */
    @Composable
    fun Content() {
        // The paddingValues that Scaffold passes in are applied to the inner Box and Column, not
        // the outer one, so list content stays clear of the top and bottom bars while taps
        // anywhere in the body still reach the outer click handler.
        Scaffold(
            topBar = {
                ElderProfileEditTopBar(viewModel, backPressedCallback, navigator)
            },
            bottomBar = {
                SubmitButtonContent(viewModel, scope, navigator)()
            },
            containerColor = background,
            content = { paddingValues ->
                val keyboardController = LocalSoftwareKeyboardController.current
                val interactionSource = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null
                        ) {
                            // 点击屏幕任意空白区域时的处理
                            focusManager.clearFocus()
                            // The keyboard controller can be null when none is provided, and the
                            // safe call then skips hiding it.
                            keyboardController?.hide()
                        },
                    contentAlignment = Alignment.TopStart
                ) {
                    // An empty items list shows only the centered placeholder, so neither the
                    // field cards nor the photo sections appear.
                    if (viewModel.items.isEmpty()) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(paddingValues),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "暂无数据",
                                color = Color.Gray,
                                fontSize = 18.sp
                            )
                        }
                        // Log calls inside a composable run on every composition of this branch,
                        // not once per screen.
                        Log.d("ElderProfileEditScreen", "没有数据项可显示")
                    } else {
                        // The logged count is the same list size the loop below iterates over.
                        Log.d("ElderProfileEditScreen", "准备显示数据项，数量: ${viewModel.items.size}")

                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(paddingValues)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Only the index is passed down, so ElderProfileEditItemContent finds
                            // its item through the view model, and list order sets the on-screen
                            // order. For example, items of size 3 give cards for indexes 0, 1 and
                            // 2.
                            viewModel.items.forEachIndexed { index, profileItem ->
                                // 显示字段名称作为标题
                                Text(
                                    text = profileItem.name,
                                    modifier = Modifier
                                        .padding(horizontal = 18.dp)
                                        .padding(top = 12.dp, bottom = 18.dp),
                                    color = Color.Black,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                // Each field card follows its bold title Text, with 12 dp above
                                // the title and 18 dp below it.
                                FormCard {
                                    ElderProfileEditItemContent(
                                        viewModel = viewModel,
                                        index = index
                                    )
                                }
                            }
                            Text(
                                text = "近期免冠照",
                                modifier = Modifier
                                    .padding(horizontal = 18.dp)
                                    .padding(top = 12.dp, bottom = 18.dp),
                                color = Color.Black,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            FormCard {
                                // RecentPhotoContent(viewModel) is built and then called at once
                                // with (), the same pattern the bottom bar uses for
                                // SubmitButtonContent.
                                RecentPhotoContent(viewModel)()
                            }
                            Text(
                                text = "证件照片",
                                modifier = Modifier
                                    .padding(horizontal = 18.dp)
                                    .padding(top = 12.dp, bottom = 18.dp),
                                color = Color.Black,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            FormCard {
                                // IdPhotoRowContent is called directly, unlike the two contents
                                // above that are built and then invoked.
                                IdPhotoRowContent(viewModel)
                            }
                            // 底部占位
                            Spacer(modifier = Modifier.height(16.dp))
                        }
                    }
                }
                if (viewModel.exitLoding) {
                    // The back-press callback sets exitLoding just before navigator.pop(), so this
                    // overlay covers the screen while it leaves.
                    LoadingWithText()
                }
            }
        )
    }
}

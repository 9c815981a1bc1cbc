/*
 * A Voyager screen that lists the user's messages held by MessageViewModel. On entering
 * composition it calls getData once. Each recomposition then picks one of three states from
 * isLoading and items: a spinner, an empty-state text, or a lazy list of MessageCard. The
 * constructor flag decides whether the top bar shows a back button that pops the navigator.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelleria.assess.entity.MessageItem
import com.pelleria.assess.ui.theme.appColor
import com.pelleria.assess.ui.theme.background
import com.pelleria.assess.viewModel.MessageViewModel
import org.koin.androidx.compose.koinViewModel

/**
 * 我的消息。showBackButton 为 true 时标题栏带返回按钮。
 */
class MessageScreen(private val showBackButton: Boolean = false) : Screen {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        // currentOrThrow throws if no Navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = koinViewModel<MessageViewModel>()

        // Keying on Unit runs getData once per entry into composition, not on every recomposition.
        LaunchedEffect(Unit) {
            viewModel.getData()
        }

        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = { Text(text = "我的消息") },
                    navigationIcon = {
                        if (showBackButton) {
                            // pop removes this screen from the navigator stack.
                            IconButton(onClick = { navigator.pop() }) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                    contentDescription = "返回"
                                )
                            }
                        }
                    },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = Color.Transparent
                    )
                )
            },
            containerColor = background
        ) { padding ->
            Box(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
            ) {
                when {
                    // The spinner shows only while loading with no items yet. When items already
                    // exist, a reload keeps the old list visible instead of replacing it with a
                    // spinner.
                    viewModel.isLoading && viewModel.items.isEmpty() ->
                        CircularProgressIndicator(Modifier.align(Alignment.Center), color = appColor)

                    // Reached whenever items are empty and isLoading is false. If isLoading starts
                    // out false, this text also appears before getData first raises it.
                    viewModel.items.isEmpty() ->
                        Text(
                            text = "暂无消息",
                            modifier = Modifier.align(Alignment.Center),
                            color = Color.Gray,
                            fontSize = 16.sp
                        )

                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(18.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Keying by id keeps each row's state tied to its message when the list
                        // changes; Compose rejects duplicate keys, so ids must be unique.
                        items(viewModel.items, key = { it.id }) { item ->
                            MessageCard(item)
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun MessageCard(item: MessageItem) {
        // White cards stand out against the screen's background color.
        Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            ) {
                Text(
                    text = item.title,
                    color = Color.Black,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(4.dp))
                // A null createTime renders as an empty line, so the spacing between title and
                // content stays the same.
                Text(text = item.createTime ?: "", color = Color.Gray, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                Text(text = item.content, color = Color.DarkGray, fontSize = 14.sp)
            }
        }
    }
}

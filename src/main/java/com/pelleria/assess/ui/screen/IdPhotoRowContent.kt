/*
 * Shows the view model's idPhotoList as a horizontally scrolling row of fixed-size cards, and lets
 * the user remove a filled entry after confirming. Each card gets its list index, so capture
 * results and deletions go to that slot. One piece of local state, deletePosition, links the two
 * parts: a card's close button sets it, and every way out of the dialog clears it.
 */
package com.pelleria.assess.ui.screen

import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.pelleria.assess.R
import com.pelleria.assess.ui.components.PhotoCaptureCard
import com.pelleria.assess.viewModel.ElderProfileEditViewModel

/**
 * Every entry is treated as a string: blank means an empty slot, and a filled entry is parsed as a
 * Uri when deleted.
 */
@Composable
internal fun IdPhotoRowContent(
    viewModel: ElderProfileEditViewModel
) {
    // Position of the photo waiting for delete confirmation, or null.
    val deletePosition = remember { mutableStateOf<Int?>(null) }
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp)
    ) {
        // The list is read during composition, so the row only changes when a recomposition sees
        // new contents.
        viewModel.idPhotoList.let {
            // position is the item's index in idPhotoList, so the upload handler writes its result
            // back to this slot.
            itemsIndexed(it) { position, photo ->
                Box {
                PhotoCaptureCard(
                    photo,
                    modifier = Modifier
                        .size(width = 120.dp, height = 160.dp)
                        .border(
                            width = 1.dp,
                            color = Color.Gray.copy(alpha = 0.5f),
                            shape = RoundedCornerShape(8.dp)
                        ),
                    title = "点击添加图片",
                    imageRes = R.drawable.add,
                    onStartCamera = PhotoCaptureStartHandler(viewModel),
                    onCapturedSuccess = IdPhotoUploadedHandler(viewModel, position),
                    onCapturedFailure = PhotoUploadFailedHandler(viewModel),
                    permissionTitle = "拍摄证件照片",
                    permissionDescription = "应用需要使用相机拍摄证件照片，是否允许使用相机？"
                )
                // A taken photo can be deleted after confirming.
                if (photo.isNotBlank()) {
                    // Sits over the card's top-right corner inside the Box, and is shown only for
                    // non-blank entries, so an empty slot has no delete button.
                    IconButton(
                        onClick = { deletePosition.value = position },
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(32.dp)
                    ) {
                        Icon(Icons.Default.Close, contentDescription = "删除", tint = Color.Gray)
                    }
                }
                }
                // Lies outside the Box, so an 8.dp gap follows every card, including the last one.
                Spacer(modifier = Modifier.width(8.dp))
            }
        }
    }
    // The dialog sits outside the row, so at most one is shown at a time. Confirm clears the state
    // first, then looks the entry up again with getOrNull. For example, if position is 2 but the
    // list has shrunk to two entries, nothing is deleted.
    deletePosition.value?.let { position ->
        AlertDialog(
            onDismissRequest = { deletePosition.value = null },
            confirmButton = {
                TextButton(onClick = {
                    deletePosition.value = null
                    viewModel.idPhotoList.getOrNull(position)?.let { photo ->
                        viewModel.onIdPhotoDelete(Uri.parse(photo), position)
                    }
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { deletePosition.value = null }) { Text("取消") }
            },
            title = { Text("温馨提示") },
            text = { Text("确定要删除这张证件照片吗？") }
        )
    }
}

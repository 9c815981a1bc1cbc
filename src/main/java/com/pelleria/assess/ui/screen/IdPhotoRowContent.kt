package com.pelleria.assess.ui.screen

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.pelleria.assess.R
import com.pelleria.assess.ui.components.PhotoCaptureCard
import com.pelleria.assess.viewModel.ElderProfileEditViewModel

@Composable
internal fun IdPhotoRowContent(
    viewModel: ElderProfileEditViewModel
) {
    // A lazy row only composes the cards in view; one card per entry of idPhotoList, and an empty
    // list shows nothing.
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp)
    ) {
        viewModel.idPhotoList.let {
            // Each card gets its list index, so the delete callback passes both the uri and the
            // position it was shown at; the index is captured per composition, so a removal shifts
            // later positions.
            itemsIndexed(it) { position, photo ->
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
                    emptyImageResId = R.drawable.add,
                    onCapture = { uri ->
                        viewModel.onIdPhotoCapture(uri)
                    },
                    showDeleteDialog = true,
                    onDelete = { uri ->
                        viewModel.onIdPhotoDelete(uri, position)
                    },
                    onPermissionResult = {
                        viewModel.onIdPhotoRemove(
                            it
                        )
                    },
                    rationaleTitle = "拍摄证件照片",
                    rationaleText = "应用需要使用相机拍摄证件照片，是否允许使用相机？"
                )
                // The gap follows every card, including the last, so the row ends with 8dp of
                // trailing space before its 10dp padding.
                Spacer(modifier = Modifier.width(8.dp))
            }
        }
    }
}

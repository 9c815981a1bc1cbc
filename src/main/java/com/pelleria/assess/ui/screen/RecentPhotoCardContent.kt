/*
 * Draws a row with a label and a single capture card for the recent photo. The card's image comes
 * from viewModel.photos.recentPhoto, and its callbacks are the named handler classes that receive
 * the view model, context and scope held here.
 */
package com.pelleria.assess.ui.screen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelleria.assess.R
import com.pelleria.assess.ui.components.PhotoCaptureCard
import com.pelleria.assess.viewModel.ObjectInfoVIewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the view model, context and scope so the photo card's callbacks can be built from
 * RecentPhotoUploadStart, RecentPhotoUploadSuccess and RecentPhotoUploadFailure instead of
 * inline lambdas.
 */
internal class RecentPhotoCardContent(
    private val viewModel: ObjectInfoVIewModel,
    private val context: Context,
    private val scope: CoroutineScope
) {
    
    /**
     * This is a ColumnScope extension, so it can only be called inside a Column. The Row spans the
     * column's width with 16dp padding.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the label take whatever width the fixed 120x160dp card leaves free,
            // which pushes the card to the end of the row.
            Text("近期免冠照", fontSize = 18.sp, color = Color.Black, modifier = Modifier.weight(1f))
            // Modifier order matters here. Clipping before the background keeps the light grey
            // fill inside the same 8dp rounded shape that the border then outlines.
            PhotoCaptureCard(
                imageUrlRemote = viewModel.photos.recentPhoto,
                imageRes = R.drawable.ic_camera,
                onStartCamera = RecentPhotoUploadStart(viewModel),
                imageShowUpload = true,
                onCapturedSuccess = RecentPhotoUploadSuccess(viewModel, context),
                onCapturedFailure = RecentPhotoUploadFailure(scope, viewModel),
                modifier = Modifier
                    .size(120.dp, 160.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.LightGray.copy(alpha = 0.3f))
                    .border(1.dp, Color.Gray.copy(alpha = 0.5f), RoundedCornerShape(8.dp)),
                permissionTitle = "拍摄免冠照",
                permissionDescription = "应用需要使用相机拍摄免冠照，是否允许使用相机？"
            )
        }
    }
}

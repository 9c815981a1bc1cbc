package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import unnamed.AssessTaskDetailViewModel

class AssessTaskInfoContent(private val model: AssessTaskDetailViewModel) {
    @Composable
     operator fun invoke() {
        // Rows are numbered in display order. Renumber them by hand if you add or reorder a row.
        Column(modifier = Modifier.padding(16.dp)) {
            Text("评估任务信息", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
            // A missing taskTotal or a missing field shows an empty value, never the text "null".
            InfoRow("1. 评估编号", model.taskTotal?.evalCode ?: "")
            InfoRow("2. 评估类别", model.taskTotal?.reasonName ?: "")
            // Task source is a fixed label and does not come from taskTotal.
            InfoRow("3. 任务来源", "政府")
            InfoRow("4. 期望评估完成时间", model.taskTotal?.expectTime ?: "")
            InfoRow("5. 备注", "")
            InfoRow("6. 评估机构", model.taskTotal?.orgName ?: "")
            InfoRow("7. 评估人员", model.taskTotal?.assessorName ?: "")
            InfoRow("8. 计划评估完成时间", model.taskTotal?.finishTime ?: "")
        }
    }
}

/*
 * Renders two read-only cards of an assessment detail screen from AssessTaskDetailViewModel: task
 * fields read from taskTotal and elder fields read from elderInfo, each shown as a label/value
 * line through InfoRow. A null object or null field shows as an empty string, so every row is
 * still drawn before the data arrives. AssessTaskInfoContent keeps the model and is called like a
 * function. AssessTaskElderInfoContent takes the model as a parameter.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelleria.assess.viewModel.AssessTaskDetailViewModel

/**
 * Reads the model at composition time, so the rows show whatever taskTotal holds when this is
 * composed.
 */
class AssessTaskInfoContent(private val model: AssessTaskDetailViewModel) {
    @Composable
     operator fun invoke() {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("评估任务信息", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
            // A null taskTotal or a null field gives a blank value rather than hiding the row.
            InfoRow("1. 评估编号", model.taskTotal?.evalCode ?: "")
            InfoRow("2. 评估类别", model.taskTotal?.reasonName ?: "")
            // The task source is fixed text and is not read from the model.
            InfoRow("3. 任务来源", "政府")
            InfoRow("4. 期望评估完成时间", model.taskTotal?.expectTime ?: "")
            // The remark row is always blank.
            InfoRow("5. 备注", "")
            InfoRow("6. 评估机构", model.taskTotal?.orgName ?: "")
            InfoRow("7. 评估人员", model.taskTotal?.assessorName ?: "")
            InfoRow("8. 计划评估完成时间", model.taskTotal?.finishTime ?: "")
        }
    }
}

/**
 * 评估对象（老人）的基本信息卡片内容
 */
@Composable
fun AssessTaskElderInfoContent(model: AssessTaskDetailViewModel) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("评估对象信息", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        InfoRow("姓名", model.elderInfo?.elderName ?: "")
        InfoRow("性别", model.elderInfo?.elderGender ?: "")
        // The age is turned into text only when present, so a null age shows as blank instead of
        // the text "null".
        InfoRow("年龄", model.elderInfo?.elderAge?.toString() ?: "")
        InfoRow("身份证号", model.elderInfo?.elderIdCard ?: "")
        InfoRow("联系电话", model.elderInfo?.elderPhone ?: "")
        InfoRow("居住地址", model.elderInfo?.elderAddress ?: "")
    }
}

/**
 * 一行“标签：值”，值过长时换行
 */
@Composable
fun InfoRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            modifier = Modifier.width(140.dp),
            fontSize = 14.sp,
            color = Color(0xFF757575)
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
            color = Color(0xFF212121)
        )
    }
}

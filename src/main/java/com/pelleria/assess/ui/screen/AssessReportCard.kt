/*
 * Cards for the assessment report screen, all reading from AssessReportViewModel and the global
 * signatureList. The four scale cards pass a title, a score string and a list of AssessData to
 * ReportScaleContent, which prints a header through ReportRow and then one numbered line per item.
 * The location, signature and confirm composables only set view-model fields such as address,
 * editDialog, type and openDialog, or navigate to SignatureScreen. Signatures that are already
 * stored are loaded as bitmaps through SignatureRepo, keyed on the stored value.
 */
package com.pelleria.assess.ui.screen

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.Navigator
import com.pelleria.assess.entity.AssessData
import com.pelleria.assess.navigate
import com.pelleria.assess.repository.SignatureRepo
import com.pelleria.assess.signatureList
import com.pelleria.assess.ui.theme.appColor
import com.pelleria.assess.viewModel.AssessReportViewModel

// 报告页的各张卡片，内容来自 AssessReportViewModel.data（服务器汇总）与全局 signatureList

@Composable
fun AssessReportSelfCareCard(model: AssessReportViewModel) {
    // Each scale card pairs one score field with one list: selfScore with children1, baseScore
    // with children2, mentionScore with children3 and feelScore with children4.
    ReportScaleContent("自理能力", model.data.selfScore, model.data.children1)
}

@Composable
fun AssessReportBasicAthleticCard(model: AssessReportViewModel) {
    ReportScaleContent("基础运动能力", model.data.baseScore, model.data.children2)
}

@Composable
fun AssessReportMentalStateCard(model: AssessReportViewModel) {
    ReportScaleContent("精神状态", model.data.mentionScore, model.data.children3)
}

@Composable
fun AssessReportPerceptionCard(model: AssessReportViewModel) {
    ReportScaleContent("感知觉与社会参与", model.data.feelScore, model.data.children4)
}

// 总分、能力等级与等级变更依据
@Composable
fun AssessReportTotalScoreCard(model: AssessReportViewModel) {
    Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
        // A blank totalScore shows as "-分"; for example "" becomes "-分" and "85" becomes "85分".
        ReportRow("老年人能力总得分", model.data.totalScore.ifBlank { "-" } + "分")
        ReportRow("老年人能力等级", model.data.level.ifBlank { "-" })
        // The heading and bullet list for the level change basis appear only when children5 has
        // entries.
        if (model.data.children5.isNotEmpty()) {
            Text(
                text = "能力等级变更依据",
                fontSize = 16.sp,
                color = Color.Black,
                modifier = Modifier.padding(top = 8.dp)
            )
            model.data.children5.forEach { item ->
                Text(
                    text = "· ${item.title}",
                    fontSize = 14.sp,
                    color = Color.Gray,
                    modifier = Modifier.padding(start = 8.dp, top = 4.dp)
                )
            }
        }
    }
}

// 评估地点：点击卡片重新定位，点编辑按钮手动输入
@Composable
fun AssessReportLocationCard(model: AssessReportViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.LocationOn, contentDescription = null, tint = appColor)
        Column(modifier = Modifier.weight(1f).padding(horizontal = 8.dp)) {
            Text(text = "评估地点", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.Black)
            // A blank or whitespace-only address shows a gray prompt in place of the text.
            Text(
                text = model.address.ifBlank { "点击获取定位" },
                fontSize = 16.sp,
                color = if (model.address.isBlank()) Color.Gray else Color.Black,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
        // The edit button only raises editDialog; AssessReportLocationConfirmButton trims the
        // address and lowers the flag again.
        IconButton(onClick = { model.editDialog = true }) {
            Icon(Icons.Default.Edit, contentDescription = "编辑评估地点", tint = appColor)
        }
    }
}

// 三方签名：未签时进入签名页，已签时显示签名，可重签或删除
@Composable
fun AssessReportSignatureCard(model: AssessReportViewModel, density: Density, navigator: Navigator) {
    Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
        Text(text = "签名", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.Black)
        // List position maps each role to a signatureList index: 0 primary assessor, 1 deputy
        // assessor, 2 information provider.
        listOf("主评估员", "副评估员", "信息提供者").forEachIndexed { index, role ->
            val sign = signatureList[index]
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(text = "${role}：", fontSize = 16.sp, color = Color.Black, modifier = Modifier.width(100.dp))
                // A blank entry counts as unsigned and offers a button that opens SignatureScreen
                // for that role.
                if (sign.isBlank()) {
                    TextButton(
                        onClick = { navigator.navigate(SignatureScreen(role)) },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(text = "点击签名", color = appColor)
                    }
                } else {
                    // produceState starts at null and reruns its loader whenever sign changes, so
                    // a new signature reloads its bitmap.
                    val bitmap by produceState<Bitmap?>(null, sign) {
                        // with(density) turns 60 dp into pixels for the size argument, for example
                        // 180 px at density 3.0.
                        value = SignatureRepo.loadBitmap(sign, with(density) { 60.dp.roundToPx() })
                    }
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .height(60.dp)
                            .clickable { navigator.navigate(SignatureScreen(role)) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The delegated value is copied to a local so that the null check can
                        // smart-cast it.
                        val image = bitmap
                        if (image != null) {
                            Image(
                                bitmap = image.asImageBitmap(),
                                contentDescription = "${role}签名",
                                contentScale = ContentScale.Fit,
                                modifier = Modifier.fillMaxWidth().height(60.dp)
                            )
                        } else {
                            // This text shows while the bitmap is still loading, or if the loader
                            // yields null.
                            Text(text = "已签名", fontSize = 16.sp, color = appColor)
                        }
                    }
                    // Delete only records the role in type and opens the confirm dialog; nothing
                    // is removed here.
                    IconButton(onClick = {
                        model.type = role
                        model.openDialog = true
                    }) {
                        Icon(Icons.Default.Delete, contentDescription = "删除${role}签名", tint = Color.Gray)
                    }
                }
            }
        }
    }
}

// 编辑评估地点对话框的确定按钮
@Composable
fun AssessReportLocationConfirmButton(model: AssessReportViewModel) {
    // Surrounding whitespace is trimmed before the dialog closes; for example "  abc " becomes
    // "abc".
    TextButton(onClick = {
        model.address = model.address.trim()
        model.editDialog = false
    }, content = { Text(text = "确定", color = Color.Black) })
}

@Composable
private fun ReportScaleContent(title: String, score: String, items: List<AssessData>) {
    Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
        ReportRow(title, score.ifBlank { "-" } + "分")
        // Items are numbered from 1. The right-hand text joins value and score, so a value "良好"
        // with score "2" reads "良好 2分".
        items.forEachIndexed { index, item ->
            Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
                Text(
                    text = "${index + 1}. ${item.title}",
                    fontSize = 14.sp,
                    color = Color.Black,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = "${item.value} ${item.score}分",
                    fontSize = 14.sp,
                    color = Color.Gray,
                    modifier = Modifier.padding(start = 8.dp)
                )
            }
        }
    }
}

@Composable
private fun ReportRow(label: String, value: String) {
    // The label sits on the left and the value on the right, in the theme color, pushed apart by
    // SpaceBetween.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(text = label, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.Black)
        Text(text = value, fontSize = 18.sp, color = appColor)
    }
}

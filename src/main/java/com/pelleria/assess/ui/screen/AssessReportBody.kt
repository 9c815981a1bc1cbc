/*
 * Lays out a scrolling column of white cards for an assessment report, each card rendering one
 * section from the shared AssessReportViewModel, and overlays up to three alert dialogs driven by
 * flags on that model. The constructor holds everything the composable needs, so invoke takes only
 * the scaffold padding. Dialog visibility lives in model.openDialog, locationDialog and
 * editDialog; each cancel or dismiss action sets its flag back to false, which removes the dialog
 * on the next recomposition. Deleting a signature writes into the shared signatureList rather than
 * into the model.
 */
package com.pelleria.assess.ui.screen

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.Navigator
import com.pelleria.assess.openAppSettings
import com.pelleria.assess.signatureList
import com.pelleria.assess.viewModel.AssessReportViewModel

/**
 * The launcher and permission array travel together so the location card requests exactly those
 * permissions; density and navigator are passed only to the signature card, and context is used
 * only by the settings dialog.
 */
internal class AssessReportBody(
    private val model: AssessReportViewModel,
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val permissions: Array<String>,
    private val density: Density,
    private val navigator: Navigator,
    private val context: Context
) {
    /**
     * Composes the children in the vertical scrollable body of the page.
     *
     * @param paddingValues Padding values to be applied to the root of the composable layout.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // Order matters here: the scaffold padding is applied outside the scroll container so the
        // inset stays fixed while content scrolls, and the 18 dp horizontal padding is inside it,
        // so it scrolls with the cards.
        val modifier = Modifier
            .padding(paddingValues)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .fillMaxSize()
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            // The first card has no top padding; each later card adds 18 dp above itself, which
            // gives even 18 dp gaps between cards.
            Card(colors = CardDefaults.cardColors(Color.White), content = {
                AssessReportSelfCareCard(model)
            })
            Card(modifier = Modifier.padding(top = 18.dp), colors = CardDefaults.cardColors(Color.White), content = {
                AssessReportBasicAthleticCard(model)
            })
            // Only this card fills the full width; the other cards size to their content.
            Card(modifier = Modifier
                .padding(top = 18.dp)
                .fillMaxWidth(), colors = CardDefaults.cardColors(Color.White), content = {
                AssessReportMentalStateCard(model)
            })
            Card(modifier = Modifier.padding(top = 18.dp), colors = CardDefaults.cardColors(Color.White), content = {
                AssessReportPerceptionCard(model)
            })
            Card(modifier = Modifier.padding(top = 18.dp), colors = CardDefaults.cardColors(Color.White), content = {
                AssessReportTotalScoreCard(model)
            })
            // Tapping this card requests the permissions through the launcher; the outcome
            // arrives in the launcher's callback, not here.
            Card(onClick = {
                launcher.launch(permissions)
            }, modifier = Modifier.padding(top = 18.dp), colors = CardDefaults.cardColors(Color.White), content = {
                AssessReportLocationCard(model)
            })
            // Vertical rather than top padding also leaves 18 dp below the last card, so it does
            // not sit against the end of the scrolled content.
            Card(
                modifier = Modifier.padding(vertical = 18.dp),
                colors = CardDefaults.cardColors(Color.White),
                content = {
                    AssessReportSignatureCard(model, density, navigator)
                })
        }
        // Each dialog is shown only while its own flag is true; the flags are independent, so
        // nothing here stops two dialogs from being composed at once if more than one is set.
        if (model.openDialog) {
            AlertDialog(
                onDismissRequest = { model.openDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        // Clears the signature slot that belongs to the current signer type
                        when (model.type) {
                            "信息提供者" -> {
                                // The provider type maps to slot 2, the chief assessor to slot 0
                                // and the deputy to slot 1; a type matching none of the three
                                // clears nothing, yet the dialog still closes.
                                signatureList[2] = ""
                            }

                            "主评估员" -> {
                                signatureList[0] = ""
                            }

                            "副评估员" -> {
                                signatureList[1] = ""
                            }
                        }
                        model.openDialog = false
                    }, content = { Text(text = "确定", color = Color.Black) })
                },
                dismissButton = {
                    TextButton(onClick = { model.openDialog = false }, content = { Text(text = "取消", color = Color.Black) })
                },
                title = { Text(text = "提示", fontSize = 18.sp, fontWeight = FontWeight.Bold) },
                text = { Text(text = "确定删除${model.type}签名吗？", fontSize = 18.sp, color = Color.Black) }
            )
        }
        // The confirm button sends the user to the app's settings page, where the message asks
        // them to re-enable location, and closes the dialog straight away without waiting to see
        // whether permission was granted.
        if (model.locationDialog) {
            AlertDialog(
                onDismissRequest = { model.locationDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        context.openAppSettings()
                        model.locationDialog = false
                    }, content = { Text(text = "开启", color = Color.Black) })
                },
                dismissButton = {
                    TextButton(onClick = { model.locationDialog = false }, content = { Text(text = "取消", color = Color.Black) })
                },
                title = { Text(text = "提示", fontSize = 18.sp, fontWeight = FontWeight.Bold) },
                text = { Text(text = "当前请求需要定位权限，且该权限已在权限设置中关闭，请手动开启", fontSize = 18.sp, color = Color.Black) }
            )
        }
        // The text field edits the address directly; AssessReportLocationConfirmButton confirms and
        // closes.
        if (model.editDialog) {
            // Cancel only hides the dialog; because every keystroke is already written into
            // model.address, typed edits remain in the model even after cancelling.
            AlertDialog(
                onDismissRequest = { model.editDialog = false },
                confirmButton = {
                    AssessReportLocationConfirmButton(model)
                },
                dismissButton = {
                    TextButton(onClick = { model.editDialog = false }, content = { Text(text = "取消", color = Color.Black) })
                },
                title = { Text(text = "请输入评估地点", fontSize = 18.sp, fontWeight = FontWeight.Bold) },
                text = {
                    OutlinedTextField(value = model.address, onValueChange = { model.address = it }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                }
            )
        }
    }
}

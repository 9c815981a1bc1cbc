/*
 * Builds the form body for one section of the elder profile editor from the item descriptors in
 * viewModel.items, picking a widget by each descriptor's type. Emergency-contact blocks render the
 * view model's contact list, address items fill several formData keys at once, and every other
 * type is delegated to StrategyFormComponent. All widgets read from and write back into the view
 * model's formData map or its contact list, so the view model holds the state and this composable
 * only routes edits to it. After address and generic-field edits, viewModel.enabled() is called
 * once formData has been updated.
 */
package com.pelleria.assess.ui.screen

import android.util.Log

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelleria.assess.ui.components.changing.Input
import com.pelleria.assess.ui.components.changing.PhoneInput
import com.pelleria.assess.ui.components.changing.StrategyFormComponent
import com.pelleria.assess.viewModel.ElderProfileEditViewModel

import com.pelleria.assess.ui.components.AddressPicker

/**
 * Renders the editable fields of one section, the Title at index in viewModel.items.
 */
@Composable
internal fun ElderProfileEditItemContent(
    viewModel: ElderProfileEditViewModel,
    index: Int
) {
    // Outer column for the whole section; the 18dp spacedBy puts the gap between consecutive
    // descriptors, not around the section.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        // The lambda's index shadows the function parameter, so inside the loop index is the
        // descriptor's position, while the parameter has already chosen the section in
        // viewModel.items.
        viewModel.items[index].assessData.forEachIndexed { index, data ->
            Log.d("ElderProfileEditScreen", "显示数据项：$data")
            // A "slot-kv-input" descriptor is drawn from viewModel.emergencyContactList rather
            // than from formData; apart from its type, none of the descriptor's fields are read
            // here.
            if (data.type == "slot-kv-input") {
                // Groups the add button and all contact blocks with an 8dp gap between them.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // 添加按钮
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.TopEnd
                    ) {
                        // Passes a method reference, so each tap calls addEmergencyContact with no
                        // arguments, and the list below redraws from the updated state.
                        TextButton(
                            onClick = viewModel::addEmergencyContact,
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
                        ) {
                            Text(
                                text = "添加",
                                fontSize = 14.sp
                            )
                        }
                    }

                    // 联系人列表
                    viewModel.emergencyContactList.forEachIndexed { idx, contact ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            verticalArrangement = Arrangement.Top
                        ) {
                            // 标签 + 删除按钮（始终一行）
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The label is 1-based: the contact at idx 0 shows "联系人 1".
                                Text(
                                    text = "联系人 ${idx + 1}",
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold
                                )

                                // 删除按钮（仅大于1个时显示）
                                if (viewModel.emergencyContactList.size > 1) {
                                    // Shown only while more than one contact exists, so the list
                                    // cannot be emptied from this screen; the click removes by
                                    // position idx.
                                    IconButton(
                                        onClick = { viewModel.removeEmergencyContact(idx) },
                                        modifier = Modifier.size(32.dp)
                                    ) {
                                        // contentDescription gives the icon-only button an
                                        // accessible label.
                                        Icon(Icons.Default.Delete, contentDescription = "删除")
                                    }
                                }
                            }

                            // 姓名输入框（独占一行）
                            Input(
                                value = contact.relativeName,
                                onValueChange = { viewModel.updateEmergencyContact(idx, it) },
                                label = "姓名",
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = "请输入联系人姓名"
                            )

                            // 间距
                            Spacer(modifier = Modifier.height(8.dp))

                            // 电话号码输入框（独占一行）
                            PhoneInput(
                                value = contact.relativePhone,
                                onValueChange = { viewModel.updateEmergencyContact(idx, phone = it) },
                                label = "联系人电话",
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = "请输入联系人电话"
                            )

                            // 分割线（除了最后一组）
                            if (idx < viewModel.emergencyContactList.size - 1) {
                                // Dividers go only between blocks: with three contacts, idx 0 and
                                // 1 get one and idx 2 does not.
                                HorizontalDivider(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 8.dp),
                                    color = Color.Gray.copy(alpha = 0.3f)
                                )
                            }
                        }
                    }
                }
            } else {
                // 特殊处理 address 类型
                if (data.type == "address") {
                    // The value is read with mappingKey!!, so an address descriptor must carry a
                    // non-null mappingKey or composing it throws NullPointerException.
                    AddressPicker(
                        title = data.title,  // 添加标题
                        value = viewModel.formData[data.mappingKey!!],
                        label = "请选择" + data.title,
                        required = data.required,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    ) { address, _ ->
                        // 将地址更新到 formData 对应的字段
                        if (data.mappingKey != null) {
                            // Stores the picked parts joined with no separator, e.g. ["P","C","D"]
                            // becomes "PCD".
                            viewModel.formData[data.mappingKey] = address.joinToString("")
                            // The same tag and log message are used whichever address key was
                            // picked.
                            Log.d("ElderProfileEditScreen", "residenceLocation: $address")
                        }

                        // 特殊处理 resideLocation 字段
                        if (data.mappingKey == "resideLocation") {
                            // 分别存储省市区街道
                            if (address.isNotEmpty()) {
                                // Each part is copied only when the list is long enough; with
                                // three parts, province, city and district are written, and any
                                // earlier street or community values stay as they were.
                                viewModel.formData["residenceProvince"] = address[0]
                            }
                            // The index guards keep a short address from throwing
                            // IndexOutOfBoundsException.
                            if (address.size > 1) {
                                viewModel.formData["residenceCity"] = address[1]
                            }
                            if (address.size > 2) {
                                viewModel.formData["residenceDistrict"] = address[2]
                            }
                            if (address.size > 3) {
                                viewModel.formData["residenceStreet"] = address[3]
                            }
                            if (address.size > 4) {
                                viewModel.formData["residenceCommunity"] = address[4]
                            }
                        }
                        // 处理 idCardAddressDetail 字段
                        else if (data.mappingKey == "idCardAddressDetail") {
                            // Writes the same joined string that the generic write above already
                            // stored under this key, then splits the parts into the idCard fields
                            // in the same order as the residence branch.
                            viewModel.formData["idCardAddressDetail"] = address.joinToString("")

                            // 分别存储省市区街道
                            if (address.isNotEmpty()) {
                                viewModel.formData["idCardProvince"] = address[0]
                            }
                            if (address.size > 1) {
                                viewModel.formData["idCardCity"] = address[1]
                            }
                            if (address.size > 2) {
                                viewModel.formData["idCardDistrict"] = address[2]
                            }
                            if (address.size > 3) {
                                viewModel.formData["idCardStreet"] = address[3]
                            }
                            if (address.size > 4) {
                                viewModel.formData["idCardCommunity"] = address[4]
                            }
                        }

                        // Runs after all formData writes for this pick, so the view model sees the
                        // final values; unlike generic fields, isEdit is not set here.
                        viewModel.enabled()
                    }
                } else {
                    // The type is passed as a string; the shown value is formData[mappingKey] when
                    // a key exists, otherwise the descriptor's content or "" when that is null.
                    StrategyFormComponent(
                        type = data.type.toString(),
                        value = if (data.mappingKey != null)
                            viewModel.formData[data.mappingKey]
                        else
                            if (data.content != null) data.content else "",
                        onValueChange = { newValue ->
                            if (data.mappingKey != null) {
                                // Edits to descriptors without a mappingKey are dropped, because
                                // there is no formData slot to store them in.
                                viewModel.formData[data.mappingKey] = newValue
                                // Sets the edit flag before enabled(), so that call already sees
                                // the field as edited.
                                viewModel.isEdit = true
                                // Called on every keystroke or selection, after both formData and
                                // isEdit have been updated.
                                viewModel.enabled()
                                // Logs the field title and the new value for each change.
                                Log.d("ElderProfileEditScreen", "更新了${data.title}的值: $newValue")
                            }
                        },
                        onDelete = {
                            // 删除按钮的点击事件
                            if (!data.mappingKey.isNullOrEmpty()) {
                                // Deleting sets the value to an empty string rather than removing
                                // the key, and it does nothing when mappingKey is null or empty;
                                // isEdit and enabled() are not touched.
                                viewModel.formData[data.mappingKey] = ""
                            }
                        },
                        title = data.title,
                        placeholder = if (data?.children.isNullOrEmpty()) {
                            "请输入"
                        } else {
                            "请选择"
                        } + data.title,
                        modifier = Modifier.padding(horizontal = 16.dp),
                        validator = viewModel.checkMappingKeyValue(data.mappingKey),
                        required = data.required,
                        children = data.children ?: emptyList()
                    )
                }
            }
        }
    }
}

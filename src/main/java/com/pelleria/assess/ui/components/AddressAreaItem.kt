/*
 * Renders one clickable area row and, on click, records the choice in shared states: the
 * highlighted index, the chosen names, and the area ids that `queue` stores by level. `queueIndex`
 * tracks the current level. A click on an area whose level differs from `queueIndex` calls
 * `getLocation` with that area's id. Each outcome posts a message from a coroutine on `scope`.
 */
package com.pelleria.assess.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.pelleria.assess.entity.Area
import com.pelleria.assess.util.MessageManager

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.AddressAreaItem(
    index: Int,
    locationListState: MutableState<List<Area>>,
    selectedAreaIndexState: MutableState<Int>,
    queueIndex: Ref.IntRef,
    queue: Ref.ObjectRef<MutableList<Int>>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    areasJoinListState: MutableState<List<String>>,
) {
    val locationList by locationListState
    var selectedAreaIndex by selectedAreaIndexState
    var areasJoinList by areasJoinListState
    // `index` must lie within `locationList`, because the row reads its area directly by position.
    val location = locationList[index]
    Text(
        location.name, modifier = Modifier
            .fillMaxWidth()
            .background(
                if (selectedAreaIndex == index) Color(0xFFE0E0E0) else Color.Transparent
            )
            .clickable {
                selectedAreaIndex = index
                if (location.level != queueIndex.element) {
                    getLocation(scope, isLoading, locationListState, areasJoinListState, location.id)
                }
                // Up to five address levels: append while incomplete, otherwise replace the clicked level
                if (areasJoinList.size < 5) {
                    areasJoinList += location.name
                    // `queue` is indexed by the raw level, while `areasJoinList` uses level - 1.
                    // So `queue` must hold more entries than the highest level, or this assignment
                    // throws.
                    queue.element[location.level] = location.id
                    if (areasJoinList.size < 5) {
                        // Example: with three names, a click appends a fourth and advances
                        // `queueIndex`. At four names, a click makes five, skips the increment and
                        // sends the completion message instead.
                        queueIndex.element++
                        scope.launch {
                            MessageManager.sendMessage("已选择${location.name}，请继续选择下一级")
                        }

                    } else {
                        scope.launch {
                            MessageManager.sendMessage("地址选择完成，可以点击确定按钮")
                        }
                    }
                } else {
                    val mutableList = areasJoinList.toMutableList()
                    // A level-3 click replaces the name at position 2, and the list stays at five
                    // names.
                    mutableList[location.level - 1] = location.name
                    // Only assigning the copy back updates the shared state; edits to the copy
                    // alone are not seen.
                    areasJoinList = mutableList
                    queue.element[location.level] = location.id
                    scope.launch {
                        MessageManager.sendMessage("已修改为${location.name}")
                    }
                }
            }
            .padding(8.dp),
        textAlign = TextAlign.Center,
    )
}

/*
 * Stores the searched seniors list on the model, replacing its previous userNameList.
 */
package com.pelleria.assess.viewModel

import com.pelleria.assess.entity.Seniors

suspend fun searchNameCollector(list: List<Seniors>,
                                                model: ObjectInfoVIewModel) {
    model.userNameList = list
}

package com.pelleria.assess.viewModel

import com.google.gson.reflect.TypeToken

/**
 * 为 Gson 解析“紧急联系人列表”准备的 TypeToken。
 */
class EmergencyContactsTypeToken :
    TypeToken<List<ElderProfileEditViewModel.EmergencyContact>>()

// Stand-in for the app's backend (stubs/server), written for this project: the app's real backend
// cannot be had. This file: elder profiles (form, detail, submit, search, record, kin info), health
// info, the area tree and the medicine list.
package stubserver

import cn.hutool.core.util.IdcardUtil
import com.google.gson.JsonParser

/** Section 2 fields that the object-info search fills (Seniors). */
private val SENIOR_KEYS = listOf(
    "name", "gender", "idCardNumber", "birthday", "height", "weight", "maritalCode", "ethnic", "incomeBy",
    "paymentWay", "educationCode", "residencyCode", "religiousBelief",
)

internal fun StubServer.elderRoutes() {
    route("GET", "/aea/elderInfo/usrapi/form") { ok(store.elderForm) }

    // Raw JSON object of the elder's fields (read as a map, not unwrapped).
    route("GET", "/aea/elderInfo/usrapi/detail/{elderId}", StubServer.Auth.HTTP) { req ->
        val e = myElder(req, req.groups[0])
        jsonResp(LinkedHashMap<String, Any?>(e).apply { put("id", req.groups[0]) })
    }

    // The elder form's values (+ id, taskId, emergencyContact JSON, idPhotos CSV, recentPhoto).
    route("POST", "/aea/elderInfo/usrapi/submit") { req ->
        val b = req.obj
        val t = myTask(req, b.str("taskId").orEmpty())
        val values = b.entrySet().filter { it.key !in setOf("taskId", "id") }.associate { (k, v) -> k to (v.strOrNull() ?: "") }
        missingFields(store.elderForm, values).firstOrNull()?.let { bad("请填写$it") }
        val idCard = values["idCardNumber"].orEmpty()
        if (idCard.isNotBlank() && !IdcardUtil.isValidCard(idCard)) bad("身份证号码格式不正确")
        val phone = values["phone"].orEmpty()
        if (phone.isNotBlank() && !Regex("^(1[3-9]\\d{9}|0\\d{2,3}-?\\d{7,8})$").matches(phone)) bad("联系电话格式不正确")
        val contacts = values["emergencyContact"].orEmpty()
        if (contacts.isNotBlank() && runCatching { JsonParser.parseString(contacts).asJsonArray }.isFailure) bad("紧急联系人格式不正确")
        val e = elder(t)
        e.putAll(values)
        if (IdcardUtil.isValidCard(idCard)) {
            birthday(idCard)?.let { e["birthday"] = it }
            e["age"] = IdcardUtil.getAgeByIdCard(idCard).toString()
            if (e["gender"].isNullOrBlank()) e["gender"] = if (IdcardUtil.getGenderByIdCard(idCard) == 1) "男" else "女"
        }
        ok("保存成功")
    }

    // Object-info search by name and the chosen elder's record, in section 2's terms (option ids).
    route("GET", "/aea/elderInfo/usrapi/search") { req ->
        val name = req.query["name"]?.trim().orEmpty()
        if (name.isEmpty()) bad("请输入姓名")
        ok(store.elders.filter { (_, e) -> e["elderName"]?.contains(name) == true }.map { (id, e) -> senior(id, e) })
    }

    route("GET", "/aea/elderInfo/usrapi/record/{id}") { req ->
        val e = store.elders[req.groups[0]] ?: bad("老人信息不存在")
        ok(senior(req.groups[0], e))
    }

    // Informant and contact of a task's elder: the first emergency contact of the profile.
    route("GET", "/aea/elderInfo/usrapi/kinInfo/{taskId}") { req ->
        val e = elder(myTask(req, req.groups[0]))
        val first = runCatching { JsonParser.parseString(e["emergencyContact"]).asJsonArray[0].asJsonObject }.getOrNull()
        ok(linkedMapOf(
            "infoProvider" to first?.str("relativeName").orEmpty(),
            "kinName" to first?.str("relativeName").orEmpty(),
            "kinPhone" to first?.str("relativePhone").orEmpty(),
        ))
    }

    route("GET", "/aea/healthInfo/usrapi/form") { ok(store.healthForm) }

    route("GET", "/aea/healthInfo/usrapi/get/{elderId}") { req ->
        myElder(req, req.groups[0])
        ok(store.health[req.groups[0]].orEmpty().filterValues { it != null })
    }

    // Health info fields (+ elderId, taskId); the form's required fields must be filled.
    route("POST", "/aea/healthInfo/usrapi/save") { req ->
        val b = req.obj
        val t = myTask(req, b.str("taskId").orEmpty())
        val elderId = b.str("elderId").orEmpty()
        if (elderId != t.elderId) bad("老人与评估任务不符")
        val values = b.entrySet().filter { it.key !in setOf("taskId", "elderId") }.associate { (k, v) -> k to v.strOrNull() }.filterValues { it != null }
        missingFields(store.healthForm, values).firstOrNull()?.let { bad("请填写$it") }
        store.health.getOrPut(elderId) { LinkedHashMap() }.putAll(values)
        ok("保存成功")
    }

    route("GET", "/aea/area/usrapi/list") { req ->
        val parent = req.query["parentId"]?.toIntOrNull() ?: 0
        ok(store.areas.filter { it.parentId == parent }.sortedBy { it.id })
    }

    route("GET", "/aea/medicine/usrapi/list") { req ->
        val name = req.query["name"]?.trim().orEmpty()
        store.medicineSearches += name
        ok(store.medicines.filter { m ->
            name.isEmpty() || m.medicineName.contains(name, true) || m.pinyinCode?.contains(name, true) == true || m.code == name
        }.take(50))
    }
}

/** An elder of one of the user's tasks. */
private fun StubServer.myElder(req: Req, elderId: String): MutableMap<String, String> {
    val me = req.user!!
    val mine = store.tasks.values.any { it.elderId == elderId && (it.assessorId == me.userId || it.assessorIdDeputy == me.userId) }
    if (!mine) bad("老人信息不存在")
    return store.elders.getOrPut(elderId) { linkedMapOf("id" to elderId) }
}

private fun StubServer.senior(id: String, e: Map<String, String>): Map<String, String?> {
    val section = store.sections.getValue("2")
    val out = linkedMapOf<String, String?>("id" to id)
    SENIOR_KEYS.forEach { key ->
        val q = section.items.firstOrNull { it.mappingKey == key }
        out[key] = if (q != null) seniorValue(section, q, e) else e[key]
    }
    return out
}

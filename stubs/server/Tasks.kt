// Stand-in for the app's backend (stubs/server), written for this project: the app's real backend
// cannot be had. This file: assessment tasks (create, pending list, detail, start, completeness
// check, finished list, section status) and the counts and ranking computed from them.
package stubserver

import cn.hutool.core.util.IdcardUtil
import java.time.LocalDate
import java.time.format.DateTimeFormatter

private val STATUS_NAMES = mapOf(0 to "待评估", 1 to "评估中", 2 to "已完成")

internal fun StubServer.taskRoutes() {
    route("POST", "/aea/taskTotal/usrapi/add") { req ->
        val me = req.user!!
        val b = req.obj
        val orgId = b.str("orgId").orEmpty()
        val deputyId = b.str("assessorIdDeputy").orEmpty()
        if (store.depts.none { it.id == orgId }) bad("请选择评估机构")
        if (b.str("assessorId") != me.userId) bad("主评估员只能是当前登录用户")
        if (store.user(deputyId) == null) bad("请选择副评估员")
        if (deputyId == me.userId) bad("副评估员不能与主评估员相同")
        val elderId = "E" + store.nextId()
        store.elders[elderId] = linkedMapOf("id" to elderId)
        val day = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
        val count = store.tasks.values.count { it.evalCode.startsWith("PG$day") } + 1
        val task = TaskRec(
            id = store.nextId().toString(), evalCode = "PG$day" + "%04d".format(count), elderId = elderId,
            assessorId = me.userId, assessorIdDeputy = deputyId, orgId = orgId, evalStatus = 0,
            reasonCode = "1", reasonName = "首次评估", createTime = now(),
        )
        store.tasks[task.id] = task
        ok(linkedMapOf("id" to task.id, "elderId" to elderId, "assessorId" to task.assessorId, "assessorIdDeputy" to deputyId))
    }

    // Pending tasks of the user (main or deputy assessor): query evalStatus, elderInfo (name, id card
    // or code contains), pageNum, pageSize → {rows, total}.
    route("GET", "/aea/taskTotal/usrapi/pendingTasks") { req ->
        val me = req.user!!
        val status = req.query["evalStatus"]?.toIntOrNull()
        val search = req.query["elderInfo"]?.trim().orEmpty()
        val rows = store.tasks.values
            .filter { it.assessorId == me.userId || it.assessorIdDeputy == me.userId }
            .filter { if (status == null) it.evalStatus < 2 else it.evalStatus == status }
            .filter { t ->
                val e = elder(t)
                search.isEmpty() || listOf(e["elderName"], e["idCardNumber"], t.evalCode).any { it?.contains(search, true) == true }
            }
            .sortedByDescending { it.createTime }
        val page = rows.page(req.query["pageNum"]?.toIntOrNull(), req.query["pageSize"]?.toIntOrNull()).map { t ->
            val e = elder(t)
            linkedMapOf(
                "id" to t.id, "evalCode" to t.evalCode, "reasonCode" to t.reasonCode, "reasonName" to t.reasonName,
                "evalStatus" to t.evalStatus, "evalStatusName" to STATUS_NAMES[t.evalStatus], "elderName" to e["elderName"].orEmpty(),
                "idCardNumber" to e["idCardNumber"].orEmpty(), "residenceAddressDetail" to address(e),
                "expectTime" to t.expectTime.orEmpty(), "createTime" to t.createTime,
                "isPrimaryAssessor" to if (t.assessorId == me.userId) 1 else 0,
            )
        }
        ok(linkedMapOf("rows" to page, "total" to rows.size))
    }

    route("GET", "/aea/taskTotal/usrapi/task/info/{id}") { req ->
        val t = myTask(req, req.groups[0])
        val e = elder(t)
        val idCard = e["idCardNumber"].orEmpty()
        val age = if (IdcardUtil.isValidCard(idCard)) IdcardUtil.getAgeByIdCard(idCard) else e["age"]?.toIntOrNull() ?: 0
        ok(linkedMapOf(
            "elderInfo" to linkedMapOf(
                "recentPhoto" to e["recentPhoto"].orEmpty(), "elderId" to t.elderId, "elderName" to e["elderName"].orEmpty(),
                "elderAge" to age, "elderGender" to e["gender"].orEmpty(), "elderIdCard" to idCard,
                "elderAddress" to address(e), "elderPhone" to e["phone"],
            ),
            "taskTotal" to linkedMapOf(
                "taskId" to t.id, "evalCode" to t.evalCode, "evalStatus" to t.evalStatus, "reasonCode" to t.reasonCode,
                "reasonName" to t.reasonName, "expectTime" to t.expectTime, "finishTime" to t.finishTime,
                "orgName" to store.deptName(t.orgId), "assessorName" to store.user(t.assessorId)?.nickName,
                "reportUrl" to reportUrl(t),
            ),
            "taskTitleStatus" to (1..9).associate { "$it" to if (titleDone(t, it)) "1" else "0" },
        ))
    }

    // The elder's profile (required fields of the elder form) and health info must be filled
    // before a task starts; otherwise code 400 with what is missing.
    route("GET", "/aea/elderInfo/usrapi/checkComplete/{taskId}") { req ->
        val t = myTask(req, req.groups[0])
        val missing = missingFields(store.elderForm, elder(t)) + missingFields(store.healthForm, store.health[t.elderId] ?: emptyMap())
        if (missing.isEmpty()) ok(true) else fail(400, "老人信息不完整，请先完善：" + missing.joinToString("、"))
    }

    // Start (evalStatus 1) a task; answers the task id and elder id.
    route("POST", "/aea/taskTotal/usrapi/update") { req ->
        val t = myTask(req, req.obj.str("id").orEmpty())
        val status = req.obj.get("evalStatus").asIntOr(-1)
        if (t.evalStatus == 2) bad("评估任务已完成")
        if (status !in 0..1) bad("评估状态不正确")
        t.evalStatus = maxOf(t.evalStatus, status)
        ok(linkedMapOf("id" to t.id, "elderId" to t.elderId))
    }

    // Tasks of a user in a status (2 = finished), newest first, paged → [Assess].
    route("GET", "/aea/taskTotal/usrapi/evaList/{userId}/{status}") { req ->
        val me = req.user!!
        if (req.groups[0] != me.userId) bad("无权查看其他用户的评估记录")
        val status = req.groups[1].toIntOrNull() ?: 2
        val rows = store.tasks.values
            .filter { (it.assessorId == me.userId || it.assessorIdDeputy == me.userId) && it.evalStatus == status }
            .sortedByDescending { it.finishTime ?: it.createTime }
        ok(rows.page(req.query["pageNum"]?.toIntOrNull(), req.query["pageSize"]?.toIntOrNull()).map { t ->
            val e = elder(t)
            linkedMapOf(
                "id" to t.id, "elderName" to e["elderName"].orEmpty(),
                "location" to (t.report?.str("address")?.takeIf { it.isNotBlank() } ?: address(e)),
                "gender" to e["gender"].orEmpty(), "data" to (t.finishTime ?: t.createTime).substringBefore(' '),
                "status" to STATUS_NAMES[t.evalStatus], "reportUrl" to reportUrl(t).orEmpty(),
                "fileName" to if (t.evalStatus == 2) "report_${t.evalCode}.pdf" else "",
            )
        })
    }

    route("GET", "/aea/taskTotal/usrapi/completedCount") { req ->
        val me = req.user!!
        ok(store.tasks.values.count { it.evalStatus == 2 && (it.assessorId == me.userId || it.assessorIdDeputy == me.userId) })
    }

    // Every app user with the number of finished tasks they took part in, most first.
    route("GET", "/aea/taskTotal/usrapi/ranking") {
        val finished = store.tasks.values.filter { it.evalStatus == 2 }
        ok(store.users.values.filter { it.status == "0" }
            .map { u -> u.nickName to finished.count { it.assessorId == u.userId || it.assessorIdDeputy == u.userId } }
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
            .map { linkedMapOf("name" to it.first, "taskCount" to it.second) })
    }

    // Status of sections 1-10 of a task: status 1 once committed; scales carry their score.
    route("POST", "/aea/taskTitleStatus/usrapi/taskStatus") { req ->
        val t = myTask(req, req.obj.str("taskId").orEmpty())
        ok((1..10).map { id ->
            linkedMapOf(
                "id" to "${t.id}-$id", "taskId" to t.id, "titleId" to id,
                "text" to (store.sections["$id"]?.name ?: "老年人能力评估报告"),
                "titleScore" to (if (id in 6..9) scaleScore(t, "$id") else 0), "status" to if (titleDone(t, id)) 1 else 0,
            )
        })
    }
}

/** A task the logged-in user takes part in, or an error. */
internal fun StubServer.myTask(req: Req, id: String): TaskRec {
    val t = store.tasks[id] ?: bad("评估任务不存在")
    val me = req.user!!
    if (t.assessorId != me.userId && t.assessorIdDeputy != me.userId) bad("无权操作该评估任务")
    return t
}

internal fun StubServer.elder(t: TaskRec): MutableMap<String, String> = store.elders.getOrPut(t.elderId) { linkedMapOf("id" to t.elderId) }

internal fun address(e: Map<String, String>): String =
    listOf(e["resideLocation"].orEmpty(), e["residenceAddressDetail"].orEmpty()).filter { it.isNotBlank() }
        .let { parts -> if (parts.size == 2 && parts[1].startsWith(parts[0])) parts[1] else parts.joinToString("") }

internal fun titleDone(t: TaskRec, titleId: Int): Boolean = when (titleId) {
    in 1..5 -> t.base.containsKey("$titleId")
    in 6..9 -> t.scales.containsKey("$titleId")
    else -> t.report != null
}

internal fun scaleScore(t: TaskRec, titleId: String): Int = t.scales[titleId]?.values?.sumOf { it.get("score").asIntOr(0) } ?: 0

internal fun StubServer.reportUrl(t: TaskRec): String? = if (t.evalStatus == 2) "$baseUrl/resource/report/${t.id}.pdf" else null

/** Titles of required fields (with a mappingKey) of a form that are blank in [values]. */
internal fun missingFields(form: com.google.gson.JsonArray, values: Map<String, Any?>): List<String> =
    form.flatMap { g -> g.asJsonObject.getAsJsonArray("assessData").map { it.asJsonObject } }
        .filter { d ->
            val key = d.str("mappingKey")
            d.get("required")?.asBoolean != false && !key.isNullOrEmpty() && d.str("type") != "slot-kv-input" &&
                values[key]?.toString().isNullOrBlank()
        }
        .map { it.str("title").orEmpty() }

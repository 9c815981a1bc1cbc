// Stand-in for the app's backend (stubs/server), written for this project: the app's real backend
// cannot be had. This file: the ten parts of an assessment — questions and answers of sections 1-5
// (getBaseInfo/commit), the four ability scales 6-9, the report summary (scores, level) and the
// report commit that finishes the task and makes its PDF.
package stubserver

import com.google.gson.JsonObject

internal val LEVELS = listOf(
    "能力完好", "能力轻度受损（轻度失能）", "能力中度受损（中度失能）", "能力重度受损（重度失能）", "能力完全丧失（完全失能）",
)

/** Score keys of the Report entity by scale titleId. */
private val SCORE_KEYS = mapOf("6" to "selfScore", "7" to "baseScore", "8" to "mentionScore", "9" to "feelScore")

internal fun StubServer.sectionRoutes() {
    // Questions of section 1-5 with the task's committed answers (or defaults).
    route("POST", "/aea/taskBase/usrapi/getBaseInfo") { req ->
        val t = myTask(req, req.obj.str("taskId").orEmpty())
        val titleId = req.obj.str("titleId").orEmpty()
        val section = store.sections[titleId]?.takeIf { !it.scale } ?: bad("评估表不存在: $titleId")
        val saved = t.base[titleId].orEmpty()
        ok(section.items.map { q ->
            val s = saved[q.id]
            val default = when {
                q.mappingKey == "evalCode" -> t.evalCode
                titleId == "2" && q.mappingKey != null -> seniorValue(section, q, elder(t))
                else -> null
            }
            linkedMapOf(
                "id" to q.id, "titleId" to titleId, "baseId" to q.id, "title" to q.title, "scaleId" to "",
                "type" to q.type, "required" to q.required, "mappingKey" to q.mappingKey,
                "children" to q.options?.let { section.options(q).map { (id, title, score) ->
                    linkedMapOf("id" to id, "title" to title, "titleId" to titleId, "baseId" to q.id, "score" to score)
                } },
                "content" to (s?.str("content") ?: default), "value" to (s?.str("value") ?: ""),
                "operationTime" to s?.str("operationTime"), "score" to 0,
                "taskMedicineList" to s?.get("taskMedicineList"),
            )
        })
    }

    // Answers of one of sections 1-5: a JSON array of {taskId,titleId,(id),baseId,content,(value),
    // operationTime,title,(taskMedicineList)}; the required questions must be answered.
    route("POST", "/aea/taskBase/usrapi/commit") { req ->
        val entries = req.json?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject } ?: bad("提交内容为空")
        if (entries.isEmpty()) bad("提交内容为空")
        val t = myTask(req, entries[0].str("taskId").orEmpty())
        val titleId = entries[0].str("titleId").orEmpty()
        val section = store.sections[titleId]?.takeIf { !it.scale } ?: bad("评估表不存在: $titleId")
        if (t.evalStatus == 2) bad("评估任务已完成，不能修改")
        val answers = LinkedHashMap<String, JsonObject>()
        entries.forEach { e ->
            if (e.str("taskId") != t.id || e.str("titleId") != titleId) bad("提交内容不属于同一评估表")
            val qid = e.str("baseId")?.takeIf { it.isNotEmpty() } ?: e.str("id").orEmpty()
            if (section.items.none { it.id == qid }) bad("题目不存在: ${e.str("title")}")
            answers[qid] = e.deepCopy()
        }
        section.items.firstOrNull { q -> q.required && answers[q.id]?.str("content").isNullOrBlank() }
            ?.let { bad("请填写${it.title}") }
        t.base[titleId] = answers
        if (t.evalStatus == 0) t.evalStatus = 1
        if (titleId == "2") applyObjectInfo(section, answers, elder(t))
        ok("提交成功")
    }

    route("POST", "/aea/taskScale/usrapi/list") { req ->
        val t = myTask(req, req.obj.str("taskId").orEmpty())
        val titleId = req.obj.str("titleId").orEmpty()
        val section = store.sections[titleId]?.takeIf { it.scale } ?: bad("评估量表不存在: $titleId")
        val saved = t.scales[titleId].orEmpty()
        ok(section.items.map { q ->
            val s = saved[q.id]
            linkedMapOf(
                "id" to q.id, "titleId" to titleId, "baseId" to null, "title" to q.title, "scaleId" to q.id,
                "content" to s?.str("scaleInfoId"), "operationTime" to s?.str("operationTime"),
                "children" to section.options(q).map { (id, title, score) ->
                    linkedMapOf("id" to id, "title" to title, "score" to score, "titleId" to titleId, "scaleId" to q.id)
                },
            )
        })
    }

    // {taskScaleList:[{taskId,scaleId,scaleInfoId,...}], totalScore, titleId}: every question needs
    // one of its options; scores are taken from the scale, not from the request.
    route("POST", "/aea/taskScale/usrapi/commit") { req ->
        val b = req.obj
        val titleId = b.str("titleId").orEmpty()
        val section = store.sections[titleId]?.takeIf { it.scale } ?: bad("评估量表不存在: $titleId")
        val list = b.getAsJsonArray("taskScaleList")?.map { it.asJsonObject } ?: bad("提交内容为空")
        val t = myTask(req, list.firstOrNull()?.str("taskId").orEmpty())
        if (t.evalStatus == 2) bad("评估任务已完成，不能修改")
        val answers = LinkedHashMap<String, JsonObject>()
        section.items.forEachIndexed { i, q ->
            val e = list.firstOrNull { it.str("scaleId") == q.id } ?: bad("第${i + 1}题未作答")
            val option = section.options(q).firstOrNull { it.first == e.str("scaleInfoId") } ?: bad("第${i + 1}题的选项无效")
            answers[q.id] = JsonObject().apply {
                addProperty("scaleId", q.id); addProperty("scaleInfoId", option.first); addProperty("content", option.first)
                addProperty("score", option.third); addProperty("title", q.title)
                addProperty("operationTime", e.str("operationTime") ?: now())
            }
        }
        t.scales[titleId] = answers
        if (t.evalStatus == 0) t.evalStatus = 1
        ok("提交成功，得分${answers.values.sumOf { it.get("score").asInt }}")
    }

    route("POST", "/aea/taskReport/usrapi/summary") { req ->
        val t = myTask(req, req.obj.str("taskId").orEmpty())
        val s = summary(t)
        val data = linkedMapOf<String, Any?>()
        SCORE_KEYS.forEach { (titleId, key) -> data[key] = s.scores[titleId]?.toString() ?: "" }
        data["totalScore"] = s.total?.toString() ?: ""
        data["level"] = s.level
        data["file"] = if (t.evalStatus == 2) "report_${t.evalCode}.pdf" else ""
        data["reportUrl"] = reportUrl(t).orEmpty()
        listOf("6", "7", "8", "9").forEachIndexed { i, titleId -> data["children${i + 1}"] = s.items[titleId] }
        data["children5"] = s.reasons.map { mapOf("title" to it) }
        ok(data)
    }

    // {taskId,address,assessorSign,assessorDeputySign,informantSign,timeList}: needs sections 1-9,
    // the place and three signatures; finishes the task and makes the report PDF.
    route("POST", "/aea/taskReport/usrapi/commit") { req ->
        val b = req.obj
        val t = myTask(req, b.str("taskId").orEmpty())
        if (t.evalStatus == 2) bad("评估报告已提交")
        val undone = (1..9).filter { !titleDone(t, it) }.map { store.sections["$it"]!!.name }
        if (undone.isNotEmpty()) bad("请先完成：" + undone.joinToString("、"))
        if (b.str("address").isNullOrBlank()) bad("请填写评估地点")
        listOf("assessorSign" to "主评估员", "assessorDeputySign" to "副评估员", "informantSign" to "信息提供者").forEach { (key, who) ->
            if (b.str(key).isNullOrBlank()) bad("请${who}签名")
        }
        t.report = b.deepCopy()
        t.evalStatus = 2
        t.finishTime = now()
        t.reportFileId = null
        reportFile(t)
        ok(reportUrl(t))
    }
}

internal class Summary(
    val scores: Map<String, Int>,
    val total: Int?,
    val level: String,
    val items: Map<String, List<Map<String, Any?>>>,
    val reasons: List<String>,
)

/** Scale scores, total, level (with the level-change rules) and the answered items of each scale. */
internal fun StubServer.summary(t: TaskRec): Summary {
    val scores = LinkedHashMap<String, Int>()
    val items = LinkedHashMap<String, List<Map<String, Any?>>>()
    listOf("6", "7", "8", "9").forEach { titleId ->
        val section = store.sections.getValue(titleId)
        val saved = t.scales[titleId] ?: run { items[titleId] = emptyList(); return@forEach }
        scores[titleId] = scaleScore(t, titleId)
        items[titleId] = section.items.map { q ->
            val option = section.options(q).firstOrNull { it.first == saved[q.id]?.str("scaleInfoId") }
            linkedMapOf("id" to q.id, "title" to q.title, "value" to option?.second.orEmpty(), "score" to (option?.third ?: 0), "content" to option?.first)
        }
    }
    if (scores.size < 4) return Summary(scores, null, "", items, emptyList())
    val total = scores.values.sum()
    var level = when {
        total >= 90 -> 0
        total >= 66 -> 1
        total >= 46 -> 2
        total >= 30 -> 3
        else -> 4
    }
    val reasons = ArrayList<String>()
    if (baseOptionTitles(t, "coma").contains("有")) {
        reasons += "处于昏迷状态者，直接评定为能力完全丧失"
        level = 4
    } else {
        val diseases = baseOptionTitles(t, "diseases")
        if (diseases.any { it.contains("痴呆") || it.contains("精神和行为障碍") }) {
            reasons += "确诊为痴呆或其他精神和行为障碍疾病者，在原有能力级别上提高一个等级"
            level = minOf(level + 1, 4)
        }
    }
    return Summary(scores, total, LEVELS[level], items, reasons)
}

/** Titles of the options chosen (comma-separated ids) for the base question with [mappingKey]. */
private fun StubServer.baseOptionTitles(t: TaskRec, mappingKey: String): List<String> {
    for ((titleId, section) in store.sections) {
        val q = section.items.firstOrNull { it.mappingKey == mappingKey } ?: continue
        val chosen = t.base[titleId]?.get(q.id)?.str("content")?.split(",").orEmpty()
        return section.options(q).filter { it.first in chosen }.map { it.second }
    }
    return emptyList()
}

/** Section 2's answer for a question, taken from the elder's profile (select questions by option title). */
internal fun seniorValue(section: Section, q: Question, elder: Map<String, String>): String? {
    val key = q.mappingKey ?: return null
    val raw = when (key) {
        "name" -> elder["elderName"]
        "birthday" -> elder["birthday"] ?: elder["idCardNumber"]?.let { birthday(it) }
        else -> elder[key]
    }?.takeIf { it.isNotBlank() } ?: return null
    if (q.options == null) return raw
    val options = section.options(q)
    return raw.split(",").map { v -> options.firstOrNull { it.second == v }?.first ?: v }.joinToString(",")
}

/** Writes a committed section 2 back into the elder's profile. */
private fun applyObjectInfo(section: Section, answers: Map<String, JsonObject>, elder: MutableMap<String, String>) {
    section.items.forEach { q ->
        val key = q.mappingKey ?: return@forEach
        val content = answers[q.id]?.str("content")?.takeIf { it.isNotBlank() } ?: return@forEach
        val value = if (q.options == null) content
        else content.split(",").joinToString(",") { id -> section.options(q).firstOrNull { it.first == id }?.second ?: id }
        elder[if (key == "name") "elderName" else key] = value
    }
}

internal fun birthday(idCard: String): String? =
    if (cn.hutool.core.util.IdcardUtil.isValidCard(idCard)) cn.hutool.core.util.IdcardUtil.getBirthByIdCard(idCard)
        .let { "${it.substring(0, 4)}-${it.substring(4, 6)}-${it.substring(6, 8)}" } else null

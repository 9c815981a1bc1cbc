// Stand-in for the app's backend (stubs/server), written for this project: the app's real backend
// cannot be had. This file: the in-memory data and its loading from seed.json (beside this file).
package stubserver

import cn.hutool.crypto.digest.BCrypt
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicLong

internal class UserRec(
    var userId: String = "",
    var userName: String = "",
    var nickName: String = "",
    var phoneNumber: String = "",
    /** BCrypt hash once loaded (the seed holds the plain password). */
    var password: String = "",
    var deptId: String? = null,
    var sex: String = "0",
    var avatar: String? = null,
    /** Face photo registered with the account (an uploaded file's URL), "" when none. */
    var faceUrl: String = "",
    var status: String = "0",
    var createTime: String = "",
) {
    /** The user as the app's entity `User` reads it (no password). */
    fun toApi(): Map<String, Any?> = linkedMapOf(
        "userId" to userId, "deptId" to deptId, "systemType" to "aea", "tenantId" to "000000",
        "userName" to userName, "nickName" to nickName, "phoneNumber" to phoneNumber, "userType" to "app_user",
        "sex" to sex, "avatar" to avatar, "status" to status, "createTime" to createTime,
    )
}

internal class DeptRec(var id: String = "", var parentId: String = "", var label: String = "", var weight: Int = 0)

internal class AreaRec(var id: Int = 0, var name: String = "", var parentId: Int = 0, var code: String? = null, var level: Int = 0)

internal class MedicineRec(var id: Long = 0, var medicineName: String = "", var code: String? = null, var pinyinCode: String? = null)

/** A message for one user, or for everyone when userId is null. */
internal class MessageRec(var id: String = "", var userId: String? = null, var title: String = "", var content: String = "", var createTime: String? = null)

/** One question of a section; options are [id, title] (sections 1-5) or [title, score] (scales 6-9). */
internal class Question(
    var id: String = "",
    var title: String = "",
    var type: String? = null,
    var required: Boolean = true,
    var mappingKey: String? = null,
    var options: List<JsonArray>? = null,
)

internal class Section(var titleId: String = "", var name: String = "", var scale: Boolean = false, var items: List<Question> = emptyList()) {
    /** Options as (id, title, score); scale options get ids "<question id><n>". */
    fun options(q: Question): List<Triple<String, String, Int>> = q.options.orEmpty().mapIndexed { i, o ->
        if (scale) Triple(q.id + (i + 1), o[0].asString, o[1].asInt)
        else Triple(o[0].asString, o[1].asString, if (o.size() > 2) o[2].asInt else 0)
    }
}

internal class TaskRec(
    var id: String = "",
    var evalCode: String = "",
    var elderId: String = "",
    var assessorId: String = "",
    var assessorIdDeputy: String = "",
    var orgId: String = "",
    /** 0 待评估, 1 评估中, 2 已完成 */
    var evalStatus: Int = 0,
    var reasonCode: String = "",
    var reasonName: String = "",
    var expectTime: String? = null,
    var createTime: String = "",
    var finishTime: String? = null,
    /** Seed only: for a finished task, the chosen option index of each scale question, by titleId. */
    var scaleChoices: Map<String, List<Int>>? = null,
) {
    /** Committed answers of sections 1-5: titleId → baseId → entry as sent. */
    @Transient var base: MutableMap<String, MutableMap<String, JsonObject>> = LinkedHashMap()
    /** Committed answers of scales 6-9: titleId → scaleId → entry (scaleInfoId, score ...). */
    @Transient var scales: MutableMap<String, MutableMap<String, JsonObject>> = LinkedHashMap()
    /** The committed report (address, signatures, timeList) once section 10 is done. */
    @Transient var report: JsonObject? = null
    /** The report PDF's file id once made. */
    @Transient var reportFileId: String? = null
}

/** A stored upload or generated file, served back at /resource/oss/file/{id}/{name}. */
internal class StoredFile(val id: String, val name: String, val contentType: String, val bytes: ByteArray)

internal class Captcha(val code: String, val sm2: cn.hutool.crypto.asymmetric.SM2, val expires: Long)

internal class Session(val userId: String, val access: String, val accessExpires: Long, val refresh: String, val refreshExpires: Long)

/** Everything the server holds. All access goes through [Store.lock] (the router takes it per request). */
internal class Store(seed: JsonObject) {
    val lock = Any()
    val servicePhone: String = seed.str("servicePhone") ?: ""
    val versionName: String = seed.getAsJsonObject("version").str("versionName") ?: ""
    val versionNotes: String = seed.getAsJsonObject("version").str("notes") ?: ""
    val users = LinkedHashMap<String, UserRec>()
    val depts: List<DeptRec> = list(seed, "depts")
    val areas: List<AreaRec> = list(seed, "areas")
    val medicines: List<MedicineRec> = list(seed, "medicines")
    /** Names asked of the medicine search, in order. */
    val medicineSearches = ArrayList<String>()
    val messages: List<MessageRec> = list(seed, "messages")
    val sections: Map<String, Section> = list<Section>(seed, "sections").associateBy { it.titleId }
    val elderForm: JsonArray = seed.getAsJsonArray("elderForm")
    val healthForm: JsonArray = seed.getAsJsonArray("healthForm")
    /** Elder profiles: id → field → value (the fields of the elder form and of section 2). */
    val elders = LinkedHashMap<String, MutableMap<String, String>>()
    /** Health info per elder id: field → value. */
    val health = LinkedHashMap<String, MutableMap<String, Any?>>()
    val tasks = LinkedHashMap<String, TaskRec>()
    val files = HashMap<String, StoredFile>()
    val captchas = LinkedHashMap<String, Captcha>()
    val sessions = ArrayList<Session>()
    private val seq = AtomicLong(1000)

    init {
        list<UserRec>(seed, "users").forEach { u ->
            u.password = BCrypt.hashpw(u.password)
            users[u.userId] = u
        }
        seed.getAsJsonArray("elders").forEach { e ->
            val o = e.asJsonObject
            val profile = LinkedHashMap<String, String>()
            o.entrySet().filter { it.key != "health" }.forEach { (k, v) -> v.strOrNull()?.let { profile[k] = it } }
            elders[profile["id"]!!] = profile
            o.getAsJsonObject("health")?.let { h ->
                health[profile["id"]!!] = h.entrySet().associateTo(LinkedHashMap()) { (k, v) -> k to v.strOrNull() }
            }
        }
        list<TaskRec>(seed, "tasks").forEach { t ->
            t.base = LinkedHashMap(); t.scales = LinkedHashMap()
            tasks[t.id] = t
            t.scaleChoices?.forEach { (titleId, choices) ->
                val section = sections.getValue(titleId)
                val answers = LinkedHashMap<String, JsonObject>()
                section.items.zip(choices).forEach { (q, choice) ->
                    val (optionId, _, score) = section.options(q)[choice]
                    answers[q.id] = JsonObject().apply {
                        addProperty("scaleId", q.id); addProperty("scaleInfoId", optionId); addProperty("content", optionId)
                        addProperty("score", score); addProperty("title", q.title); addProperty("operationTime", t.finishTime)
                    }
                }
                t.scales[titleId] = answers
            }
            if (t.evalStatus == 2) {
                // A finished seed task counts every section as done; its report is made on first download.
                (1..5).forEach { t.base.getOrPut("$it") { LinkedHashMap() } }
                t.report = JsonObject().apply { addProperty("address", elders[t.elderId]?.get("residenceAddressDetail") ?: "") }
            }
        }
    }

    fun nextId(): Long = seq.incrementAndGet()

    fun user(id: String?): UserRec? = if (id == null) null else users[id]

    fun userByPhone(phone: String): UserRec? = users.values.firstOrNull { it.phoneNumber == phone }

    fun deptName(id: String?): String = depts.firstOrNull { it.id == id }?.label ?: ""

    companion object {
        private inline fun <reified T> list(seed: JsonObject, name: String): List<T> =
            seed.getAsJsonArray(name)?.map { gson.fromJson(it, T::class.java) } ?: emptyList()

        /** Reads seed.json: system property stub.seed, stubs/server/seed.json from the working dir or above, or beside the classes. */
        fun loadSeed(): JsonObject {
            val file = seedFile() ?: error("stubs/server/seed.json not found (set -Dstub.seed=/path/seed.json)")
            return JsonParser.parseString(file.readText(Charsets.UTF_8)).asJsonObject
        }

        private fun seedFile(): File? {
            System.getProperty("stub.seed")?.let { return File(it) }
            val starts = listOfNotNull(
                File(System.getProperty("user.dir")).absoluteFile,
                runCatching { File(Store::class.java.protectionDomain.codeSource.location.toURI()) }.getOrNull(),
            )
            for (start in starts) {
                var dir: File? = start
                while (dir != null) {
                    val f = File(dir, "stubs/server/seed.json")
                    if (f.isFile) return f
                    dir = dir.parentFile
                }
            }
            return null
        }
    }
}

private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

internal fun now(): String = LocalDateTime.now().format(TIME)

internal fun JsonElement?.asIntOr(default: Int): Int = runCatching { this!!.asInt }.getOrDefault(default)

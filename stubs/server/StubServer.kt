// Stand-in for the app's backend (stubs/server), written for this project: the app's real backend
// cannot be had, so this small HTTP server (JDK com.sun.net.httpserver, in memory, seeded from
// seed.json beside this file) does the work of every endpoint the app calls. This file: start/stop,
// routing, the login check, and the accessors tests use.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object StubServer {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    internal lateinit var store: Store
        private set

    /** e.g. http://127.0.0.1:41234 (no trailing slash); set while the server runs. */
    @Volatile
    var baseUrl: String = ""
        private set

    /** Access tokens live this long (ms); tests may shorten it before logging in. */
    @Volatile
    var accessTtlMillis: Long = 2 * 60 * 60 * 1000L

    /** Refresh tokens live this long (ms). */
    @Volatile
    var refreshTtlMillis: Long = 7 * 24 * 60 * 60 * 1000L

    private class Route(val method: String, val pattern: Regex, val auth: Auth, val handler: (Req) -> Resp)

    /**
     * NONE: open; BODY: {code:401} in a 200 answer; HTTP: the same with HTTP status 401 (raw-JSON answers read as data).
     * An expired access token answers {code:402} with HTTP status 402 on both, for the app's TokenRefreshInterceptor to refresh.
     */
    internal enum class Auth { NONE, BODY, HTTP }

    private val routes = ArrayList<Route>()

    internal fun route(method: String, path: String, auth: Auth = Auth.BODY, handler: (Req) -> Resp) {
        routes += Route(method, Regex(path.replace(Regex("\\{[a-zA-Z]+}"), "([^/]+)")), auth, handler)
    }

    /** Starts the server on 127.0.0.1 and a free port with fresh data from seed.json; returns [baseUrl]. */
    @Synchronized
    fun start(): String {
        if (server != null) return baseUrl
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
        store = Store(Store.loadSeed())
        if (routes.isEmpty()) {
            authRoutes(); taskRoutes(); sectionRoutes(); elderRoutes(); fileRoutes()
        }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { ex -> handle(ex) }
        http.start()
        server = http
        executor = pool
        baseUrl = "http://127.0.0.1:${http.address.port}"
        return baseUrl
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
        baseUrl = ""
    }

    /** Puts the seed data back (same address): for tests that each need the seeded tasks. */
    @Synchronized
    fun reset() {
        store = Store(Store.loadSeed())
    }

    // ---- accessors for tests -------------------------------------------------------------

    /** The text drawn on the captcha image of [uuid] (null when unknown, used or expired). */
    fun captchaText(uuid: String): String? = synchronized(store.lock) { store.captchas[uuid]?.code }

    /** The captcha text of the most recently issued captcha. */
    fun latestCaptchaText(): String? = synchronized(store.lock) { store.captchas.values.lastOrNull()?.code }

    /** Makes every access token expire now (refresh tokens stay valid): the next call answers 402. */
    fun expireAccessTokens() = synchronized(store.lock) {
        val now = System.currentTimeMillis()
        store.sessions.replaceAll { Session(it.userId, it.access, now - 1, it.refresh, it.refreshExpires) }
    }

    /** Ends every session: the next call answers 401. */
    fun expireAllTokens() = synchronized(store.lock) { store.sessions.clear() }

    /** userId of the account registered with [phone], or null. */
    fun userIdByPhone(phone: String): String? = synchronized(store.lock) { store.userByPhone(phone)?.userId }

    /** Nick name of the account registered with [phone], or null. */
    fun nickNameByPhone(phone: String): String? = synchronized(store.lock) { store.userByPhone(phone)?.nickName }

    /** Ids of the stored tasks, in creation order. */
    fun taskIds(): List<String> = synchronized(store.lock) { store.tasks.keys.toList() }

    /** 0 待评估, 1 评估中, 2 已完成; null for an unknown task. */
    fun taskStatus(taskId: String): Int? = synchronized(store.lock) { store.tasks[taskId]?.evalStatus }

    /** The committed answer (content) of question [baseOrScaleId] of section [titleId] of a task. */
    fun answer(taskId: String, titleId: Int, baseOrScaleId: String): String? = synchronized(store.lock) {
        val t = store.tasks[taskId] ?: return null
        (if (titleId <= 5) t.base else t.scales)["$titleId"]?.get(baseOrScaleId)?.str("content")
    }

    /** The names of the drugs committed with section 4 (疾病诊断和用药情况表) of a task. */
    fun committedMedicines(taskId: String): List<String> = synchronized(store.lock) {
        store.tasks[taskId]?.base?.get("4")?.values?.flatMap { a ->
            a.getAsJsonArray("taskMedicineList")?.map { it.asJsonObject.str("medicineName").orEmpty() }.orEmpty()
        }.orEmpty()
    }

    /** The names the medicine search was asked for, in order. */
    fun medicineSearches(): List<String> = synchronized(store.lock) { store.medicineSearches.toList() }

    /** A field of an elder's stored profile (elder form / section 2 fields). */
    fun elderField(elderId: String, key: String): String? = synchronized(store.lock) { store.elders[elderId]?.get(key) }

    /** The bytes of a stored file by its URL (uploads, reports, the apk), or null. */
    fun fileBytes(url: String): ByteArray? = synchronized(store.lock) { fileByUrl(url)?.bytes }

    /** Stores [bytes] as an uploaded photo and makes it the registered face photo of the account of [phone]. */
    fun registerFace(phone: String, bytes: ByteArray) = synchronized(store.lock) {
        val file = StoredFile(cn.hutool.core.util.IdUtil.fastSimpleUUID(), "face.jpg", "image/jpeg", bytes)
        store.files[file.id] = file
        store.userByPhone(phone)!!.faceUrl = fileUrl(file)
    }

    /** Total score of the committed scale [titleId] (6-9) of a task (0 when not committed). */
    fun scaleScore(taskId: String, titleId: Int): Int = synchronized(store.lock) { store.tasks[taskId]?.let { scaleScore(it, "$titleId") } ?: 0 }

    /**
     * Stores answers for sections [titleIds] of a task as if they had been committed: each question's first option
     * (for text questions "测试"), so tests can start further on without walking the earlier sections.
     */
    fun completeSections(taskId: String, titleIds: IntRange) = synchronized(store.lock) {
        val t = store.tasks.getValue(taskId)
        titleIds.forEach { id ->
            val section = store.sections.getValue("$id")
            val answers = section.items.associateTo(LinkedHashMap()) { q ->
                val option = section.options(q).firstOrNull()
                q.id to com.google.gson.JsonObject().apply {
                    addProperty(if (section.scale) "scaleId" else "baseId", q.id); addProperty("scaleInfoId", option?.first)
                    addProperty("content", option?.first ?: "测试"); addProperty("score", option?.third ?: 0)
                    addProperty("title", q.title); addProperty("operationTime", now())
                }
            }
            (if (section.scale) t.scales else t.base)["$id"] = answers
        }
    }

    /** The URL of the newest app version's apk. */
    val apkUrl: String get() = "$baseUrl/aea/app/download/assess-${store.versionName}.apk"

    // ---- dispatch --------------------------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        val resp = try {
            val body = readAll(ex)
            val path = ex.requestURI.rawPath
            val method = ex.requestMethod.uppercase()
            var match: Pair<Route, MatchResult>? = null
            for (r in routes) {
                if (r.method != method) continue
                val m = r.pattern.matchEntire(path) ?: continue
                match = r to m
                break
            }
            if (match == null) {
                Resp(404, "application/json;charset=UTF-8", gson.toJson(mapOf("code" to 404, "msg" to "请求地址不存在: $path")).toByteArray())
            } else {
                val (route, m) = match
                val req = Req(ex, body, m.groupValues.drop(1).map { java.net.URLDecoder.decode(it, "UTF-8") })
                synchronized(store.lock) {
                    val denied = if (route.auth == Auth.NONE) null else checkLogin(req)
                    when {
                        denied == null -> try {
                            route.handler(req)
                        } catch (e: ApiError) {
                            fail(e.code, e.message)
                        }
                        route.auth == Auth.HTTP || denied.code == 402 -> fail(denied.code, denied.message).let { Resp(denied.code, it.contentType, it.bytes) }
                        else -> fail(denied.code, denied.message)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            fail(500, "服务器内部错误: ${e.message}")
        }
        try {
            resp.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.set("Content-Type", resp.contentType)
            ex.sendResponseHeaders(resp.status, if (resp.bytes.isEmpty()) -1 else resp.bytes.size.toLong())
            if (resp.bytes.isNotEmpty()) ex.responseBody.use { it.write(resp.bytes) }
        } finally {
            ex.close()
        }
    }

    /** Sets req.user from `Authorization: Bearer <token>`; else 401 (none, unknown or ended) or 402 (access expired, refresh valid). */
    private fun checkLogin(req: Req): ApiError? {
        val token = req.header("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
        if (token.isEmpty()) return ApiError(401, "认证失败，无法访问系统资源")
        val session = store.sessions.firstOrNull { it.access == token } ?: return ApiError(401, "登录状态已失效，请重新登录")
        val now = System.currentTimeMillis()
        if (session.accessExpires < now) {
            return if (session.refreshExpires >= now) ApiError(402, "令牌已过期，请刷新令牌") else ApiError(401, "登录已过期，请重新登录")
        }
        req.user = store.user(session.userId) ?: return ApiError(401, "用户不存在或已注销")
        return null
    }
}

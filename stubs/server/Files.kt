// Stand-in for the app's backend (stubs/server), written for this project: the app's real backend
// cannot be had. This file: uploads stored and served back by URL, report PDFs, the app version and
// its apk, the service phone and the user's messages.
package stubserver

import cn.hutool.core.util.IdUtil
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.net.URLConnection
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

private const val MAX_UPLOAD = 10 * 1024 * 1024

internal fun StubServer.fileRoutes() {
    // Multipart part "file" → {url, fileName, ossId}; GET of url answers the same bytes.
    route("POST", "/resource/oss/userUpload", StubServer.Auth.NONE) { req ->
        val part = req.parts.firstOrNull { it.name == "file" && it.fileName != null } ?: bad("上传文件不能为空")
        if (part.bytes.isEmpty()) bad("上传文件不能为空")
        if (part.bytes.size > MAX_UPLOAD) bad("上传文件不能超过10MB")
        val name = part.fileName!!.substringAfterLast('/').substringAfterLast('\\').ifBlank { "file" }
        val type = part.contentType ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
        val file = StoredFile(IdUtil.fastSimpleUUID(), name, type, part.bytes)
        store.files[file.id] = file
        ok(linkedMapOf("url" to fileUrl(file), "fileName" to name, "ossId" to file.id))
    }

    route("GET", "/resource/oss/file/{id}/{name}", StubServer.Auth.NONE) { req ->
        val f = store.files[req.groups[0]]
        if (f == null) Resp(404, "text/plain;charset=UTF-8", "文件不存在".toByteArray()) else Resp(200, f.contentType, f.bytes)
    }

    route("GET", "/resource/report/{taskId}\\.pdf", StubServer.Auth.NONE) { req ->
        val t = store.tasks[req.groups[0]]
        if (t == null || t.evalStatus != 2) Resp(404, "text/plain;charset=UTF-8", "报告不存在".toByteArray())
        else reportFile(t).let { Resp(200, it.contentType, it.bytes) }
    }

    // The newest version name (compared by the app with its own), null when none is published.
    route("GET", "/aea/app/version", StubServer.Auth.NONE) { ok(store.versionName.ifEmpty { null }) }

    route("GET", "/aea/app/download/{file}", StubServer.Auth.NONE) { req ->
        if (req.groups[0] != "assess-${store.versionName}.apk") Resp(404, "text/plain;charset=UTF-8", "文件不存在".toByteArray())
        else Resp(200, "application/vnd.android.package-archive", apk())
    }

    route("GET", "/aea/app/servicePhone", StubServer.Auth.NONE) { ok(store.servicePhone) }

    // Messages for the user (and those for everyone), newest first.
    route("GET", "/aea/message/usrapi/list") { req ->
        val me = req.user!!
        ok(store.messages.filter { it.userId == null || it.userId == me.userId }
            .sortedByDescending { it.createTime.orEmpty() }
            .map { linkedMapOf("id" to it.id, "title" to it.title, "content" to it.content, "createTime" to it.createTime) })
    }
}

internal fun StubServer.fileUrl(f: StoredFile): String =
    "$baseUrl/resource/oss/file/${f.id}/" + URLEncoder.encode(f.name, "UTF-8").replace("+", "%20")

/** The stored file behind a URL this server handed out (uploads, reports, the apk). */
internal fun StubServer.fileByUrl(url: String): StoredFile? {
    val path = url.substringAfter("://").substringAfter('/', "").let { "/$it" }.substringBefore('?')
    Regex("^/resource/oss/file/([^/]+)/.*").matchEntire(path)?.let { return store.files[it.groupValues[1]] }
    Regex("^/resource/report/([^/]+)\\.pdf$").matchEntire(path)?.let { m ->
        val t = store.tasks[m.groupValues[1]]?.takeIf { it.evalStatus == 2 } ?: return null
        return reportFile(t)
    }
    if (path == "/aea/app/download/assess-${store.versionName}.apk") return StoredFile("apk", path.substringAfterLast('/'), "application/vnd.android.package-archive", apk())
    return null
}

/** The task's report PDF, made from its stored data on first use and kept. */
internal fun StubServer.reportFile(t: TaskRec): StoredFile {
    t.reportFileId?.let { id -> store.files[id]?.let { return it } }
    val file = StoredFile(IdUtil.fastSimpleUUID(), "report_${t.evalCode}.pdf", "application/pdf", makeReportPdf(t))
    store.files[file.id] = file
    t.reportFileId = file.id
    return file
}

/** A small zip standing for the new version's apk. */
private fun StubServer.apk(): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        zip.putNextEntry(ZipEntry("assets/version.txt"))
        zip.write("versionName=${store.versionName}\n${store.versionNotes}\n".toByteArray())
        zip.closeEntry()
    }
    return out.toByteArray()
}

// Stand-in for the app's backend (stubs/server), written for this project: the app's real backend
// cannot be had. This file: captcha with an SM2 key pair, register, password and face login, tokens
// and their refresh, user info, the app-user list, account deletion and the dept tree.
package stubserver

import cn.hutool.core.util.HexUtil
import cn.hutool.core.util.IdUtil
import cn.hutool.crypto.SmUtil
import cn.hutool.crypto.asymmetric.KeyType
import cn.hutool.crypto.digest.BCrypt
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Base64
import javax.imageio.ImageIO

private val random = SecureRandom()
private const val CAPTCHA_CHARS = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
private const val CAPTCHA_TTL = 5 * 60 * 1000L

internal fun StubServer.authRoutes() {
    // Captcha: a random 4-character text drawn on a PNG, and a fresh SM2 key pair whose public key
    // encrypts the login/register fields; the text and private key are kept per uuid.
    route("GET", "/auth/code", StubServer.Auth.NONE) {
        val now = System.currentTimeMillis()
        store.captchas.values.removeIf { it.expires < now }
        val text = (1..4).map { CAPTCHA_CHARS[random.nextInt(CAPTCHA_CHARS.length)] }.joinToString("")
        val sm2 = SmUtil.sm2()
        val uuid = IdUtil.fastSimpleUUID()
        store.captchas[uuid] = Captcha(text, sm2, now + CAPTCHA_TTL)
        ok(linkedMapOf("uuid" to uuid, "img" to captchaPng(text), "key" to HexUtil.encodeHexStr(sm2.getQ(false)), "captchaEnabled" to true))
    }

    route("POST", "/auth/app/register", StubServer.Auth.NONE) { req ->
        val b = req.obj
        val captcha = takeCaptcha(b.str("uuid"), b.str("code"))
        val phone = decrypt(captcha, b.str("phoneNumber"))
        val password = decrypt(captcha, b.str("password"))
        val confirm = decrypt(captcha, b.str("confirmPassword"))
        val nickName = b.str("nickName")?.trim().orEmpty()
        if (!Regex("^1[3-9]\\d{9}$").matches(phone)) bad("手机号码格式不正确")
        if (nickName.isEmpty()) bad("姓名不能为空")
        if (password.length !in 5..20) bad("密码长度必须在5到20个字符之间")
        if (password != confirm) bad("两次输入的密码不一致")
        if (store.userByPhone(phone) != null) bad("注册失败，手机号码${phone}已被注册")
        val faceUrl = b.str("faceUrl").orEmpty()
        if (faceUrl.isNotEmpty() && fileByUrl(faceUrl) == null) bad("人脸照片不存在，请重新上传")
        val user = UserRec(
            userId = store.nextId().toString(), userName = phone, nickName = nickName, phoneNumber = phone,
            password = BCrypt.hashpw(password), faceUrl = faceUrl, avatar = faceUrl.ifEmpty { null }, createTime = now(),
        )
        store.users[user.userId] = user
        ok(null, "注册成功")
    }

    // Password login (form): mobilePhone, password (SM2, key of uuid), uuid, code, type "1".
    route("POST", "/auth/login", StubServer.Auth.NONE) { req ->
        val captcha = takeCaptcha(req.param("uuid"), req.param("code"))
        val password = decrypt(captcha, req.param("password"))
        val user = store.userByPhone(req.param("mobilePhone").orEmpty())
        if (user == null || !BCrypt.checkpw(password, user.password)) bad("用户不存在/密码错误")
        if (user.status != "0") bad("账号已停用")
        ok(loginData(user))
    }

    // Face login (form): mobilePhone and faceCode, the URL of a photo just uploaded. The photo must
    // look like the face photo registered with the account (average-hash distance of the images).
    route("POST", "/auth/faceLogin", StubServer.Auth.NONE) { req ->
        val user = store.userByPhone(req.param("mobilePhone").orEmpty()) ?: bad("用户不存在")
        if (user.faceUrl.isEmpty()) bad("该账号未录入人脸，请使用密码登录")
        val photo = fileByUrl(req.param("faceCode").orEmpty()) ?: bad("人脸照片不存在，请重新拍摄")
        val registered = fileByUrl(user.faceUrl) ?: bad("该账号的人脸照片已丢失，请使用密码登录")
        if (!sameFace(photo.bytes, registered.bytes)) bad("人脸比对失败，请正对屏幕重试")
        ok(loginData(user))
    }

    // Header refreshToken → a new token pair. A bad or expired refresh token answers body code 401.
    route("GET", "/refreshToken", StubServer.Auth.NONE) { req ->
        val token = req.header("refreshToken").orEmpty()
        val now = System.currentTimeMillis()
        val session = store.sessions.firstOrNull { it.refresh == token && token.isNotEmpty() }
        val user = store.user(session?.userId)
        if (session == null || session.refreshExpires < now || user == null) {
            fail(401, "刷新令牌已失效，请重新登录")
        } else {
            store.sessions.remove(session)
            val next = newSession(user)
            ok(user.toApi() + mapOf("accessToken" to next.access, "refreshToken" to next.refresh))
        }
    }

    // Raw {code,msg,data:{user}} read by LoginViewModel/CameraViewModel.fetchUserInfo.
    route("GET", "/system/user/getInfo") { req ->
        val user = req.user!!
        ok(linkedMapOf("user" to user.toApi(), "roles" to listOf("assessor"), "permissions" to emptyList<String>()))
    }

    // Raw RuoYi table {code,msg,rows,total}: app users, optional nickName filter.
    route("GET", "/system/appUser/usrapi/list") { req ->
        val nick = req.query["nickName"]?.trim().orEmpty()
        val rows = store.users.values.filter { it.status == "0" && (nick.isEmpty() || it.nickName.contains(nick)) }
        val page = if (req.query["pageNum"] != null) rows.page(req.query["pageNum"]?.toIntOrNull(), req.query["pageSize"]?.toIntOrNull()) else rows
        jsonResp(linkedMapOf("code" to 200, "msg" to "查询成功", "rows" to page.map { it.toApi() }, "total" to rows.size))
    }

    // Account deletion: only one's own account; its sessions end with it.
    route("POST", "/system/appUser/usrapi/delete") { req ->
        val me = req.user!!
        val userId = req.obj.str("userId").orEmpty()
        if (userId != me.userId) bad("只能注销本人账号")
        store.users.remove(userId)
        store.sessions.removeIf { it.userId == userId }
        ok(null, "账号已注销")
    }

    // Depts under parentId (all levels, flat, each level by weight).
    route("GET", "/system/dept/usrapi/treeList") { req ->
        val parent = req.query["parentId"]
        val out = ArrayList<DeptRec>()
        fun walk(id: String) {
            store.depts.filter { it.parentId == id }.sortedBy { it.weight }.forEach { out += it; walk(it.id) }
        }
        if (parent.isNullOrEmpty()) store.depts.filter { d -> store.depts.none { it.id == d.parentId } }.forEach { out += it; walk(it.id) }
        else walk(parent)
        ok(out)
    }

    route("GET", "/userOrg/list", StubServer.Auth.NONE) {
        ok(store.depts.filter { d -> store.depts.any { it.id == d.parentId } }.map { mapOf("id" to it.id, "name" to it.label) })
    }
}

/** The captcha of uuid, checked against code (case-insensitive) and used up either way. */
private fun StubServer.takeCaptcha(uuid: String?, code: String?): Captcha {
    val captcha = store.captchas.remove(uuid ?: "") ?: bad("验证码已失效")
    if (captcha.expires < System.currentTimeMillis()) bad("验证码已失效")
    if (!captcha.code.equals(code?.trim(), ignoreCase = true)) bad("验证码错误")
    return captcha
}

private fun decrypt(captcha: Captcha, text: String?): String =
    runCatching { captcha.sm2.decryptStr(text ?: "", KeyType.PrivateKey) }.getOrNull() ?: bad("参数解密失败")

private fun StubServer.newSession(user: UserRec): Session {
    val now = System.currentTimeMillis()
    val s = Session(user.userId, IdUtil.fastSimpleUUID(), now + accessTtlMillis, IdUtil.fastSimpleUUID(), now + refreshTtlMillis)
    store.sessions += s
    return s
}

/** The app's entity Login: snake_case token keys plus the user. */
private fun StubServer.loginData(user: UserRec): Map<String, Any?> {
    val s = newSession(user)
    return linkedMapOf(
        "testToken" to "", "user" to user.toApi() + mapOf("accessToken" to s.access, "refreshToken" to s.refresh),
        "access_token" to s.access, "refresh_token" to s.refresh, "expire_in" to (accessTtlMillis / 1000).toInt(),
        "refresh_expire_in" to (refreshTtlMillis / 1000).toInt(), "client_id" to "YOUR_CLIENT_ID", "scope" to null, "openid" to null,
    )
}

private fun captchaPng(text: String): String {
    val w = 120; val h = 40
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.color = Color(245, 245, 240)
    g.fillRect(0, 0, w, h)
    repeat(6) {
        g.color = Color(random.nextInt(200), random.nextInt(200), random.nextInt(200))
        g.stroke = BasicStroke(1f)
        g.drawLine(random.nextInt(w), random.nextInt(h), random.nextInt(w), random.nextInt(h))
    }
    g.font = Font(Font.SANS_SERIF, Font.BOLD, 26)
    text.forEachIndexed { i, c ->
        val saved = g.transform
        val x = 12 + i * 26
        g.transform(AffineTransform.getRotateInstance((random.nextDouble() - 0.5) * 0.6, x + 8.0, 22.0))
        g.color = Color(random.nextInt(120), random.nextInt(120), random.nextInt(120))
        g.drawString(c.toString(), x, 30)
        g.transform = saved
    }
    g.dispose()
    val out = ByteArrayOutputStream()
    ImageIO.write(img, "png", out)
    return Base64.getEncoder().encodeToString(out.toByteArray())
}

/** Compares two photos by a 16x16 average hash: near-identical pictures differ in few bits. */
private fun sameFace(a: ByteArray, b: ByteArray): Boolean {
    val ha = averageHash(a) ?: return false
    val hb = averageHash(b) ?: return false
    return ha.indices.count { ha[it] != hb[it] } <= ha.size / 16
}

private fun averageHash(bytes: ByteArray): BooleanArray? {
    val src = runCatching { ImageIO.read(bytes.inputStream()) }.getOrNull() ?: return null
    val n = 16
    val small = BufferedImage(n, n, BufferedImage.TYPE_INT_RGB)
    small.createGraphics().apply {
        setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        drawImage(src, 0, 0, n, n, null)
        dispose()
    }
    val grey = IntArray(n * n) { i ->
        val rgb = small.getRGB(i % n, i / n)
        ((rgb shr 16 and 0xff) * 30 + (rgb shr 8 and 0xff) * 59 + (rgb and 0xff) * 11) / 100
    }
    val mean = grey.average()
    return BooleanArray(grey.size) { grey[it] > mean }
}

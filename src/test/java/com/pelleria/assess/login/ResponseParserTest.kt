/*
 * Checks how ResponseParser reads the {code,msg,data} wrapper and how getMsg turns failures into
 * user text, without launching any activity. parse builds a ResponseParser for List<String> and
 * feeds it an OkHttp Response made locally by response(). Code 200 yields the data; 401 and 412
 * throw ParseException and also emit on MainActivity.eventBus and MessageManager.messageFlow,
 * which the test catches by subscribing before it parses. A non-2xx HTTP status fails with
 * HttpStatusCodeException, even when the body is empty.
 */
package com.pelleria.assess.login

import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.pelleria.assess.MainActivity
import com.pelleria.assess.network.ResponseParser
import com.pelleria.assess.network.getMsg
import com.pelleria.assess.util.MessageManager
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rxhttp.wrapper.exception.HttpStatusCodeException
import rxhttp.wrapper.exception.ParseException

/** The server's {code,msg,data} wrapper as ResponseParser reads it, and the messages getMsg shows for failures. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ResponseParserTest {
    /**
     * TypeToken.getParameterized carries the full List<String> type, which a plain class literal
     * would lose to erasure.
     */
    private fun parse(body: String): List<String> =
        ResponseParser<List<String>>(TypeToken.getParameterized(List::class.java, String::class.java).type).onParse(response(body))

    /**
     * Only status and body reach the parser; the URL is never contacted, since the Response is
     * built in memory.
     */
    private fun response(body: String, status: Int = 200): Response = Response.Builder()
        .request(Request.Builder().url("http://127.0.0.1/aea/x").build())
        .protocol(Protocol.HTTP_1_1).code(status).message("OK")
        .body(body.toResponseBody())
        .build()

    @Test
    fun code200GivesTheData() {
        assertEquals(listOf("a", "b"), parse("""{"code":200,"msg":"操作成功","data":["a","b"]}"""))
    }

    @Test
    fun code401PostsLogoutAnd412ShowsTheServersMessageAndBothFail() = runBlocking {
        // UNDISPATCHED runs the collector at once up to its first suspension, so it is subscribed
        // before parse emits. The 5 s timeout turns a missing event into a failure instead of a
        // hang.
        val event = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { MainActivity.eventBus.first() } }
        val logout = assertThrows(ParseException::class.java) { parse("""{"code":401,"msg":"登录状态已失效，请重新登录"}""") }
        assertEquals("LOGOUT", event.await())
        // The status code travels on the exception as the string errorCode.
        assertEquals("401", logout.errorCode)

        val message = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { MessageManager.messageFlow.first() } }
        val refused = assertThrows(ParseException::class.java) { parse("""{"code":412,"msg":"该任务已被领取"}""") }
        assertEquals("该任务已被领取", message.await())
        // getMsg on the exception returns the server's own msg.
        assertEquals("该任务已被领取", refused.getMsg())
    }

    @Test
    fun otherCodesFailWithTheServersMessageAndHttpErrorsFailBeforeTheBody() {
        val e = assertThrows(ParseException::class.java) { parse("""{"code":500,"msg":"验证码错误"}""") }
        assertEquals("500", e.errorCode)
        assertEquals("验证码错误", e.getMsg())
        // An empty msg falls back to a generic text that names the code, here 500.
        assertEquals("请求处理失败(500)", ParseException("500", "").getMsg())
        val http = assertThrows(HttpStatusCodeException::class.java) {
            // An empty body with status 404 yields HttpStatusCodeException, not a JSON parse
            // failure.
            ResponseParser<String>(String::class.java).onParse(response("", 404))
        }
        assertEquals("请求的资源不存在", http.getMsg())
    }

    @Test
    fun getMsgMapsFailuresToUserMessages() {
        // A RuntimeException's own message is shown as is, while one reading
        // "java.lang.NullPointerException" gets the generic text. An unlisted HTTP code such as
        // 418 shows the code itself.
        val cases = listOf(
            UnknownHostException("x") to "当前无网络，请检查你的网络设置",
            ConnectException("refused") to "网络连接失败，请检查网络设置",
            SocketTimeoutException("timeout") to "连接超时，请稍后再试",
            JsonSyntaxException("bad") to "数据解析错误，请联系客服",
            HttpStatusCodeException(401) to "登录已过期，请重新登录",
            HttpStatusCodeException(403) to "没有操作权限",
            HttpStatusCodeException(500) to "服务器内部错误，请稍后再试",
            HttpStatusCodeException(503) to "服务暂时不可用，请稍后再试",
            HttpStatusCodeException(418) to "HTTP错误(418)",
            RuntimeException("照片太大") to "照片太大",
            RuntimeException("java.lang.NullPointerException") to "请求失败，请稍后再试",
        )
        // e.toString() labels each assertion, so a failing case names its exception.
        cases.forEach { (e, msg) -> assertEquals(e.toString(), msg, getMsg(e)) }
    }
}

/*
 * Refreshes the login tokens when the server answers 402 and allows only one refresh at a time
 * across all instances, because the guard flag lives in the companion object. process402 claims
 * the flag, runs refreshToken on an IO coroutine and clears the flag once that finishes.
 * refreshToken sends the stored refresh token, then copies the returned tokens into user, passes
 * the new access token to addHeader and saves user through the UserDao obtained from Koin. On
 * failure it posts an event and shows the error text instead.
 */
package com.pelleria.assess.network

import android.util.Log
import com.pelleria.assess.MainActivity
import com.pelleria.assess.entity.User
import com.pelleria.assess.service.UserDao
import com.pelleria.assess.user
import com.pelleria.assess.util.MessageManager
import com.pelleria.assess.util.addHeader
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext
import rxhttp.toFlow
import rxhttp.wrapper.param.BaseRxHttp
import rxhttp.wrapper.param.RxHttp

class AsyncProcessor {
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Only writes a debug log and has no other effect.
     */
    fun process401() {
        Log.d("AsyncProcessor", "process401方法被调用，但不再执行任何操作")
    }

    fun process402() {
        // 同时有多个请求返回402时只刷新一次：刷新令牌用过一次就失效
        if (!refreshing.compareAndSet(false, true)) return
        scope.launch {
            try {
                refreshToken()
            } finally {
                // Cleared in finally so that a refresh that throws does not leave the flag set and
                // block every later refresh.
                refreshing.set(false)
            }
        }
    }

    companion object {
        /**
         * Shared by every AsyncProcessor, so separate interceptor instances still produce a single
         * refresh.
         */
        private val refreshing = AtomicBoolean(false)
    }

    @OptIn(ExperimentalStdlibApi::class)
    private suspend fun refreshToken() {
        // catch handles request and parse failures so they do not escape the launched coroutine;
        // collect runs only when a User was parsed.
        RxHttp.get("/refreshToken")
            .addHeader("refreshToken", user.refreshToken)
            .toFlow(BaseRxHttp.wrapResponseParser<User>(typeOf<User>().javaType))
            .catch { e ->
                // 给整个APP广播事件
                MainActivity.postEvent("")
                MessageManager.sendMessage(e.getMsg())
            }
            .collect {
                // Token刷新成功，更新用户信息
                user.accessToken = it.accessToken
                user.refreshToken = it.refreshToken
                addHeader(it.accessToken)
                // 保存新的Token，下次启动时恢复的登录仍然有效
                GlobalContext.get().get<UserDao>().insertUser(user)
                MessageManager.sendMessage("Token已更新,请重新操作！")
            }
    }
}

/*
 * Gates app start on a one-time privacy consent, then hosts the whole Compose UI under a Voyager
 * navigator. onCreate reads a stored consent flag. If the flag is unset, it shows a dialog whose
 * two inline links open the policy screens, and only tapping agree stores the flag and calls
 * startApp. If the flag is set, onCreate calls startApp directly. startApp sets the content,
 * starting at SplashScreen, and collects two app-wide flows while that content is composed: the
 * companion eventBus, which drives resets to LoginScreen, and MessageManager.messageFlow, which
 * becomes toasts. Top-level vars hold state shared across screens.
 */
package com.pelleria.assess

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.transitions.SlideTransition
import com.amap.api.location.AMapLocationClient
import com.pelleria.assess.entity.Task
import com.pelleria.assess.entity.User
import com.pelleria.assess.service.UserDao
import com.pelleria.assess.ui.screen.LoginScreen
import com.pelleria.assess.ui.screen.SplashScreen
import com.pelleria.assess.util.MessageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

const val TAG = "TAG"
/**
 * A process-wide current user. The LOGOUT handler in startApp clears its tokens and login flag in
 * place.
 */
var user : User = User()
var task : Task = Task()
/**
 * Starts with three empty entries, one slot per signature; a state list, so the report redraws when one changes.
 */
var signatureList : MutableList<String> = mutableStateListOf("", "", "")
/**
 * Top-level flags shared by every screen. They start false whenever the process starts.
 */
var isNavAssessList: Boolean = false
var isShowNav: Boolean = false

/**
 * Opens the system details page for this app, addressed by a package: URI built from packageName.
 */
fun Context.openAppSettings() {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", packageName, null)
    }
    startActivity(intent)
}

/**
 * Compares the screen type, not the instance. A new screen is pushed only when the top screen is
 * of a different type. For example, navigating to a LoginScreen while a LoginScreen is on top does
 * nothing.
 */
inline fun <reified T : Screen> Navigator.navigate(screen: T) {
    if (lastItem !is T) {
        push(screen)
    }
}

class MainActivity : AppCompatActivity(), KoinComponent {

    /**
     * Koin resolves the UserDao on first access. Here, that is the LOGOUT handler.
     */
    val userDao: UserDao by inject()

    /**
     * Opened lazily on first use. The "accepted" key defaults to false, so a fresh install shows
     * the consent dialog.
     */
    private val privacyPrefs: SharedPreferences by lazy {
        getSharedPreferences("privacy_prefs", MODE_PRIVATE)
    }

    companion object {
        // 添加 eventBus 的访问
        private val _eventBus = MutableSharedFlow<String>(extraBufferCapacity = 1)
        val eventBus = _eventBus.asSharedFlow()

        // 提供一个方法来下发事件
        fun postEvent(value: String) {
            // tryEmit returns false and drops the value when the single buffer slot is still full.
            // With no collector, such as before startApp has run, the event is simply lost.
            _eventBus.tryEmit(value)
        }
    }

    /**
     * Locks the orientation to portrait, then branches on stored consent. Until consent is given,
     * no content view is set and only the dialog is visible.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 强制使用竖屏模式
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        
        // Enable edge-to-edge display
        enableEdgeToEdge()
        
        // 检查是否已经同意过隐私政策
        if (!privacyPrefs.getBoolean("accepted", false)) {
            // 显示隐私弹窗
            showPrivacyDialog()
        } else {
            // 如果已经同意，直接启动应用
            startApp()
        }
    }

    /**
     * Builds the consent text as spans inside a custom TextView and shows it in a dialog. Agree
     * stores the flag and starts the app. Cancel only dismisses the dialog: nothing is stored, so
     * the dialog returns on the next onCreate.
     */
    private fun showPrivacyDialog() {
        // 通过SpannableStringBuilder创建协议文本
        val messageText = SpannedString(SpannableStringBuilder().apply {
            append("欢迎使用“老年人能力评估系统”，我们非常重视您的个人信息和隐私保护。在您使用本应用之前，请仔细阅读")
            
            // 添加《用户隐私政策》链接
            appendLink("《用户隐私政策》") {
                // Each link's lambda runs through the ClickableSpan that appendLink attaches to
                // exactly that text.
                openPolicy("privacy")
            }
            
            append(" 和 ")
            
            // 添加《用户会员协议》链接
            appendLink("《用户会员协议》") {
                openPolicy("agreement")
            }
            
            append("，我们将按照您同意的条款使用您的个人信息，以便为您提供服务。\n\n")
            
            // 从此处开始设置强调字体
            val startIndex = length
            
            // startIndex was captured before this append, so the size span below covers only this
            // last sentence. For example, 14 sp text renders at 0.9 × 14 = 12.6 sp.
            append("如您同意此政策，请点击“同意”并开始使用我们的产品和服务，我们将尽全力保护您的个人信息安全。")
            
            // 对上面的"如您同意..."部分设置字体大小
            setSpan(
                RelativeSizeSpan(0.9f), // 减小字体大小
                startIndex,
                length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        })
        
        // 创建AlertDialog
        val dialog = AlertDialog.Builder(this).apply {
            setTitle("隐私政策")
            
            // 创建自定义消息view
            val customMessageView = LinearLayout(context).apply {
                // The container fills the dialog's width and wraps its height around the single
                // TextView.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                
                val textView = TextView(context).apply {
                    text = messageText
                    textSize = 14f  // 减小字体大小
                    setLineSpacing(1.2f, 1.2f)  // 增加行间距
                    // Without LinkMovementMethod, the ClickableSpans would draw as links but
                    // ignore taps.
                    movementMethod = LinkMovementMethod.getInstance()
                    
                    // 调整内边距，避免文字太靠近边缘
                    setPadding(32.dpToPx(), 16.dpToPx(), 32.dpToPx(), 16.dpToPx())
                }
                
                addView(textView)
            }
            
            // A custom view replaces setMessage, which is why the TextView above carries its own
            // link handling.
            setView(customMessageView)
            
            // 接受按钮
            setPositiveButton("同意") { _, _ ->
                // 记录用户已经同意
                privacyPrefs.edit {
                    // The KTX edit block applies asynchronously by default. The flag is set before
                    // startApp runs, so later launches skip the dialog.
                    putBoolean("accepted", true)
                }
                // 启动应用
                startApp()
            }
            
            // 拒绝按钮
            setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
            }
        }.create()
        
        // 显示对话框
        dialog.show()
        
        // 为消息VIEW设置链接点击处理
        dialog.findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
        
        // 设置按钮样式
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(
            ContextCompat.getColor(dialog.context, R.color.primary)
        )
        
        // getButton and window sizing come after show(), because an AlertDialog's buttons and
        // window layout exist only once it is shown. The window below is set to full width and 60%
        // of the screen height; for example, 2,000 px gives 1,200 px.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(
            ContextCompat.getColor(dialog.context, R.color.text_secondary)
        )
        
        // 设置对话框高度为屏幕高度的60%
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (resources.displayMetrics.heightPixels * 0.6).toInt()
        )
    }
    
    // 扩展函数转换dp为像素
    private fun Int.dpToPx(): Int {
        // Multiplies by the screen density and truncates. For example, 32 dp at density 2.75 gives
        // 88 px, and 16 dp gives 44 px.
        return (this * resources.displayMetrics.density).toInt()
    }
    
    // 扩展函数添加可点击链接
    private fun SpannableStringBuilder.appendLink(text: String, onClick: () -> Unit) {
        // The span covers exactly the text just appended. SPAN_EXCLUSIVE_EXCLUSIVE keeps text
        // appended later out of the link.
        val start = length
        append(text)
        setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onClick()
                }
                
                override fun updateDrawState(ds: TextPaint) {
                    // Colours every link with the primary colour and underlines it, whatever the
                    // TextView's own text colour is.
                    ds.color = ContextCompat.getColor(this@MainActivity, R.color.primary)
                    ds.isUnderlineText = true
                }
            },
            start,
            length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    
    // 扩展函数设置消息可点击
    private fun AlertDialog.setMessageMovementMethod() {
        // Looks up the dialog's standard message view, if present, and enables tapping its links.
        findViewById<TextView>(android.R.id.message)?.apply {
            movementMethod = LinkMovementMethod.getInstance()
            linksClickable = true
        }
    }
    
    /**
     * Maps "privacy" and "agreement" to their screens and returns without starting anything for
     * any other type. Any exception while starting the screen is shown as a short toast instead of
     * crashing the dialog.
     */
    private fun openPolicy(type: String) {
        try {
            // 根据协议类型创建Intent
            val intent = when (type) {
                "privacy" -> {
                    // REQUIRE_COUNTDOWN set to true makes PrivacyPolicyActivity keep its exit
                    // button disabled for its countdown.
                    Intent(this, PrivacyPolicyActivity::class.java).apply {
                        // 需要倒计时
                        putExtra("REQUIRE_COUNTDOWN", true)
                    }
                }
                "agreement" -> {
                    Intent(this, UserAgreementActivity::class.java).apply {
                        // 需要倒计时
                        putExtra("REQUIRE_COUNTDOWN", true)
                    }
                }
                else -> return
            }
            
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "打开协议失败: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Runs only once consent is recorded, either from storage or from the agree button. After
     * setting the content, it reports the privacy notice as shown and agreed to the AMap location
     * SDK.
     */
    private fun startApp() {
        // 设置Compose内容和导航
        setContent {
            // 创建一个CoroutineScope用于挂起函数调用
            val coroutineScope = rememberCoroutineScope()

            // SplashScreen is the root, and every event-driven reset below replaces the whole
            // stack.
            Navigator(SplashScreen()) { navigator ->
                SlideTransition(navigator)

                // 监听eventBus事件
                LaunchedEffect(Unit) {
                    // The collection lives as long as the navigator content is composed, so events
                    // posted while it is gone are dropped.
                    eventBus.collect { event ->
                        Log.d("MainActivity", "收到事件: $event")
                        // 切换到主线程处理UI操作
                        withContext(Dispatchers.Main) {
                            try {
                                // The when has no else branch, so any event string other than the
                                // two below is logged and ignored.
                                when (event) {
                                    // 空事件：跳转到登录页面
                                    "" -> {
                                        Log.d("MainActivity", "收到空字符串事件，跳转到登录页面")
                                        // replaceAll clears the back stack, so back cannot return
                                        // to a screen that needs a login.
                                        navigator.replaceAll(LoginScreen())
                                    }
                                    "LOGOUT" -> {
                                        Log.d("MainActivity", "收到LOGOUT事件，跳转到登录页面")
                                        // 清除Token
                                        com.pelleria.assess.user.apply {
                                            accessToken = ""
                                            refreshToken = ""
                                            isLoggedIn = false
                                        }

                                        // 更新数据库中的登录状态（先于登录页读取已登录用户）
                                        run {
                                            try {
                                                // Runs before the navigation below, so LoginScreen
                                                // does not read a stale logged-in user from the
                                                // database. A failure is only logged, and the
                                                // navigation still happens.
                                                userDao.updateLoggedInStatus(false)
                                                Log.d("MainActivity", "数据库登录状态已更新")
                                            } catch (e: Exception) {
                                                Log.e("MainActivity", "更新数据库登录状态失败: ${e.message}")
                                            }
                                        }

                                        // 显示Toast消息告知用户登录已过期
                                        Toast.makeText(
                                            this@MainActivity,
                                            "登录已过期，请重新登录",
                                            Toast.LENGTH_LONG
                                        ).show()

                                        // 导航到登录页面
                                        navigator.replaceAll(LoginScreen())
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e("MainActivity", "处理事件异常: ${e.message}", e)
                            }
                        }
                    }
                }
            }

            // 监听全局消息流并显示Toast
            LaunchedEffect(Unit) {
                // Each message from MessageManager becomes a long toast for as long as this
                // content is composed.
                MessageManager.messageFlow.collect { message ->
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        // 1.1、初始化 必须为  true
        AMapLocationClient.updatePrivacyShow(this, true, true)
        // 2.2、初始化 必须为 true
        AMapLocationClient.updatePrivacyAgree(this, true)

    }

}

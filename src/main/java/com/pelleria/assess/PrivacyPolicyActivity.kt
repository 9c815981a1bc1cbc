/*
 * Shows the bundled privacy policy in a WebView and picks one of two exit modes from the
 * REQUIRE_COUNTDOWN intent extra. When the extra is true, setupCountdownUI and startCountdown keep
 * the exit button disabled for three seconds. When it is absent or false, setupDirectExitUI offers
 * an immediately enabled back button and hides the countdown label. buttonContainer is bound in
 * onCreate before the branch because both setups show it. onDestroy cancels the timer only if one
 * was started.
 */
package com.pelleria.assess

import android.os.Bundle
import android.os.CountDownTimer
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

class PrivacyPolicyActivity : AppCompatActivity() {
    private lateinit var exitButton: Button
    private lateinit var countdownText: TextView
    private lateinit var buttonContainer: LinearLayout
    /**
     * Nullable rather than lateinit, because the direct-exit path never creates a timer. The
     * cancel call in onDestroy is then a no-op.
     */
    private var countDownTimer: CountDownTimer? = null
    private val countdownDuration = 3000L // 3秒

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_privacy_policy)

        // 启用返回键
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "隐私政策"

        val webView = findViewById<WebView>(R.id.webView_privacy)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = true // 确保允许文件访问

        // 从assets加载隐私政策HTML文件
        webView.loadUrl("file:///android_asset/privacy_policy.html")

        // 检查是否需要倒计时按钮
        val requireCountdown = intent.getBooleanExtra("REQUIRE_COUNTDOWN", false)

        // 初始化视图
        buttonContainer = findViewById(R.id.button_container)

        if (requireCountdown) {
            setupCountdownUI()
            startCountdown()
        } else {
            setupDirectExitUI()
        }
    }

    private fun setupCountdownUI() {
        // 初始化视图
        exitButton = findViewById(R.id.exit_button)
        countdownText = findViewById(R.id.countdown_text)

        // 显示按钮容器
        buttonContainer.visibility = View.VISIBLE

        // 设置按钮点击事件
        exitButton.setOnClickListener {
            finish()
        }
        // Disabled until the timer's onFinish runs. The action-bar arrow and system back can still
        // close the screen.
        exitButton.isEnabled = false
    }

    private fun startCountdown() {
        countDownTimer = object : CountDownTimer(countdownDuration, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Truncating division plus 1 shows the seconds rounded up. For example, 2,500 ms
                // left gives 2 + 1 = 3.
                val secondsLeft = (millisUntilFinished / 1000) + 1
                countdownText.text = "请阅读（$secondsLeft）"
            }

            override fun onFinish() {
                exitButton.isEnabled = true
                countdownText.text = "已阅读完成"
            }
        }.start()
    }

    /**
     * Reuses the same exit_button as the countdown layout, relabelled as a back button and enabled
     * from the start.
     */
    private fun setupDirectExitUI() {
        // 初始化视图
        exitButton = findViewById(R.id.exit_button)
        countdownText = findViewById(R.id.countdown_text)

        // 显示按钮容器
        buttonContainer.visibility = View.VISIBLE

        // 隐藏倒计时文本
        countdownText.visibility = View.GONE

        // 设置按钮文本为"返回"
        exitButton.text = "返回"
        // Set explicitly because the countdown path disables this same button, while this path has
        // no timer to enable it.
        exitButton.isEnabled = true

        // 设置按钮点击事件
        exitButton.setOnClickListener {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // 处理返回键
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The safe call covers the direct-exit path, where countDownTimer stays null.
        countDownTimer?.cancel()
    }
}

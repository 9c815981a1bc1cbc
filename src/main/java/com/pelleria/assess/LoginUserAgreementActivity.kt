/*
 * Displays the bundled user agreement in a WebView with the same countdown-gated exit flow as the
 * login privacy screen. onCreate loads user_agreement.html into its own WebView id and then runs
 * setupCountdownUI and startCountdown in that order. This order is needed because the
 * CountDownTimer callbacks write to the views bound in setupCountdownUI. The exit button and the
 * up arrow both only call finish(). onDestroy cancels the timer when it exists.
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

class LoginUserAgreementActivity : AppCompatActivity() {
    private lateinit var exitButton: Button
    private lateinit var countdownText: TextView
    private lateinit var buttonContainer: LinearLayout
    /**
     * A lateinit timer created in startCountdown. The isInitialized check in onDestroy covers the
     * case where it was never created.
     */
    private lateinit var countDownTimer: CountDownTimer
    /**
     * Three seconds in milliseconds. Ticking every 1000 ms, the label shows 3, then 2, then 1.
     */
    private val countdownDuration = 3000L // 3秒

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_user_agreement)

        // 启用返回键
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "用户协议"

        val webView = findViewById<WebView>(R.id.webView_userAgreement)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = true // 确保允许文件访问

        // 从assets加载用户协议HTML文件
        webView.loadUrl("file:///android_asset/user_agreement.html")

        setupCountdownUI()
        startCountdown()
    }

    private fun setupCountdownUI() {
        // 初始化视图
        buttonContainer = findViewById(R.id.button_container)
        exitButton = findViewById(R.id.exit_button)
        countdownText = findViewById(R.id.countdown_text)

        // 显示按钮容器
        buttonContainer.visibility = View.VISIBLE

        // 设置按钮点击事件 - 只负责关闭页面
        exitButton.setOnClickListener {
            // 只关闭页面，不执行其他操作
            finish()
        }
        // The button stays disabled until onFinish. Leaving through the action-bar arrow or system
        // back is not blocked.
        exitButton.isEnabled = false
    }

    private fun startCountdown() {
        countDownTimer = object : CountDownTimer(countdownDuration, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds the remaining time up to whole seconds. For example, 1,990 ms gives 1 + 1
                // = 2, so the label never shows 0 before onFinish replaces it.
                val secondsLeft = (millisUntilFinished / 1000) + 1
                countdownText.text = "请阅读（$secondsLeft）"
            }

            override fun onFinish() {
                exitButton.isEnabled = true
                countdownText.text = "已阅读完成"
            }
        }.start()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here keeps onFinish from firing after the activity is gone.
        if (::countDownTimer.isInitialized) {
            countDownTimer.cancel()
        }
    }
}

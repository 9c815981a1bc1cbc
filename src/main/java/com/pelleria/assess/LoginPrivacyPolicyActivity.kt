/*
 * Shows the bundled privacy policy page in a WebView and keeps an exit button disabled until a
 * three-second countdown ends. onCreate loads the page, then calls setupCountdownUI before
 * startCountdown. That order matters because the timer callbacks write to countdownText and
 * exitButton, which only setupCountdownUI binds. Both the exit button and the action-bar up arrow
 * call finish(). onDestroy stops a timer that is still running.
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

class LoginPrivacyPolicyActivity : AppCompatActivity() {
    private lateinit var exitButton: Button
    private lateinit var countdownText: TextView
    private lateinit var buttonContainer: LinearLayout
    /**
     * Assigned only in startCountdown. onDestroy checks isInitialized first, so it does not throw
     * if the activity is destroyed before the timer was created.
     */
    private lateinit var countDownTimer: CountDownTimer
    /**
     * Total countdown in milliseconds. With the 1000 ms interval below, the label counts 3, 2, 1
     * and then onFinish runs.
     */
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

        // 设置按钮点击事件
        exitButton.setOnClickListener {
            // 只关闭页面，不执行其他操作
            finish()
        }
        // The button starts disabled and only the timer's onFinish enables it. The up arrow and
        // system back still close the screen during the countdown.
        exitButton.isEnabled = false
    }

    private fun startCountdown() {
        countDownTimer = object : CountDownTimer(countdownDuration, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so adding 1 rounds the label up. For example, 2,990
                // ms left gives 2 + 1 = 3, and 990 ms left gives 0 + 1 = 1.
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
        // Stops a timer that is still running, so onFinish cannot touch views of a finished
        // activity.
        if (::countDownTimer.isInitialized) {
            countDownTimer.cancel()
        }
    }
}

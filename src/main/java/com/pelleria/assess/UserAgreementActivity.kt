/*
 * Shows the user agreement from a bundled HTML asset in a WebView and offers a button to leave the
 * screen. The launching intent's REQUIRE_COUNTDOWN extra picks one of two setups: a disabled exit
 * button that a three-second CountDownTimer enables while updating a label, or an already enabled
 * back button with the label hidden. The lateinit button and label are assigned only inside those
 * setup methods, so a setup must run before any timer callback touches them. The toolbar home
 * arrow and the button both just finish the activity, and onDestroy cancels any running timer.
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

class UserAgreementActivity : AppCompatActivity() {
    private lateinit var buttonContainer: LinearLayout
    private lateinit var exitButton: Button
    private lateinit var countdownText: TextView
    /**
     * Total wait in milliseconds; with the 1000 ms interval in startCountdown it gives about three
     * ticks before onFinish enables the button.
     */
    private val countdownDuration = 3000L // 3秒
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_user_agreement)

        // 设置工具栏
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "用户协议"

        // 加载用户协议内容
        val webView = findViewById<WebView>(R.id.webView_userAgreement)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
        }
        webView.loadUrl("file:///android_asset/user_agreement.html")

        // 检查是否需要显示倒计时和阅读完成按钮
        val shouldRequireCountdown = intent.getBooleanExtra("REQUIRE_COUNTDOWN", false)

        // 初始化界面元素
        buttonContainer = findViewById(R.id.button_container)

        if (shouldRequireCountdown) {
            // 需要倒计时
            setupCountdownUI()
            startCountdown()
        } else {
            // 不需要倒计时
            setupDirectExitUI()
        }
    }

    private fun setupCountdownUI() {
        // 显示按钮容器
        exitButton = findViewById(R.id.exit_button)
        countdownText = findViewById(R.id.countdown_text)
        buttonContainer.visibility = View.VISIBLE

        // 设置按钮点击事件
        exitButton.setOnClickListener {
            finish()
        }

        // 初始状态：按钮不可点击
        exitButton.isEnabled = false
    }

    private fun startCountdown() {
        countDownTimer = object : CountDownTimer(countdownDuration, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // millisUntilFinished is rarely an exact multiple of 1000, so integer division
                // plus one rounds up: 2,999 ms left shows 3, and 1,999 ms left shows 2.
                val seconds = (millisUntilFinished / 1000) + 1
                countdownText.text = "请阅读（$seconds）"
            }

            override fun onFinish() {
                exitButton.isEnabled = true
                countdownText.text = "已阅读完成"
            }
        }.start()
    }

    private fun setupDirectExitUI() {
        // 显示按钮容器和返回按钮
        exitButton = findViewById(R.id.exit_button)
        countdownText = findViewById(R.id.countdown_text)
        buttonContainer.visibility = View.VISIBLE

        // 移除倒计时文字
        countdownText.visibility = View.GONE

        // 将按钮改为"返回"按钮
        exitButton.text = "返回"
        exitButton.isEnabled = true

        // 设置返回按钮点击事件
        exitButton.setOnClickListener {
            finish()
        }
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
        // Stops the timer so its callbacks no longer update views after the activity is gone; the
        // timer is null when the direct-exit path was used.
        countDownTimer?.cancel()
    }
}

/*
 * Shows the FAQ layout, whose picture holds the answers, and closes the screen when the back image
 * is tapped; it keeps no state between launches.
 */
package com.renbezo.udpapplication

import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

/**
 * @Description: 常见问题页面, 显示问题说明图片, 返回按钮关闭页面
 */
class FaqActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)
        findViewById<ImageView>(R.id.back_btn).setOnClickListener {
            finish()
        }
    }
}

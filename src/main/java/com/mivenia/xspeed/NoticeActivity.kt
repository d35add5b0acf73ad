/*
 * Shows the first stored notice's title and content under a toolbar whose back button closes the
 * screen. With no notices, both views keep their layout text.
 */
package com.mivenia.xspeed

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.mivenia.xspeed.model.Config

class NoticeActivity : AppCompatActivity(), View.OnClickListener {

    private var titleText: TextView? = null
    private var contentText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice)
        setToolbar()
        titleText = findViewById<TextView>(R.id.title)
        contentText = findViewById<TextView>(R.id.content)
        // Reads notices from a new Config instance and shows only the first one.
        val noticeVos = Config(this).noticeVos
        if (noticeVos.isNotEmpty()) {
            val noticeVo = noticeVos[0]
            titleText!!.text = noticeVo.title
            contentText!!.text = noticeVo.content
        }
    }

    override fun onClick(view: View) {
        val resId = view.id
        if (resId == R.id.back) finish()
    }

    private fun setToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val backView = findViewById<ImageView>(R.id.back)
        backView.setOnClickListener(this)
    }
}

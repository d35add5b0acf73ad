/*
 * A login screen that reads a username and password, turns away empty input with a toast, and
 * otherwise sends both through ApiRequest.login. On success it stores the parsed user and notice
 * list in the shared Config, renames the device after the username, opens MainActivity and
 * finishes itself. On failure it shows the response's error message. The view fields stay null
 * until initView runs from onCreate, and later code dereferences them with !!.
 */
package com.mivenia.xspeed

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.gson.reflect.TypeToken
import com.mivenia.xspeed.api.ApiRequest
import com.mivenia.xspeed.model.Config
import com.mivenia.xspeed.model.NoticeVo
import com.mivenia.xspeed.model.UserVo
import com.mivenia.xspeed.utils.UsernameUtil

class LoginActivity : AppCompatActivity(), View.OnClickListener {

    private var usernameEditText: EditText? = null
    private var passwordEditText: EditText? = null
    private var loginText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED)
        setContentView(R.layout.activity_login)
        initView()
        setToolbar()
    }

    private fun initView() {
        usernameEditText = findViewById(R.id.username)
        passwordEditText = findViewById(R.id.password)
        loginText = findViewById(R.id.login)
        loginText!!.setOnClickListener(this)
    }

    private fun setToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<ImageView>(R.id.back).setOnClickListener(this)
    }

    private fun login() {
        val username = usernameEditText!!.text.toString()
        val password = passwordEditText!!.text.toString()

        // Only exact emptiness is rejected, so a whitespace-only value such as " " is still sent.
        if (username == "" || password == "") {
            Toast.makeText(this, R.string.login_err, Toast.LENGTH_SHORT).show()
            return
        }

        ApiRequest.get(this).login(username, password, { it ->
            if (it.isSuccess) {
                val config = Config.get(this)!!
                // The user is read from the root jsonNode, while the notices come from its
                // "noticeBeans" array of the same response.
                config.userVo = it.getData(it.jsonNode!!, UserVo::class.java)
                UsernameUtil.changeDeviceName(this, config.userVo.username)
                val noticeArray = it.jsonNode!!.getAsJsonArray("noticeBeans")
                // A TypeToken subclass carries the generic List<NoticeVo> type, which a plain
                // Class object cannot express.
                val noticeBeans: List<NoticeVo> = it.getData<List<NoticeVo>>(noticeArray, object : TypeToken<List<NoticeVo>>() {})
                config.noticeVos = noticeBeans
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                // Finishing removes this screen from the back stack, so Back from MainActivity
                // does not return to login.
                finish()
            } else {
                // The toast is posted to the main thread so it can be shown whichever thread runs
                // the callback.
                runOnUiThread {
                    Toast.makeText(this, it.errMsg, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    override fun onClick(view: View) {
        // Both the back icon and the login text share this listener, so it dispatches on the view
        // id.
        when (view.id) {
            R.id.back -> {
                startActivity(Intent(this, SplashActivity::class.java))
                finish()
            }
            R.id.login -> login()
        }
    }
}

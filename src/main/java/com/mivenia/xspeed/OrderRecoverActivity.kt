/*
 * Lets a user restore an account by entering an order number. An empty field shows a toast.
 * Otherwise the order is sent with ApiRequest.orderRecover. On success the returned srcBean user
 * is saved to Config, the device name is set to the username, and MainActivity opens while this
 * screen closes. On failure the server's error message is shown on the UI thread. The toolbar's
 * back button returns to SplashActivity instead of the previous screen.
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

import com.mivenia.xspeed.api.ApiRequest
import com.mivenia.xspeed.api.ApiResult
import com.mivenia.xspeed.model.Config
import com.mivenia.xspeed.model.UserVo
import com.mivenia.xspeed.utils.UsernameUtil

class OrderRecoverActivity : AppCompatActivity(), View.OnClickListener {

    private var orderEditText: EditText? = null
    private var loginText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The soft keyboard mode is set before the layout is inflated.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED)
        setContentView(R.layout.activity_order_recover)
        initView()
        setToolbar()
    }

    private fun initView() {
        orderEditText = findViewById<EditText>(R.id.order)
        loginText = findViewById<TextView>(R.id.login)
        loginText!!.setOnClickListener(this)
    }

    private fun setToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val backView = findViewById<ImageView>(R.id.back)
        backView.setOnClickListener(this)
    }

    private fun login() {
        val order = orderEditText!!.text.toString()
        // Only an exactly empty field is rejected; text made of spaces is still sent to the
        // server.
        if (order == "") {
            Toast.makeText(
                this@OrderRecoverActivity,
                R.string.vip_recover_title, Toast.LENGTH_SHORT
            ).show()
        } else {
            ApiRequest.get(this).orderRecover(order) { result: ApiResult ->
                if (result.isSuccess) {
                    // The srcBean object is read without checks, so a success reply must contain
                    // it.
                    val userVo = result.getData(result.jsonNode!!.getAsJsonObject("srcBean"), UserVo::class.java)
                    // The user is saved before MainActivity starts, because its onCreate loads
                    // userVo from Config.
                    Config(this).setUserVo(userVo)
                    UsernameUtil.changeDeviceName(this, userVo!!.username)
                    val intent = Intent(this@OrderRecoverActivity, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                } else {
                    // The failure toast is posted to the UI thread, since the callback may arrive
                    // on another thread.
                    runOnUiThread { Toast.makeText(this@OrderRecoverActivity, result.errMsg, Toast.LENGTH_SHORT).show() }
                }
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.back -> {
                // Back opens SplashActivity and closes this screen rather than popping the back
                // stack.
                startActivity(Intent(this@OrderRecoverActivity, SplashActivity::class.java))
                finish()
            }
            R.id.login -> login()
        }
    }
}

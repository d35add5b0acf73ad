/*
 * Restores a VIP membership from an order number typed by the user. A tap on the recover button
 * rejects an empty field, then sends the number to ApiRequest.vipRecover. On success it parses the
 * returned user from "srcBean" and stores it in Config. It also updates the device name and
 * channel through UsernameUtil from that user's username and channel. It then starts
 * SplashActivity and finishes, so the app starts up again under the recovered account. On failure
 * it only shows the server's error message.
 */
package com.mivenia.xspeed

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.mivenia.xspeed.api.ApiRequest
import com.mivenia.xspeed.model.Config
import com.mivenia.xspeed.model.UserVo
import com.mivenia.xspeed.utils.UsernameUtil

class VipRecoverActivity : AppCompatActivity(), View.OnClickListener {
    private var recoverBtn:TextView? = null
    private var orderEdit:EditText? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip_recover)
        setToolbar()
        initView()
    }

    private fun initView() {
        orderEdit = findViewById(R.id.order_no_edit)
        recoverBtn = findViewById(R.id.recover_btn)
        recoverBtn!!.setOnClickListener(this)
    }

    private fun setToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val back = findViewById<ImageView>(R.id.back)
        back.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.back -> finish()
            R.id.recover_btn -> {
                val orderNo = orderEdit!!.text.toString()
                // Only the exact empty string is rejected. Whitespace such as " " passes and is
                // sent unchanged. The prompt toast reuses the vip_recover_title string.
                if (orderNo==""){
                    Toast.makeText(this,R.string.vip_recover_title,Toast.LENGTH_SHORT).show()
                    return
                }
                ApiRequest.get(this).vipRecover(orderNo) { resp ->
                    if (resp.isSuccess){
                        runOnUiThread {
                            Toast.makeText(this@VipRecoverActivity,R.string.vip_recover,Toast.LENGTH_SHORT).show()
                            // A successful reply must carry a "srcBean" object in jsonNode. The
                            // later userVo!! assumes getData turned it into a non-null UserVo.
                            val srcBean = resp.jsonNode!!.getAsJsonObject("srcBean")
                            val userVo = resp.getData(srcBean,UserVo::class.java)
                            val config = Config(this@VipRecoverActivity)
                            config.userVo = userVo
                            // Device name and channel are taken from the recovered account,
                            // replacing the values this device used before.
                            UsernameUtil.changeDeviceName(this@VipRecoverActivity,userVo!!.username)
                            UsernameUtil.changeChannel(this@VipRecoverActivity,userVo.channel)
                            // The flow goes back through SplashActivity instead of simply closing,
                            // so startup runs again with the newly stored user.
                            startActivity(Intent(this@VipRecoverActivity,SplashActivity::class.java))
                            finish()
                        }
                    } else{
                        runOnUiThread {
                            Toast.makeText(this@VipRecoverActivity,resp.errMsg,Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }
}

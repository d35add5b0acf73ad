/*
 * Lets a signed-in user change their password. A tap on the update button first runs local checks
 * in order: old, new and confirmation must each be non-empty, and new must equal confirmation. The
 * first check that fails shows its toast and stops. Once all pass, the old and new passwords go to
 * ApiRequest.updatePassword. On success, the new password is written into the user record held by
 * Config, a success toast is posted and the screen closes. On failure, the server's message is
 * shown and the screen stays open for another try.
 */
package com.mivenia.xspeed

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.mivenia.xspeed.api.ApiRequest
import com.mivenia.xspeed.model.Config

class UpdatePasswordActivity : AppCompatActivity(), View.OnClickListener {
    private var updatePassword: TextView? = null
    private var oldPassword: EditText? = null
    private var newPassword: EditText? = null
    private var verifyPassword: EditText? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_updatepassword)
        setToolbar()
        initView()
    }

    private fun initView() {
        oldPassword = findViewById(R.id.password)
        newPassword = findViewById(R.id.new_password)
        verifyPassword = findViewById(R.id.verify_password)
        updatePassword = findViewById(R.id.update_password)
        updatePassword!!.setOnClickListener(this)
    }

    private fun setToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val back = findViewById<ImageView>(R.id.back)
        back.setOnClickListener(this)
    }
    private fun updatePassword(){
        val password = oldPassword!!.text.toString()
        // This local newPassword shadows the EditText field of the same name. From here to the end
        // of the method, newPassword means the typed string.
        val newPassword = newPassword!!.text.toString()
        val verify = verifyPassword!!.text.toString()
        if (TextUtils.isEmpty(password)){
            Toast.makeText(this,R.string.input_old_password,Toast.LENGTH_SHORT).show()
            return
        }
        if (TextUtils.isEmpty(newPassword)){
            Toast.makeText(this,R.string.input_new_password,Toast.LENGTH_SHORT).show()
            return
        }
        if (TextUtils.isEmpty(verify)){
            Toast.makeText(this,R.string.input_verify_password,Toast.LENGTH_SHORT).show()
            return
        }
        // The comparison is exact, with no trimming. For example, "abc1" and "abc1 " count as
        // different and are rejected.
        if (newPassword != verify){
            Toast.makeText(this,R.string.verify_password_err,Toast.LENGTH_SHORT).show()
            return
        }
        ApiRequest.get(this).updatePassword(password,newPassword) { resp ->
            if (resp.isSuccess){
                // The stored user record is read, its password replaced, then assigned back
                // through config.userVo. The assignment is what hands the changed record to
                // Config, rather than relying on the in-place change alone.
                val config = Config.get(this@UpdatePasswordActivity)
                val userVo = config.userVo
                userVo.password = newPassword
                config.userVo = userVo
                runOnUiThread {
                    Toast.makeText(this@UpdatePasswordActivity,R.string.update_success,Toast.LENGTH_SHORT).show()
                }
                // Only the success path closes the screen. After an error the typed values stay so
                // the user can correct them.
                finish()
            } else{
                runOnUiThread {
                    Toast.makeText(this@UpdatePasswordActivity,resp.errMsg,Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.back -> finish()
           R.id.update_password -> updatePassword()
        }
    }
}

/*
 * Runs the app's start screen: it checks three runtime permissions on Android M and later, waits
 * 500 ms, then branches on whether UsernameUtil returns a stored username. With a username it
 * calls autoRegister and, on success, moves to MainActivity. Without one it shows three choices:
 * register with the code in codeInput (pasted from the clipboard on resume), log in, or recover an
 * order. Both success paths store userVo and noticeVos in the shared Config before MainActivity
 * starts. autoRegister reads username with a non-null assertion, so it must run only after
 * postDelayed has stored a non-empty value.
 */
package com.mivenia.xspeed

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.reflect.TypeToken
import com.mivenia.xspeed.api.ApiRequest
import com.mivenia.xspeed.api.ApiResult
import com.mivenia.xspeed.model.Config
import com.mivenia.xspeed.model.NoticeVo
import com.mivenia.xspeed.model.UserVo
import com.mivenia.xspeed.utils.ClipBoardUtil
import com.mivenia.xspeed.utils.UsernameUtil

class SplashActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Handler() binds to the looper of the thread that creates the activity, which is the main
     * thread, so the delayed runnable in postDelayed runs on the UI thread.
     */
    private val handler = Handler()
    /**
     * Stays null until postDelayed's runnable assigns it.
     */
    var username: String? = null
    lateinit var config: Config
    lateinit var loadingWrapper: View
    lateinit var retryWrapper: View
    private lateinit var btnRetry: Button
    lateinit var textError: TextView
    lateinit var loginTypeWrapper: View
    private lateinit var registerView: TextView
    private lateinit var loginView: TextView
    private lateinit var orderView: TextView
    private lateinit var codeInput : EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash)
        // Config is loaded before the start path begins, because postDelayed and both register
        // callbacks write to it.
        config = Config.get(this)
        loadingWrapper = findViewById(R.id.loading_wrapper)
        retryWrapper = findViewById(R.id.retry_wrapper)
        btnRetry = findViewById(R.id.btn_retry)
        loginTypeWrapper = findViewById(R.id.login_type_wrapper)
        registerView = findViewById(R.id.register)
        loginView = findViewById(R.id.login)
        orderView = findViewById(R.id.order)
        registerView.setOnClickListener(this)
        loginView.setOnClickListener(this)
        orderView.setOnClickListener(this)
        // Retry repeats the same start path as onCreate.
        btnRetry.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkAndRequestPermission()
                } else {
                    postDelayed()
                }
            }
        })
        textError = findViewById(R.id.textError)
        // Below M, permissions are granted at install time, so the runtime check is skipped and
        // the flow goes straight to the delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermission()
        } else {
            postDelayed()
        }
        // codeInput is read only in onResume and onClick, and both run after onCreate returns.
        codeInput=findViewById(R.id.codeInput)
    }

    private fun postDelayed() {
        // After 500 ms the screen either shows the login choices or starts auto-registration.
        handler.postDelayed({
            runOnUiThread {
                retryWrapper.visibility = View.GONE
            }
            username = UsernameUtil.getUsername(this@SplashActivity)
            // TextUtils.isEmpty is true for both null and "", so either value leads to the manual
            // login choices.
            if (TextUtils.isEmpty(username)) {
                runOnUiThread {
                    loginTypeWrapper.visibility = View.VISIBLE
                    loadingWrapper.visibility = View.GONE
                }
            } else {
                runOnUiThread {
                    loginTypeWrapper.visibility = View.GONE
                }
                autoRegister()
            }
            // The splash flag is set on both branches, before any autoRegister response arrives.
            config.setSplashFlag(true)
        }, 500)
    }

    internal fun autoRegister() {
        loadingWrapper.visibility = View.VISIBLE
        retryWrapper.visibility = View.GONE
        // On success, userVo is parsed from the whole response node and noticeVos from its
        // noticeBeans array, then MainActivity replaces the splash. On failure, the retry panel
        // shows the server's errMsg.
        ApiRequest.get(this).autoRegister(username!!) { result: ApiResult ->
            if (result.isSuccess) {
                config.userVo = result.getData(result.jsonNode!!, UserVo::class.java)
                config.noticeVos = result.getData(result.jsonNode!!.getAsJsonArray("noticeBeans"),
                        object : TypeToken<List<NoticeVo>>() {})
                val intent = Intent(this@SplashActivity, MainActivity::class.java)
                startActivity(intent)
                finish()
            } else {
                runOnUiThread {
                    loadingWrapper.visibility = View.GONE
                    retryWrapper.visibility = View.VISIBLE
                    textError.text = result.errMsg
                }
            }
        }
    }

    private fun checkAndRequestPermission() {
        // Collects only the permissions still missing. For example, if only READ_PHONE_STATE is
        // denied, the request array holds one entry. If none are missing, the flow continues
        // without a dialog.
        val permissions = ArrayList<String>()
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE)
        }
        if (permissions.size == 0) {
            postDelayed()
        } else {
            // 1024 is the request code that onRequestPermissionsResult checks for.
            requestPermissions(permissions.toTypedArray(), 1024)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A different request code or any single denial opens this app's system settings page and
        // closes the splash, so the user has to relaunch after granting.
        if (requestCode == 1024 && hasAllPermissionsGranted(grantResults)) {
            postDelayed()
        } else {
            Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show()
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
            finish()
        }
    }

    /**
     * An empty results array returns true, so a request that comes back with no results continues
     * as if every permission had been granted.
     */
    private fun hasAllPermissionsGranted(grantResults: IntArray): Boolean {
        for (grantResult in grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // Posting to the decor view runs the paste after onResume returns, which fills codeInput
        // with the clipboard contents each time the screen resumes.
        window.decorView.post { codeInput.setText ( ClipBoardUtil.paste(this) )}
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The order and login choices both finish the splash, so Back does not return to it.
            R.id.order -> {
                startActivity(Intent(this@SplashActivity,OrderRecoverActivity::class.java))
                finish()
            }
            R.id.login -> {
                startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                finish()
            }
            R.id.register -> {
                runOnUiThread {
                    loadingWrapper.visibility = View.VISIBLE
                    loginTypeWrapper.visibility = View.GONE
                }
                // Sends whatever codeInput holds, including an empty string.
                ApiRequest.get(this).registerWithCode(codeInput.text.toString()) { result: ApiResult ->
                    runOnUiThread { loadingWrapper.visibility = View.GONE }
                    if (result.isSuccess) {
                        config.userVo = result.getData(result.jsonNode!!, UserVo::class.java)
                        // Saves the returned username through UsernameUtil.changeDeviceName.
                        UsernameUtil.changeDeviceName(this@SplashActivity, config.userVo!!.username)
                        config.noticeVos = result.getData(result.jsonNode!!.getAsJsonArray("noticeBeans"),
                            object : TypeToken<List<NoticeVo>>() {})
                        val intent = Intent(this@SplashActivity, MainActivity::class.java)
                        // isShow and the response's day field, read as a string, are passed on to
                        // MainActivity.
                        intent.putExtra("isShow",true)
                        intent.putExtra("day",result.jsonNode!!.get("day").asString)
                        startActivity(intent)
                        finish()
                    } else {
                        runOnUiThread {
                            loadingWrapper.visibility = View.GONE
                            retryWrapper.visibility = View.VISIBLE
                            textError.text = result.errMsg
                        }
                    }
                }
            }
            else -> {
            }
        }
    }
}

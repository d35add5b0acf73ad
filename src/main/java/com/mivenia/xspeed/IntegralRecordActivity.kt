/*
 * Shows the user's points and invitation figures and lets them bind an invitation code, trade
 * points for hours, share an invite text, read the activity rules and open the detailed record
 * screen. onCreate loads Config, binds the views and fills them from the cached user. onStart then
 * asks the server for activity info each time the screen becomes visible. That request stores the
 * rule text and the points-per-hour ratio, which the rules dialog and the exchange flow read
 * later. Binding and exchanging each pass through a confirmation dialog and then an ApiRequest
 * call, whose callback posts its UI changes with runOnUiThread.
 */
package com.mivenia.xspeed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.gson.reflect.TypeToken
import com.mivenia.xspeed.api.ApiRequest
import com.mivenia.xspeed.model.Config
import com.mivenia.xspeed.model.IntegralRecordVo
import com.mivenia.xspeed.utils.ClipBoardUtil

/**
 * Serves as the click listener for the views wired in setToolbar, initView and initData, and
 * onClick tells them apart by view id.
 */
class IntegralRecordActivity : AppCompatActivity(), View.OnClickListener {

    private var integralNum: TextView? = null

    private var bindBtn: TextView? = null

    private var numberOfInvitationsText: TextView? = null

    private var bindMsgText: TextView? = null

    private var hourEdit: EditText? = null

    private var exchangeBtn: TextView? = null

    private var inviteNowBtn: TextView? = null

    private var activityRulesText: TextView? = null

    private var bindLayout: LinearLayout? = null

    /**
     * Rule text from the info response; it stays null until getInfo succeeds, so the rules dialog
     * opened earlier has no message.
     */
    private var rule: String? = null

    /**
     * Points charged per hour, taken from the info response; null until getInfo succeeds.
     */
    private var ratio: Int? = null

    private var msgText: TextView? = null

    /**
     * Cached settings holding userVo and shareVo; read for display and sharing, and updated after
     * a successful bind.
     */
    private var config: Config? = null

    private var record: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be loaded before initData, which reads userVo from it.
        config = Config.get(this)
        setContentView(R.layout.activety_integral_record)

        setToolbar()

        initView()

        initData()
    }

    /**
     * Runs each time the screen becomes visible, including on return from the detail record
     * screen, so the info request is sent again every time.
     */
    override fun onStart() {
        super.onStart()
        getInfo()
    }

    private fun setToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<ImageView>(R.id.back).setOnClickListener(this)
        activityRulesText = findViewById<TextView>(R.id.activityRulesText)
        activityRulesText!!.setOnClickListener(this)
    }

    private fun initView() {
        integralNum = findViewById<TextView>(R.id.integral_num)

        bindBtn = findViewById<TextView>(R.id.bindBtn)

        numberOfInvitationsText = findViewById<TextView>(R.id.numberOfInvitationsText)

        bindMsgText = findViewById<TextView>(R.id.bindMsgText)

        hourEdit = findViewById<EditText>(R.id.hourEdit)

        exchangeBtn = findViewById<TextView>(R.id.exchangeBtn)

        exchangeBtn!!.setOnClickListener(this)

        inviteNowBtn = findViewById<TextView>(R.id.inviteNowBtn)

        inviteNowBtn!!.setOnClickListener(this)

        record = findViewById<TextView>(R.id.record)

        record!!.setOnClickListener(this)

        bindLayout = findViewById<LinearLayout>(R.id.bindLayout)

        msgText = findViewById<TextView>(R.id.msgText)
    }

    /**
     * Fills the screen from the cached user without a network call; an empty or null
     * invitationCode shows the bind section, while a bound user sees it hidden and the unbind
     * label.
     */
    private fun initData() {
        val userVo = config!!.userVo
        integralNum!!.text = "${userVo!!.integral}"
        if (TextUtils.isEmpty(userVo.invitationCode)) {
            bindLayout!!.visibility = View.VISIBLE
            bindBtn!!.setText(R.string.bind)
            bindBtn!!.isClickable = false
            // Setting a click listener makes the view clickable again on Android, so in this
            // branch the button still responds despite the line above.
            bindBtn!!.setOnClickListener(this)
        } else {
            bindLayout!!.visibility = View.GONE
            bindBtn!!.setText(R.string.unbind)
            bindBtn!!.isClickable = false
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.back -> finish()
            R.id.activityRulesText ->AlertDialog.Builder(this)
                    .setTitle(R.string.activityRules)
                    .setMessage(rule)
                    .setNegativeButton(R.string.navigation_drawer_close) { dialog, which ->
                    }.create().show()
            R.id.bindBtn -> {
                // The field starts with the clipboard text from ClipBoardUtil.paste, so a code
                // copied elsewhere only needs confirming.
                val codeInput = EditText(this)
                codeInput.setText(ClipBoardUtil.paste(this))
                AlertDialog.Builder(this)
                        .setTitle(R.string.bind).setView(codeInput)
                        .setNegativeButton(R.string.navigation_drawer_close, null)
                        .setPositiveButton(R.string.bind) { dialog, which ->
                            runOnUiThread {
                                bindCode(codeInput.text.toString())
                            }
                        }.create().show()
            }
            R.id.exchangeBtn -> {
                val hour = hourEdit!!.text.toString()
                if (TextUtils.isEmpty(hour)) {
                    Toast.makeText(this, R.string.hourInputMsg, Toast.LENGTH_SHORT).show()
                    return
                }
                // Points needed: hours times the server-provided ratio. Until the info request
                // has brought the ratio, the tap does nothing.
                val total = (ratio ?: return) * hour.toInt()
                AlertDialog.Builder(this)
                        .setTitle(R.string.tips)
                        .setMessage(resources.getString(R.string.exchangeMsg).replace("%h", hour).replace("%s", "$total"))
                        .setNegativeButton(R.string.navigation_drawer_close) { dialog, which ->
                        }.setPositiveButton(R.string.determine) { dialog, which ->
                    runOnUiThread {
                        exchangeTime(hour, total)
                    }
                }.create().show()
            }
            R.id.inviteNowBtn -> {
                val shareVo = config!!.shareVo
                val userVo = config!!.userVo
                // Content and link are joined by a space, and every %s in the joined text becomes
                // the user's username; content "Join %s" with link L gives "Join alice L" for user
                // alice.
                val share = shareVo!!.content + " " + shareVo.link
                val content = share.replace("%s", userVo!!.username!!)
                AlertDialog.Builder(this)
                        .setTitle(R.string.recommendedCopywriting)
                        .setMessage(content)
                        .setNeutralButton(R.string.navigation_drawer_close) { dialog, which ->
                        }.setPositiveButton(R.string.share) { dialog, which ->
                    val intent = Intent(Intent.ACTION_SEND)
                    // A plain-text send intent lets the system offer any app that accepts text.
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Firebase Deep Link")
                    intent.putExtra(Intent.EXTRA_TEXT, content)
                    startActivity(intent)
                }.setNegativeButton(R.string.copy) { dialog, which ->
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The label comes from the username_input string; pasting uses only the
                    // content text.
                    val clip = ClipData.newPlainText(resources.getString(R.string.username_input), content)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(this, R.string.copy_success, Toast.LENGTH_SHORT).show()
                }.create().show()
            }
            R.id.record -> {
                startActivity(Intent(this, IntegralDetailRecordActivity::class.java))
            }
        }
    }

    /**
     * Pulls the invitation count, the gift and award texts, the rule and the ratio from the
     * response's JSON node. The parsing runs in the callback, and only the view updates are posted
     * to the UI thread.
     */
    private fun getInfo() {
        ApiRequest.get(this)
                .getActivities { result ->
                    if (result.isSuccess) {
                        val asJsonArray = result.jsonNode!!["integralRecords"].asJsonArray
                        val list = result.getData<ArrayList<IntegralRecordVo>>(asJsonArray, object : TypeToken<ArrayList<IntegralRecordVo>>() {
                        })
                        val numberOfInvitations = result.jsonNode!!["numberOfInvitations"].asInt
                        val bindGiftTime = result.jsonNode!!["bindGiftTime"].asString
                        val pointsAwarded = result.jsonNode!!["pointsAwarded"].asString
                        rule = result.jsonNode!!["rule"].asString
                        ratio = result.jsonNode!!["ratio"].asInt
                        runOnUiThread {
                            // The layout texts hold a %s placeholder that is replaced here; after
                            // the first success no placeholder remains, so later calls from
                            // onStart leave these two texts as they are.
                            msgText!!.text = msgText!!.text.toString().replace("%s", bindGiftTime)
                            bindMsgText!!.text = bindMsgText!!.text.toString().replace("%s", pointsAwarded)
                            numberOfInvitationsText!!.text = numberOfInvitations.toString()
                        }
                    } else {
                        runOnUiThread { Toast.makeText(this, result.errMsg, Toast.LENGTH_SHORT).show() }
                    }
                }
    }

    /**
     * Exchanges points for hours after a local balance check against the cached user. If integral
     * is 20 and total is 30, it shows the not-enough-points toast and sends no request.
     */
    fun exchangeTime(hour: String, total: Int) {
        val userVo = config!!.userVo
        if (userVo!!.integral!! < total) {
            Toast.makeText(this, R.string.notEnoughPoints, Toast.LENGTH_SHORT).show()
            return
        }
        // Keeps the button from taking repeated taps while the request is running; the callback
        // turns it back on before it looks at the result, on success and on failure alike.
        exchangeBtn!!.isClickable = false
        ApiRequest.get(this)
                .exchangeTime(hour) { result ->
                    runOnUiThread {
                        exchangeBtn!!.isClickable = true
                    }
                    if (result.isSuccess) {
                        runOnUiThread {
                            // The new balance comes from the response's integral field as a
                            // Double, so 20 is displayed as "20.0".
                            integralNum!!.text = result.jsonNode!!["integral"].asDouble.toString()
                            Toast.makeText(this, result.errMsg, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(this, result.errMsg, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
    }

    /**
     * Sends the entered code to the server after rejecting an empty one locally. On success it
     * hides the bind section and writes the code into the cached user, so the next initData shows
     * the bound state.
     */
    fun bindCode(code: String) {
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, R.string.codeInputMsg, Toast.LENGTH_SHORT).show()
            return
        }

        ApiRequest.get(this)
                .bindCode(code) { result ->

                    if (result.isSuccess) {
                        runOnUiThread {
                            bindLayout!!.visibility = View.GONE
                            bindBtn!!.isClickable = false
                            bindBtn!!.setText(R.string.unbind)
                            val userVo = config!!.userVo
                            userVo!!.invitationCode = code
                            // Assigns the changed user back to config.userVo so the stored user
                            // also carries the new code.
                            config!!.userVo = userVo
                            // The server's message is shown in a dialog instead of a toast, so the
                            // user has to close it.
                            AlertDialog.Builder(this)
                                    .setTitle(R.string.tips)
                                    .setMessage(result.errMsg)
                                    .setNegativeButton(R.string.navigation_drawer_close) { dialog, which ->
                                    }.create().show()
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(this, result.errMsg, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
    }
}

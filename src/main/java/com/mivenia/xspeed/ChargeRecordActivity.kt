/*
 * Shows the user's payment records. Each load hides the list, shows the loading area and requests
 * pay logs through ApiRequest. On success the "payLogList" array becomes VipRenewLogVo items for a
 * ChargeRecordAdapter. On failure the message turns into a retry prompt, and tapping it runs the
 * same load again.
 */
package com.mivenia.xspeed

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.gson.reflect.TypeToken
import com.mivenia.xspeed.adapter.ChargeRecordAdapter
import com.mivenia.xspeed.api.ApiRequest
import com.mivenia.xspeed.api.ApiResult
import com.mivenia.xspeed.model.VipRenewLogVo

class ChargeRecordActivity : AppCompatActivity(), View.OnClickListener {
    var vipRenewList: ListView? = null
    var loadingWrap: LinearLayout? = null
    private var loading: ProgressBar? = null
    var textMsg: TextView? = null
    var emptyText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.charge_record)
        setToolbar()
        initView()
    }

    private fun setToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val back = findViewById<ImageView>(R.id.back)
        back.setOnClickListener(this)
    }

    private fun initView() {
        vipRenewList = findViewById(R.id.charge_record_list)
        loadingWrap = findViewById(R.id.loadingWrap)
        loading = findViewById(R.id.loading)
        textMsg = findViewById(R.id.textMsg)
        emptyText = findViewById(R.id.empty)
        // The message view doubles as the retry button, so its clicks go through onClick back into
        // initData.
        textMsg!!.setOnClickListener(this)
        initData()
    }

    private fun initData() {
        // Every load, first or retry, resets to the loading state before the request goes out.
        vipRenewList!!.visibility = View.GONE
        loadingWrap!!.visibility = View.VISIBLE
        ApiRequest.get(this).payLogs { result: ApiResult ->
            if (result.isSuccess) {
                // Views may only be changed on the main thread, so the result is applied through
                // runOnUiThread.
                runOnUiThread {
                    vipRenewList!!.visibility = View.VISIBLE
                    loadingWrap!!.visibility = View.GONE
                    val json = result.jsonNode
                    val array = json!!.getAsJsonArray("payLogList")
                    // The TypeToken carries the full generic type ArrayList<VipRenewLogVo>, which
                    // a plain class reference would lose when getData converts the array.
                    val logList = result.getData<ArrayList<VipRenewLogVo>>(array, object : TypeToken<ArrayList<VipRenewLogVo>>() {})
                    val adapter = ChargeRecordAdapter(this@ChargeRecordActivity, logList)
                    vipRenewList!!.adapter = adapter
                    // With emptyView set, the ListView shows the empty text in its place when the
                    // adapter has no rows.
                    vipRenewList!!.emptyView = emptyText
                }
            } else {
                runOnUiThread {
                    vipRenewList!!.visibility = View.GONE
                    // The loading area stays visible so textMsg, now showing the retry string, can
                    // be tapped.
                    loadingWrap!!.visibility = View.VISIBLE
                    textMsg!!.setText(R.string.retry)
                }
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.back -> finish()
            R.id.textMsg -> initData()
        }
    }
}

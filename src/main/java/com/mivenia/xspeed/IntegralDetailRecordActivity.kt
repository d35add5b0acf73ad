/*
 * Lists the user's points records. Each load hides the list, shows the loading area and calls
 * getActivities on ApiRequest. On success the "integralRecords" array is parsed into
 * IntegralRecordVo items inside the callback, and only the view updates are posted to the main
 * thread. On failure the server's error message is shown as a toast and the message view becomes a
 * retry button that reloads.
 */
package com.mivenia.xspeed

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.gson.reflect.TypeToken
import com.mivenia.xspeed.adapter.IntegralRecordAdapter
import com.mivenia.xspeed.api.ApiRequest
import com.mivenia.xspeed.api.ApiResult
import com.mivenia.xspeed.model.IntegralRecordVo

class IntegralDetailRecordActivity : AppCompatActivity(), View.OnClickListener {
    var integralRecordList: ListView? = null
    var loadingWrap: LinearLayout? = null
    private var loading: ProgressBar? = null
    var textMsg: TextView? = null
    var emptyText: TextView? = null
    /**
     * Holds the adapter from the latest successful load; each reload replaces it with a new one.
     */
    var integralRecordAdapter: IntegralRecordAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activety_integral_detail_record)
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
        integralRecordList = findViewById(R.id.integral_record_list)
        loadingWrap = findViewById(R.id.loadingWrap)
        loading = findViewById(R.id.loading)
        textMsg = findViewById(R.id.textMsg)
        emptyText = findViewById(R.id.empty)
        // Taps on the message view reach onClick, which calls initData again to retry.
        textMsg!!.setOnClickListener(this)
        initData()
    }

    private fun initData() {
        // A retry starts from the same loading state as the first load, hiding any list from
        // before.
        integralRecordList!!.visibility = View.GONE
        loadingWrap!!.visibility = View.VISIBLE
        ApiRequest.get(this).getActivities { it: ApiResult ->
            if (it.isSuccess) {
                // Parsing runs before runOnUiThread, so the main thread receives a finished list.
                // jsonNode is asserted non-null with !!.
                val json = it.jsonNode
                val jsonElement = json!!["integralRecords"]
                val array = jsonElement.asJsonArray
                // The TypeToken keeps the element type IntegralRecordVo, which a plain ArrayList
                // class would lose when getData converts the array.
                val list: ArrayList<IntegralRecordVo> = it.getData<ArrayList<IntegralRecordVo>>(array, object : TypeToken<ArrayList<IntegralRecordVo>>() {})
                runOnUiThread {
                    integralRecordList!!.visibility = View.VISIBLE
                    loadingWrap!!.visibility = View.GONE
                    integralRecordAdapter = IntegralRecordAdapter(this@IntegralDetailRecordActivity, list)
                    integralRecordList!!.adapter = integralRecordAdapter
                    // With emptyView set, the empty text replaces the list when the parsed list
                    // has no entries.
                    integralRecordList!!.emptyView = emptyText
                }
            } else {
                runOnUiThread {
                    // Kotlin lambdas do not rebind this, so here it is still the activity and
                    // serves as the Toast's context.
                    Toast.makeText(this, it.errMsg, Toast.LENGTH_SHORT).show()
                    integralRecordList!!.visibility = View.GONE
                    // Keeping the loading area visible leaves textMsg on screen so the retry text
                    // can be tapped.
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

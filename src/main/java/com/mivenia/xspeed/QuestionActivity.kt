/*
 * Shows a list of FAQ entries fetched from the server. Creation sets up the toolbar and back
 * button, opens a blocking progress dialog, then requests the list. The callback dismisses the
 * dialog, converts the JSON array into FaqVo items and binds them to the list view on the UI
 * thread.
 */
package com.mivenia.xspeed

import android.app.ProgressDialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.gson.reflect.TypeToken
import com.mivenia.xspeed.adapter.FaqAdapter
import com.mivenia.xspeed.api.ApiRequest
import com.mivenia.xspeed.model.FaqVo

class QuestionActivity : AppCompatActivity(), View.OnClickListener {

    private var loadingDialog: ProgressDialog? = null
    internal var faqList: ListView? = null

    override fun onClick(view: View) {
        when (view.id) {
            R.id.back -> finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_questions)
        setToolbar()
        // The dialog must exist before initView starts the request, because the callback dismisses
        // it.
        showLoading()
        initView()

    }

    private fun initView() {

        faqList = findViewById(R.id.faq_list)
        initData()
    }

    private fun initData() {
        // The dialog is hidden whether or not the request succeeds; on failure the list stays
        // empty.
        ApiRequest.get(this).getFaqList({ apiResult ->
            hideLoading()
            if (apiResult.isSuccess) {
                val faqArray = apiResult.jsonNode!!.getAsJsonArray("faqBeanList")
                val dataList = apiResult.getData(faqArray, object : TypeToken<java.util.ArrayList<FaqVo>>() {})
                val faqAdapter = FaqAdapter(this, dataList)
                // the result may arrive off the main thread
                runOnUiThread { faqList!!.setAdapter(faqAdapter) }
            }
        })
    }

    private fun setToolbar() {
        val mToolBar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(mToolBar)

        findViewById<ImageView>(R.id.back).setOnClickListener(this)

    }

    private fun showLoading() {
        // Indeterminate and not cancelable, so the user waits for the result or for the activity
        // to close.
        loadingDialog = ProgressDialog.show(this,
                getString(R.string.loading),
                getString(R.string.loading_msg), true, false)

    }

    /**
     * Clearing the field means a later call, such as from onDestroy after the callback, does
     * nothing.
     */
    internal fun hideLoading() {
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()
            loadingDialog = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        hideLoading()
    }
}

/*
 * Shows the user's tickets as a list fetched from the server, and lets them open one ticket's
 * detail screen or start a new ticket. onCreate inflates the layout, hooks up the toolbar back
 * arrow and looks up the views, but loads nothing itself. initData runs from onStart and again
 * when the message text is tapped. It shows the loading wrapper, asks ApiRequest for the question
 * list, parses the reply into TicketVo objects and, on the UI thread, installs a TicketAdapter and
 * hides the wrapper. Because loading happens in onStart, the list is fetched again each time the
 * screen becomes visible, including after returning from the detail or add screens.
 */
package com.mivenia.xspeed

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.gson.reflect.TypeToken
import com.mivenia.xspeed.adapter.TicketAdapter
import com.mivenia.xspeed.api.ApiRequest
import com.mivenia.xspeed.model.TicketVo

class TicketActivity : AppCompatActivity(), View.OnClickListener {
    var ticketList: ListView? = null
    var loadingWrap: LinearLayout? = null
    var textMsg: TextView? = null
    var emptyText:TextView? = null
    private var loading: ProgressBar? = null
    private var addTicket: TextView? = null
    /**
     * The request code sent with every launch of TicketDetailActivity from a row click.
     */
    private val DETAIL_REQUEST_CODE = 2003
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket)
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
        ticketList = findViewById(R.id.ticket_list)
        loadingWrap = findViewById(R.id.loadingWrap)
        loading = findViewById(R.id.loading)
        textMsg = findViewById(R.id.textMsg)
        textMsg!!.setOnClickListener(this)
        emptyText = findViewById(R.id.empty)

        // A row click takes the ticket from the row view's tag, so it relies on TicketAdapter
        // storing each row's TicketVo there. A row without that tag makes the cast throw. The
        // ticket's qid is passed as a string under the "id" extra.
        ticketList!!.onItemClickListener = object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val vo = view!!.tag as TicketVo
                val intent = Intent(this@TicketActivity,TicketDetailActivity::class.java)
                intent.putExtra("id", vo.qid.toString())
                startActivityForResult(intent, DETAIL_REQUEST_CODE)
            }

        }
        addTicket = findViewById(R.id.addTicket)
        addTicket!!.setOnClickListener(this)


    }
    private  fun initData(){
        // The loading wrapper goes visible before every request, including retries started from
        // textMsg.
        loadingWrap!!.visibility = View.VISIBLE
        ApiRequest.get(this).getQuestionList { resp ->
            if (resp.isSuccess){
                // A successful reply must carry a "questionBeans" array inside jsonNode. It is
                // read through a TypeToken so that Gson keeps the TicketVo element type.
                val questions = resp.jsonNode!!.getAsJsonArray("questionBeans")
                val beans:ArrayList<TicketVo> = resp.getData(questions,object : TypeToken<ArrayList<TicketVo>>(){})
                val adapter = TicketAdapter(this@TicketActivity,beans)
                runOnUiThread {
                    ticketList!!.adapter = adapter
                    // The empty view is set together with the adapter, so an empty "questionBeans"
                    // array shows emptyText rather than a blank list.
                    ticketList!!.emptyView = emptyText
                    loadingWrap!!.visibility = View.GONE
                }
            } else {
                // On failure the loading wrapper stays visible with the server's error in textMsg.
                // Tapping that text calls initData again.
                runOnUiThread {
                    textMsg!!.setText(resp.errMsg)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        initData()
    }
    override fun onClick(v: View) {
        when(v.id){
            R.id.back -> finish()
            R.id.addTicket -> startActivity(Intent(this,AddTicketActivity::class.java))
            R.id.textMsg -> initData()
        }
    }
}

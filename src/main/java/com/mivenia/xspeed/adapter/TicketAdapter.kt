/*
 * Lists the TicketVo entries from the list it is given, showing content, creation time and an
 * unread badge for tickets whose viewed flag is false. getView looks up its three text views on
 * every call instead of caching them.
 */
package com.mivenia.xspeed.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.mivenia.xspeed.R
import com.mivenia.xspeed.model.TicketVo

class TicketAdapter(private val context: Context, private var ticketVos: ArrayList<TicketVo>) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)

    override fun getView(position: Int, view: View?, viewGroup: ViewGroup?): View {

        var cView = view

        if (cView == null) {
            cView = inflater.inflate(R.layout.ticket_item, null)
        }

        val title = cView!!.findViewById<TextView>(R.id.title)
        val time = cView.findViewById<TextView>(R.id.time)
        val badge = cView.findViewById<TextView>(R.id.badge)

        val ticket = ticketVos[position]

        title.text = ticket.content
        time.text = ticket.createTime

        // Both branches set visibility, so a reused row never keeps the previous ticket's badge.
        if (ticket.viewed) {
            badge.visibility = View.GONE
        } else {
            badge.visibility = View.VISIBLE
        }

        // The tag holds the bound TicketVo, so code holding the row view can read its ticket
        // without the position.
        cView.tag = ticket

        return cView
    }

    override fun getItem(i: Int): Any {
        return ticketVos[i]
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getCount(): Int {
        return ticketVos.size
    }
}

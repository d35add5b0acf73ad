/*
 * Shows IntegralRecordVo entries as ListView rows with a message, a formatted creation time and a
 * signed point value. getView reuses a recycled row and its tag-cached ViewHolder. It picks msg or
 * enMsg by the stored language and formats createdTime with one shared formatter. It colors the
 * value by its sign. setList swaps the backing list, but BaseAdapter rows refresh only after
 * notifyDataSetChanged is called.
 */
package com.mivenia.xspeed.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.mivenia.xspeed.R
import com.mivenia.xspeed.model.IntegralRecordVo
import com.mivenia.xspeed.utils.SharedPreferencesUtils

import java.text.SimpleDateFormat
import java.util.Locale

class IntegralRecordAdapter() : BaseAdapter() {
    private var inflater: LayoutInflater? = null
    /**
     * Shared by all rows. The pattern uses a 24-hour clock with seconds.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private var context: Context? = null
    private var integralRecordVos: ArrayList<IntegralRecordVo>? = null

    constructor(context: Context, integralRecordVos: ArrayList<IntegralRecordVo>) : this() {
        this.context = context
        this.integralRecordVos = integralRecordVos
        this.inflater = LayoutInflater.from(context)
    }

    /**
     * Only replaces the reference. The caller must notify the adapter so the visible rows rebind.
     */
    fun setList(integralRecordVos: ArrayList<IntegralRecordVo>) {
        this.integralRecordVos = integralRecordVos
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        if (view == null) {
            view = inflater!!.inflate(R.layout.integral_record_item, null)
        }

        var holder: ViewHolder? = null
        if (view!!.tag != null) {
            holder = view.tag as ViewHolder
        }
        if (holder == null) {
            holder = ViewHolder()
            view.tag = holder
            holder.desc = view.findViewById(R.id.msg_text)
            holder.createdTime = view.findViewById(R.id.timeText)
            holder.integral = view.findViewById(R.id.integral_text)
            view.tag = holder
        }

        val vo = integralRecordVos!![position]

        val locale = Locale.getDefault()
        // The saved preference wins, and the device language is the default. Only exact "zh" shows
        // msg; any other value shows enMsg.
        val language = SharedPreferencesUtils.getString("application_language", locale.language)
        if ("zh" == language) {
            holder!!.desc!!.text = vo.msg
        } else {
            holder!!.desc!!.text = vo.enMsg
        }
        holder.createdTime!!.text = format.format(vo.createdTime)
        // Plain text first, so a negative value keeps its own sign: -3 shows "-3" and 0 shows "0".
        holder.integral!!.text = vo.integral.toString()
        //设置字体颜色
        if (vo.integral.toInt() > 0) {
            holder.integral!!.text = "+" + vo.integral
            holder.integral!!.setTextColor(Color.parseColor("#E93E44"))
        } else {
            // Both branches set a color so a recycled row never keeps the color of its previous
            // entry.
            holder.integral!!.setTextColor(Color.parseColor("#459B39"))
        }

        return view

    }

    override fun getItem(position: Int): Any {
        return integralRecordVos!!.get(position)
    }

    override fun getCount(): Int {
        return integralRecordVos!!.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private inner class ViewHolder {
        var desc: TextView? = null
        var integral: TextView? = null
        var createdTime: TextView? = null
    }
}

/*
 * Shows a list of VipRenewLogVo entries as ListView rows with duration, cost, description,
 * creation time and payment id. getView reuses a recycled row together with the ViewHolder cached
 * in its tag, then fills the fields. The stored language picks Chinese or English wording and the
 * currency sign. Tapping the payment id copies it to the clipboard. The no-argument constructor
 * leaves context, inflater and list null, so the secondary constructor must be used before the
 * list view asks for rows.
 */
package com.mivenia.xspeed.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast

import com.mivenia.xspeed.R
import com.mivenia.xspeed.model.VipRenewLogVo
import com.mivenia.xspeed.utils.SharedPreferencesUtils

import java.util.Locale

class ChargeRecordAdapter() : BaseAdapter() {
    private var inflater: LayoutInflater? = null
    private var context: Context? = null
    private var vipRenewLogList: ArrayList<VipRenewLogVo>? = null

    /**
     * Stores the caller's list itself, so later changes to it appear after the list view is
     * notified.
     */
    constructor(context: Context, vipRenewLogVos: ArrayList<VipRenewLogVo>) : this() {
        this.context = context
        this.vipRenewLogList = vipRenewLogVos
        this.inflater = LayoutInflater.from(context)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        if (view == null) {
            view = inflater!!.inflate(R.layout.charge_record_item, null)
        }

        var holder: ViewHolder? = null
        // A recycled row already carries its holder in the tag, so findViewById runs only once per
        // inflated row.
        if (view!!.tag != null) {
            holder = view.tag as ViewHolder
        }
        if (holder == null) {
            holder = ViewHolder()
            view.tag = holder
            holder.desc = view.findViewById(R.id.num_text)
            holder.priceText = view.findViewById(R.id.price_text)
            holder.nameText = view.findViewById(R.id.name_text)
            holder.timeText = view.findViewById(R.id.time_text)
            holder.orderNoText = view.findViewById(R.id.order_no_text)
            view.tag = holder
        }

        val vipLog = vipRenewLogList!![position]

        val locale = Locale.getDefault()
        // The saved preference wins, and the device language is the default. Only an exact "zh"
        // selects Chinese; "en", "fr" or "zh-TW" all get English.
        val language = SharedPreferencesUtils.getString("application_language", locale.language)
        if ("zh" == language) {
            holder!!.desc!!.text = "获取 " + vipLog.duration + " 天"
            // For example, cost 12 shows as "￥ 12" here and as "$ 12" in the English branch.
            holder.priceText!!.text = "￥ " + vipLog.cost
        } else {
            // A duration of 30 gives "Get 30 day"; the text is joined as is, with no plural
            // handling.
            holder!!.desc!!.text = "Get " + vipLog.duration + " day"
            holder.priceText!!.text = "$ " + vipLog.cost
        }
        holder.nameText!!.text = vipLog.desc
        holder.timeText!!.text = vipLog.createTime
        holder.orderNoText!!.text = vipLog.paymentId

        // Each bind sets a new listener that replaces the recycled row's old one, so a tap copies
        // the paymentId of the entry bound at that moment.
        holder.orderNoText!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // 复制到粘贴板里面去
                val clipboardManager = context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The clip label comes from the order_number string and the clip text is the raw
                // paymentId.
                val clipData = ClipData.newPlainText(context!!.resources.getString(R.string.order_number),
                    vipLog.paymentId
                )
                clipboardManager.setPrimaryClip(clipData)
                Toast.makeText(context, R.string.copy_success, Toast.LENGTH_SHORT).show()
            }
        })

        return view!!

    }

    /**
     * Like getCount and getView, this throws if the list was never set.
     */
    override fun getItem(position: Int): Any {
        return vipRenewLogList!!.get(position)
    }

    override fun getCount(): Int {
        return vipRenewLogList!!.size
    }

    /**
     * The row index is the id, so ids are not stable when the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Holds a row's views after the first lookup so a rebind only sets text.
     */
    private inner class ViewHolder {
        var desc: TextView? = null
        var priceText: TextView? = null
        var timeText: TextView? = null
        var orderNoText: TextView? = null
        var nameText: TextView? = null
    }
}

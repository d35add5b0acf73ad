package com.mivenia.xspeed.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.mivenia.xspeed.R
import com.mivenia.xspeed.model.FaqVo

/**
 * FAQ list where tapping a title expands or collapses its content.
 */
class FaqAdapter() : BaseAdapter() {

    private var inflater: LayoutInflater? = null
    private var context: Context? = null
    private var faqList: ArrayList<FaqVo>? = null
    /** Positions of the expanded questions; a recycled row view holds no state of its own. */
    private val openPositions = HashSet<Int>()

    constructor(context: Context, faqList: ArrayList<FaqVo>) : this() {
        this.context = context
        this.faqList = faqList
        this.inflater = LayoutInflater.from(context)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        if (view == null) {
            view = inflater!!.inflate(R.layout.faq_record, null)
        }

        // Reuse the holder in the tag so the lookups run only when a row is first inflated.
        var holder: ViewHolder? = null
        if (view!!.tag != null) {
            holder = view.tag as ViewHolder
        }
        if (holder == null) {
            holder = ViewHolder()
            view.tag = holder
            holder.titleWrap = view.findViewById(R.id.title_wrap)
            holder.titleText = view.findViewById(R.id.title_text)
            holder.contentText = view.findViewById(R.id.content_text)
            holder.btnImage = view.findViewById(R.id.btn_image)
        }

        val viewHolder = holder
        val vo = faqList!![position]
        viewHolder.titleText!!.text = vo.title
        viewHolder.contentText!!.text = vo.content
        // The open state drives both the arrow icon and the content visibility. GONE drops the
        // content from layout, so a collapsed row takes only the title's height.
        if (openPositions.contains(position)) {
            viewHolder.btnImage!!.setImageResource(R.drawable.up)
            viewHolder.contentText!!.visibility = View.VISIBLE
        } else {
            viewHolder.btnImage!!.setImageResource(R.drawable.down_1)
            viewHolder.contentText!!.visibility = View.GONE
        }

        // The click flips this position's state, then notifyDataSetChanged rebinds the rows so the
        // icon and visibility follow the new state.
        viewHolder.titleWrap!!.setOnClickListener { v ->
            if (!openPositions.remove(position)) openPositions.add(position)
            notifyDataSetChanged()

        }

        return view!!

    }

    override fun getItem(position: Int): Any {
        return faqList!![position]
    }

    override fun getCount(): Int {
        return faqList!!.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private inner class ViewHolder {
        var titleWrap: LinearLayout? = null
        var titleText: TextView? = null
        var contentText: TextView? = null
        var btnImage: ImageView? = null
    }
}

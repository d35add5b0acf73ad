/*
 * Feeds a list view with a fixed set of three language rows and tracks the selected one by name.
 * The selection starts from LocalManageUtil.getSelectLanguage and changes when a row or its
 * checkbox is tapped. Both paths call the LanguageListener with the chosen LanguageVo and then
 * store its name. getView reuses rows through a ViewHolder kept in the view tag and redraws the
 * checkbox on every bind.
 */
package com.mivenia.xspeed.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.mivenia.xspeed.R
import com.mivenia.xspeed.model.Config
import com.mivenia.xspeed.model.LanguageVo
import com.mivenia.xspeed.utils.LocalManageUtil

class LanguageAdapter(
    private val context: Context,
    private var listener: LanguageListener
) : BaseAdapter() {

    private val config = Config.get(context)
    private val inflater = LayoutInflater.from(context)
    private val languageList = ArrayList<LanguageVo>()
    /**
     * A row counts as selected only when its name equals this value exactly.
     */
    private var currentLanguageName = ""

    /**
     * Rows are added in this order, and getItemId returns the position, so each item's id is its
     * index here.
     */
    init {
        var item = LanguageVo()
        item.name = "自动"
        languageList.add(item)

        item = LanguageVo()
        item.name = "简体中文"
        languageList.add(item)

        item = LanguageVo()
        item.name = "English"
        languageList.add(item)

        // If the saved value matches none of the three names, no row is drawn as checked.
        currentLanguageName = LocalManageUtil.getSelectLanguage(context)
    }


    override fun getView(position: Int, view: View?, viewGroup: ViewGroup?): View {

        var cView = view

        if (cView == null) {
            cView = inflater.inflate(R.layout.language_item, null)
        }

        var viewHolder: ViewHolder? = null

        if (cView!!.tag != null) {
            viewHolder = cView.tag as ViewHolder
        }

        if (viewHolder == null) {

            viewHolder = ViewHolder()
            cView.setTag(viewHolder)

            viewHolder.imgFlag = cView.findViewById<ImageView>(R.id.imgIcon)
            viewHolder.textName = cView.findViewById<TextView>(R.id.txtName)
            viewHolder.itemWrap = cView.findViewById(R.id.item_wrap)
            viewHolder.check = cView.findViewById(R.id.checkApp)

        }

        val languageVo = languageList[position]

        viewHolder.textName.text = languageVo.name

        // The listener is replaced on each bind so a reused row reports its current item. The name
        // is stored after the callback, but the list is not redrawn here, so checkboxes already on
        // screen keep their old state until getView runs again.
        viewHolder.itemWrap.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                this@LanguageAdapter.listener.onClick(languageVo)
                currentLanguageName = languageVo.name
            }
        })

        // The row matching the selected name is checked and disabled, so it cannot be unchecked.
        // Every other row is unchecked and can be tapped to pick it. A recycled row's listener is
        // dropped first, so setting its state reports no choice.
        viewHolder.check.setOnCheckedChangeListener(null)
        viewHolder.check.isChecked = languageVo.name.equals(currentLanguageName)
        viewHolder.check.isEnabled = !languageVo.name.equals(currentLanguageName)

        viewHolder.check.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Only a change to checked counts as a choice. The selected row's box is disabled,
                // so it cannot send an uncheck.
                if (isChecked) {
                    this@LanguageAdapter.listener.onClick(languageVo)
                    currentLanguageName = languageVo.name
                }
            }
        })

        return cView
    }

    override fun getItem(i: Int): Any {
        return languageList[i]
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getCount(): Int {
        return languageList.size
    }

    inner class ViewHolder {
        lateinit var imgFlag: ImageView
        lateinit var textName: TextView
        lateinit var itemWrap: View
        lateinit var check: CheckBox
    }
}

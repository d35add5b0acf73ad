/*
 * Lists websites by logo and name, and tapping a row opens that site's URL. The list passed in is
 * kept by reference, and count, item and view all read from it by position. Changes the caller
 * makes to it appear after notifyDataSetChanged.
 */
package com.mivenia.xspeed.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.nostra13.universalimageloader.core.ImageLoader
import com.mivenia.xspeed.R
import com.mivenia.xspeed.model.Config
import com.mivenia.xspeed.model.WebsiteVo

class WebsiteAdapter constructor() : BaseAdapter() {

    private var context: Context? = null
    private var inflater: LayoutInflater? = null
    private var config: Config? = null

    private var websiteList: ArrayList<WebsiteVo>? = null

    var imageLoader: ImageLoader? = null


    constructor(context: Context, websiteList: ArrayList<WebsiteVo>) : this() {
        this.context = context
        this.inflater = LayoutInflater.from(context)
        this.config = Config.get(context)
        this.websiteList = websiteList
        imageLoader = ImageLoader.getInstance()

    }

    /**
     * A recycled row gets a new click listener on each bind, so a tap always opens the site bound
     * at that moment.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = inflater!!.inflate(R.layout.website_item, null)
        }
        val name = convertView!!.findViewById<TextView>(R.id.website_name)
        val websiteVo=websiteList!![position]

        val icon = convertView.findViewById<ImageView>(R.id.website_icon)
        val itemWrap = convertView.findViewById<View>(R.id.website_item)
        // No options are passed, so the loader's default display options apply.
        imageLoader!!.displayImage(websiteVo.logo, icon)
        name.setText(websiteVo.name)
        // Open the website in a browser
        itemWrap.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // ACTION_VIEW with the BROWSABLE category limits the match to activities that
                // accept browsable links. Uri.parse does not validate, so the URL is passed on as
                // given.
                var intent = Intent(Intent.ACTION_VIEW)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.data = Uri.parse(websiteVo.url)
                context!!.startActivity(intent)

            }
        })
        return convertView
    }

    override fun getItem(position: Int): Any {
        return websiteList!![position]
    }

    /**
     * The id is the position, so it does not follow an item if the list is reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return websiteList!!.size
    }
}

/*
 * Shows the product list taken from Config and highlights the product whose id equals
 * currentProduct. getView fills in the name, both prices, the description and a currency sign. The
 * sign comes from the stored application_language setting, with the device language as the
 * fallback. Tapping a row stores its id as currentProduct and then notifies the ProductListener.
 * The highlight is worked out again only when getView runs. Rows are reused through a ViewHolder
 * kept in the view tag.
 */
package com.mivenia.xspeed.adapter

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.mivenia.xspeed.R
import com.mivenia.xspeed.model.Config
import com.mivenia.xspeed.model.ProductVo
import com.mivenia.xspeed.utils.SharedPreferencesUtils
import java.util.Locale

class ProductAdapter(
    private val context: Context,
    private var productClickListener: ProductListener,
    private var currentProduct: String
) : BaseAdapter() {

    private val config = Config.get(context)
    /**
     * Read once from Config at construction; getCount, getItem and getView all index this same
     * list, so positions stay aligned.
     */
    private val productList = config.productList
    private val inflater = LayoutInflater.from(context)

    override fun getView(position: Int, view: View?, viewGroup: ViewGroup?): View {

        var cView = view

        if (cView == null) {
            cView = inflater.inflate(R.layout.product_item, null)
        }

        var viewHolder: ViewHolder? = null

        if (cView!!.tag != null) {
            viewHolder = cView.tag as ViewHolder
        }

        if (viewHolder == null) {

            viewHolder = ViewHolder()
            cView.setTag(viewHolder)

            viewHolder.textName = cView.findViewById<TextView>(R.id.name)
            viewHolder.imgFlag = cView.findViewById<ImageView>(R.id.checkbox)
            viewHolder.itemWrap = cView.findViewById<RelativeLayout>(R.id.productLayout)
            viewHolder.priceOld = cView.findViewById<TextView>(R.id.priceOld)
            viewHolder.priceNew = cView.findViewById<TextView>(R.id.priceNew)
            viewHolder.unit = cView.findViewById<TextView>(R.id.unit)
            viewHolder.unit_1 = cView.findViewById<TextView>(R.id.unit_1)
            viewHolder.msg = cView.findViewById<TextView>(R.id.msg_layout)
        }

        val product = productList[position]

        viewHolder.priceOld.text = product.price
        viewHolder.textName.text = product.name
        viewHolder.priceNew.text = product.priceNew
        // The stored setting wins over the device locale. For example, a device in Chinese with
        // any stored value other than "zh" gets the dollar sign. Only the exact value "zh" selects
        // the other sign.
        var language = Locale.getDefault().language
        language = SharedPreferencesUtils.getString("application_language", language)
        if ("zh" == language) {
            //设置人民币符号 ¥
            viewHolder.unit.text = "\uFFE5"
            viewHolder.unit_1.text = "\uFFE5"
        } else {
            viewHolder.unit.text = "$"
            viewHolder.unit_1.text = "$"
        }

        // price holds the old price, which is struck through; priceNew is drawn normally beside
        // it.
        viewHolder.priceOld.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG;

        viewHolder.itemWrap.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // currentProduct is set before the callback, so a listener that refreshes the list
                // sees this row as the selected one.
                currentProduct = product.id
                productClickListener.onClick(product)
            }
        })
        // The description goes to msg, the msg_layout text view.
        viewHolder.msg.text = product.desc

        // Both branches set both the check image and the row background, so a reused row never
        // keeps the previous item's selected look.
        if (product.id == currentProduct) {
            viewHolder.imgFlag.setImageResource(R.drawable.check_checked)
            viewHolder.itemWrap.setBackgroundResource(R.drawable.check_product_style)
        } else {
            viewHolder.imgFlag.setImageResource(R.drawable.check_normal)
            viewHolder.itemWrap.setBackgroundResource(R.drawable.no_check_product_style)
        }

        return cView
    }

    override fun getItem(i: Int): Any {
        return productList[i]
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getCount(): Int {
        return productList.size
    }

    private inner class ViewHolder {
        internal lateinit var imgFlag: ImageView
        internal lateinit var textName: TextView
        internal lateinit var priceOld: TextView
        internal lateinit var priceNew: TextView
        internal lateinit var itemWrap: View
        internal lateinit var unit: TextView
        internal lateinit var unit_1: TextView
        internal lateinit var msg: TextView
    }
}

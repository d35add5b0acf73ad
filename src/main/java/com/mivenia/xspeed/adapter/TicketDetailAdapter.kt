/*
 * Shows a ticket's replies as chat bubbles in a list: replies with userType 0 lean right and all
 * others lean left. Only the context constructor prepares what getView uses: the inflater, two
 * margin sizes, the shared image options and one full-screen dialog. setTicketDetail replaces the
 * reply list and asks the list to redraw. getView then binds each reply, loading its image through
 * ImageLoader and wiring a tap that copies the shown drawable into a zoomable view inside the
 * shared dialog.
 */
package com.mivenia.xspeed.adapter

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware
import com.ortiz.touchview.TouchImageView
import com.mivenia.xspeed.R
import com.mivenia.xspeed.model.ReplyVo

/**
 * Rows can be drawn only by instances built with the context constructor below, because getView
 * dereferences the inflater and margins that it sets.
 */
class TicketDetailAdapter constructor() : BaseAdapter() {
    private var context: Context? = null
    private var inflater: LayoutInflater? = null
    private val ticketVos=ArrayList<ReplyVo>()

    /**
     * Pixel sizes read from dimension resources. The big margin goes on the side the bubble leans
     * away from, which pushes it toward the other edge.
     */
    private var ticketMargin: Int? = null

    private var ticketMarginBig: Int? = null
    private var options: DisplayImageOptions? = null

    /**
     * Created with no looper argument, so it posts to the thread that built the adapter.
     */
    val handler = Handler()

    /**
     * One dialog is shared by every row; each tap replaces its content view before showing it.
     */
    var dialog: Dialog? = null

    constructor(context: Context) : this() {
        this.context = context
        this.inflater = LayoutInflater.from(context)
        this.ticketMargin = context.resources.getDimension(R.dimen.ticket_margin).toInt()
        this.ticketMarginBig = context.resources.getDimension(R.dimen.ticket_margin_big).toInt()
        initOptions()
        initImageDialog()
    }


    /**
     * The null check keeps the first dialog on any repeat call. MATCH_PARENT on both axes lets the
     * image fill the screen.
     */
    private fun initImageDialog() {
        if (dialog == null) {
            dialog = Dialog(context!!, R.style.FullActivity)
            val params = WindowManager.LayoutParams()
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.MATCH_PARENT
            dialog!!.window!!.attributes = params;
        }
    }

    /**
     * A TouchImageView sized to its content lets the full-screen image be zoomed.
     */
    internal fun getImageView(drawable: Drawable): ImageView {
        val layoutParams = RelativeLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        val imageView = TouchImageView(context!!)
        imageView.layoutParams=layoutParams
        imageView.setImageDrawable(drawable)
        return imageView
    }


    /**
     * Rows are recycled, so each toggled property is set on both paths: a rule is removed before
     * its mirror is added, and image visibility, tag and text visibility are set either way.
     * Otherwise a reused row would keep the previous reply's settings.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = inflater!!.inflate(R.layout.ticket_detail_item, null)
        }
        val itemWrap = convertView!!.findViewById<RelativeLayout>(R.id.itemWrap)
        val textFrom = convertView.findViewById<TextView>(R.id.textFrom)
        val textDate = convertView.findViewById<TextView>(R.id.textDate)
        val textContent = convertView.findViewById<TextView>(R.id.textContent)
        val ticketImage = convertView.findViewById<ImageView>(R.id.ticket_image)
        // These layout params are changed in place and assigned back below.
        val params = itemWrap.layoutParams as LinearLayout.LayoutParams
        val imageParams = ticketImage.layoutParams as RelativeLayout.LayoutParams

        val vo=ticketVos[position]
        // Example: userType 0 gives margins (big, small, small, small), so the bubble sits right
        // with its image aligned to the parent end. Any other value mirrors this.
        if(vo.userType==0){
            itemWrap.setBackgroundResource(R.drawable.right)
            textFrom.setText(R.string.ticket_from_you)
            params.setMargins(ticketMarginBig!!, ticketMargin!!, ticketMargin!!, ticketMargin!!)
            imageParams.removeRule(RelativeLayout.ALIGN_PARENT_START)
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_END)
            ticketImage.layoutParams=imageParams
        }else{
            itemWrap.setBackgroundResource(R.drawable.left)
            textFrom.setText(R.string.ticket_from_rocket_vpn)
            params.setMargins(ticketMargin!!, ticketMargin!!, ticketMarginBig!!, ticketMargin!!)
            imageParams.removeRule(RelativeLayout.ALIGN_PARENT_END)
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_START)
            ticketImage.layoutParams=imageParams
        }

        // A null or empty URL hides the image.
        if (vo.imageUrl != null && vo.imageUrl != "") {
            ticketImage.visibility=View.VISIBLE
            val imageAware = ImageViewAware(ticketImage, false)
            ImageLoader.getInstance().displayImage(vo.imageUrl, imageAware, options)
            ticketImage.tag = vo.imageUrl

            // Tapping the image shows it full screen in the dialog; tapping again closes it
            ticketImage.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The drawable is read when the posted task runs, so it may still be the
                    // loading or error placeholder.
                    handler.post(Runnable {
                        val drawable = ticketImage.getDrawable()
                        val imageView = getImageView(drawable)
                        imageView.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                dialog!!.dismiss()
                            }
                        })

                        dialog!!.setContentView(imageView)
                        dialog!!.show()
                    })
                }
            })
        }else{
            ticketImage.visibility=View.GONE
            ticketImage.tag = ""
        }
        itemWrap.layoutParams = params
        textDate.text = vo.createTime
        // Only an exactly empty string hides the text.
        if (vo.content=="")  textContent.visibility=View.GONE else {
            textContent.visibility =View.VISIBLE
            textContent.text =vo.content
        }
        return convertView
    }

    override fun getItem(position: Int): Any {
        return ticketVos[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return ticketVos.size
    }

    /**
     * The replies are copied into the adapter's own list, so later changes to the caller's list
     * are not seen until this is called again.
     */
    fun setTicketDetail(ticketDetail: List<ReplyVo>) {
        ticketVos.clear()
        ticketVos.addAll(ticketDetail)
        notifyDataSetChanged()
    }

    /**
     * Images are cached on disk but not in memory and are not scaled. The error drawable covers
     * both a failed load and an empty URI.
     */
    private fun initOptions() {
        options = DisplayImageOptions.Builder().showImageOnFail(R.drawable.err).
                showImageOnLoading(R.drawable.loading).imageScaleType(ImageScaleType.NONE).
                showImageForEmptyUri(R.drawable.err).cacheInMemory(false).cacheOnDisk(true).build()
    }
}

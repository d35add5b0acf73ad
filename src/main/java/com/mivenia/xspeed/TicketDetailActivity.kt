/*
 * Shows one support ticket's reply thread and lets the user add text or image replies. On creation
 * it reads the ticket id from the launching intent, fetches the replies through ApiRequest and
 * hands them to TicketDetailAdapter. An image comes from the album or the camera through a bottom
 * sheet and goes through LGImgCompressor, whose onCompressEnd callback uploads it; the returned
 * relative path is then posted as a reply. mFile keeps the camera's target file across recreation,
 * and imagePath carries an uploaded path from the upload to the reply.
 */
package com.mivenia.xspeed

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.gson.reflect.TypeToken
import com.mivenia.xspeed.adapter.TicketDetailAdapter
import com.mivenia.xspeed.api.ApiRequest
import com.mivenia.xspeed.model.Config
import com.mivenia.xspeed.model.ReplyVo
import com.mivenia.xspeed.utils.LGImgCompressor
import com.mivenia.xspeed.utils.LogUtil

import java.io.File
import java.io.IOException

/**
 * The activity is its own click listener for the back arrow, the reply button, the add-image icon
 * and the three bottom-sheet buttons, and it is also the compressor's listener, so every tap and
 * every compression result comes back to a method here.
 */
class TicketDetailActivity : AppCompatActivity(), View.OnClickListener, LGImgCompressor.CompressListener {
    var adapter: TicketDetailAdapter? = null
    var input: EditText? = null
    private var loading: ProgressBar? = null
    var textRetry: TextView? = null
    private var listTicket: ListView? = null
    private var btnReply: Button? = null
    private var config: Config? = null
    var ticketId: String? = null
    private var addImage: ImageView? = null

    // 相册/相机请求码
    private val REQUEST_CODE_ALBUM = 100
    private val REQUEST_CODE_CAMERA = 101
    /**
     * Uri handed to the camera app as EXTRA_OUTPUT; it points at mFile.
     */
    private var mImageUri: Uri? = null
    private var mCameraDialog: Dialog? = null
    /**
     * The file the camera writes into; onActivityResult compresses it once the camera returns
     * RESULT_OK.
     */
    private var mFile: File? = null
    /**
     * Server-side relative path of an uploaded image, set in uploadFile and cleared when that
     * reply finishes. While it is set, a text reply sent from btnReply carries it too.
     */
    var imagePath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ticket_detail)
        setToolbar()
        ticketId = intent.getStringExtra("id")
        LogUtil.d("问题id $ticketId")
        config = Config.get(this)
        // The camera's target file outlives this instance when the activity is recreated meanwhile.
        mFile = savedInstanceState?.getSerializable("mFile") as File?
        initView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("mFile", mFile)
    }

    private fun setToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<ImageView>(R.id.back).setOnClickListener(this)
    }

    private fun initView() {
        loading = findViewById(R.id.loading)
        textRetry = findViewById<TextView>(R.id.textRetry)
        input = findViewById<EditText>(R.id.input)
        listTicket = findViewById(R.id.listTicket)
        btnReply = findViewById<Button>(R.id.btnReply)
        btnReply!!.setOnClickListener(this)
        adapter = TicketDetailAdapter(this)
        listTicket!!.adapter = adapter
        addImage = findViewById<ImageView>(R.id.addImage)
        addImage!!.setOnClickListener(this)
        // initData runs last because it toggles the views looked up above; it runs again each time
        // the activity is recreated.
        initData()
    }

    /**
     * Builds a new bottom-sheet dialog on every add-image tap. Its buttons route back to onClick,
     * which dismisses the sheet through mCameraDialog.
     */
    private fun setDialog() {
        mCameraDialog = Dialog(this, R.style.ActionSheetDialogStyle)
        val inflate = LayoutInflater.from(this).inflate(R.layout.botton_dialog, null)
        val btAlbum = inflate.findViewById<View>(R.id.btn_pop_album)
        val btCamera = inflate.findViewById<View>(R.id.btn_pop_camera)
        val btCancel = inflate.findViewById<View>(R.id.btn_pop_cancel)
        btAlbum.setOnClickListener(this)
        btCamera.setOnClickListener(this)
        btCancel.setOnClickListener(this)

        //将布局设置给Dialog
        mCameraDialog!!.setContentView(inflate)
        //获取Dialog所在的窗体
        val dialogWindow = mCameraDialog!!.window
        //设置Dialog从窗体底部弹出
        dialogWindow!!.setGravity(Gravity.BOTTOM)
        //获得窗体的属性
        val lp = dialogWindow.attributes
        lp.x = 0 //设置x坐标
        lp.y = 0 //设置y坐标
        // The sheet spans the full screen width, and its height is the layout's measured natural
        // height.
        lp.width = resources.displayMetrics.widthPixels //设置窗体宽度
        inflate.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        lp.height = inflate.measuredHeight
        lp.alpha = 9f //设置窗体透明度
        //将属性设置给窗体
        dialogWindow.attributes = lp
        mCameraDialog!!.show()
    }

    /**
     * Fetches the thread and reads its replyBeans array into a list of ReplyVo. UI changes are
     * posted with runOnUiThread. On success the list and the reply button show; on failure the
     * server's errMsg appears in textRetry.
     */
    private fun initData() {
        showLoading()
        ApiRequest.get(this).getQuestionDetail(ticketId!!) {
            if (it.isSuccess) {
                val replyBeans = it.jsonNode!!.getAsJsonArray("replyBeans")
                val replies = it.getData(replyBeans, object : TypeToken<ArrayList<ReplyVo>>() {})
                runOnUiThread {
                    showList()
                    adapter!!.setTicketDetail(replies)
                }
            } else {
                runOnUiThread {
                    showRetry()
                    textRetry!!.text = it.errMsg
                }
            }
        }
    }

    /**
     * The reply button stays hidden until the replies have loaded, so no reply can be sent before
     * the thread is shown.
     */
    private fun showLoading() {
        loading!!.visibility = View.VISIBLE
        textRetry!!.visibility = View.GONE
        listTicket!!.visibility = View.GONE
        btnReply!!.visibility = View.GONE
    }

    internal fun showRetry() {
        loading!!.visibility = View.GONE
        textRetry!!.visibility = View.VISIBLE
        listTicket!!.visibility = View.VISIBLE
        btnReply!!.visibility = View.GONE
    }

    internal fun showList() {
        loading!!.visibility = View.GONE
        textRetry!!.visibility = View.GONE
        listTicket!!.visibility = View.VISIBLE
        btnReply!!.visibility = View.VISIBLE
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.back -> finish()
            R.id.btnReply -> {
                var text = input!!.text.toString()
                // A reply needs text or a pending imagePath. For example, empty input with
                // imagePath "" only shows the toast and returns from onClick. Input "hi" sends
                // "hi" along with whatever imagePath holds.
                text = if (text == "" && imagePath == "") {
                    runOnUiThread { Toast.makeText(this, R.string.reply_question_err, Toast.LENGTH_SHORT).show() }
                    return
                } else {
                    input!!.text.toString()
                }
                // On success the server returns the whole updated thread, which replaces the
                // adapter's data, and the input box is cleared.
                ApiRequest.get(this).replyQuestion(ticketId!!, text, imagePath) {
                    if (it.isSuccess) {
                        val replyBeans = it.jsonNode!!.getAsJsonArray("replyBeans")
                        val replies = it.getData(replyBeans, object : TypeToken<ArrayList<ReplyVo>>() {})
                        this.runOnUiThread {
                            adapter!!.setTicketDetail(replies)
                            adapter!!.notifyDataSetChanged()
                            input!!.text.clear()
                        }
                    } else {
                        this.runOnUiThread { Toast.makeText(this, it.errMsg, Toast.LENGTH_SHORT).show() }
                    }
                }
            }
            R.id.addImage -> setDialog()
            R.id.btn_pop_album -> {
                openAlbum()
                //隐藏底部框
                if (mCameraDialog != null) {
                    if (mCameraDialog!!.isShowing) {
                        mCameraDialog!!.dismiss()
                    }
                }
            }
            R.id.btn_pop_camera -> {
                // Without the camera permission the sheet stays open and only the request (code 2)
                // is made. onRequestPermissionsResult then opens the camera directly.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 2)
                } else {
                    openCamera()

                    //隐藏底部框
                    if (mCameraDialog != null) {
                        if (mCameraDialog!!.isShowing) {
                            mCameraDialog!!.dismiss()
                        }
                    }
                }
            }
            R.id.btn_pop_cancel -> this.runOnUiThread {
                if (mCameraDialog != null) {
                    if (mCameraDialog!!.isShowing) {
                        mCameraDialog!!.dismiss()
                    }
                }
            }
        }
    }

    /**
     * 打开相册
     */
    private fun openAlbum() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_CODE_ALBUM)
    }

    /**
     * 相机
     */
    private fun openCamera() {
        // A timestamped name gives each capture its own file in the external cache directory. A
        // failure to create the file is only logged, and the camera is launched anyway.
        mFile = File(externalCacheDir, System.currentTimeMillis().toString() + ".jpg")
        if (!mFile!!.exists()) {
            try {
                mFile!!.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        //版本判断
        mImageUri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri.fromFile(mFile)
        } else {
            //7.0FileProvider
            val providerFilePath = packageName + ".provider"
            LogUtil.d("providerFilePath::::::$providerFilePath")
            FileProvider.getUriForFile(this, providerFilePath, mFile!!)
        }

        val intentCamera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri)

        //回传
        startActivityForResult(intentCamera, REQUEST_CODE_CAMERA)
    }


    /**
     * Both branches pass the picture to the compressor as a Uri string. Nothing further happens
     * here, because the upload starts from onCompressEnd.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_ALBUM) {
            if (requestCode == REQUEST_CODE_ALBUM && resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val file = getFileFromUri(data.data)
                    // Compression reports back through onCompressEnd, which does the upload. A
                    // picture with no file path is read through its own Uri.
                    LGImgCompressor.getInstance(this).withListener(this).starCompress((if (file != null) Uri.fromFile(file) else data.data).toString(), 600, 800, 100)
                }
            }
        } else if (requestCode == REQUEST_CODE_CAMERA) {
            if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
                // mFile must still be set here. onSaveInstanceState and onCreate carry it over if
                // the activity was recreated while the camera was open.
                LGImgCompressor.getInstance(this).withListener(this).starCompress(Uri.fromFile(mFile).toString(), 600, 800, 100)
            }
        }
    }

    /**
     * 上传图片并回复
     */
    private fun uploadFile(file: File?) {
        if (file != null) {
            ApiRequest.get(this).uploadImage(file) {
                if (it.isSuccess) {
                    imagePath = it.jsonNode!!.get("relativePath").asString

                    //问题追加
                    ApiRequest.get(this).replyQuestion(ticketId!!, "", imagePath) { it ->
                        imagePath = ""
                        if (it.isSuccess) {
                            val replyBeans = it.jsonNode!!.getAsJsonArray("replyBeans")
                            val replies = it.getData(replyBeans, object : TypeToken<ArrayList<ReplyVo>>() {})
                            this.runOnUiThread {
                                adapter!!.setTicketDetail(replies)
                                adapter!!.notifyDataSetChanged()
                                input!!.text.clear()
                            }
                        } else {
                            runOnUiThread { Toast.makeText(this, it.errMsg, Toast.LENGTH_SHORT).show() }
                        }
                    }
                } else {
                    runOnUiThread { Toast.makeText(this, it.errMsg, Toast.LENGTH_SHORT).show() }
                }
            }
        }
    }

    /**
     *
     * 通过返回的Uri得到 返回值
     */
    private fun getFileFromUri(uri: Uri?): File? {
        val file: File?
        if (uri == null) {
            return null
        }
        val scheme = uri.scheme
        file = when (scheme) {
            ContentResolver.SCHEME_FILE -> File(uri.path)
            ContentResolver.SCHEME_CONTENT -> getFileFromContentUri(uri)
            else -> null
        }
        return file
    }

    /**
     *
     * 通过Uri得到文件
     */
    private fun getFileFromContentUri(contentUri: Uri?): File? {
        if (contentUri == null) {
            return null
        }
        var file: File? = null
        val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
        // Looks up the DATA column for a path. A null or empty cursor, a missing column or an
        // empty path gives null.
        val cursor = contentResolver.query(contentUri, filePathColumn, null, null, null)
        if (cursor != null) {
            val columnIndex = cursor.getColumnIndex(filePathColumn[0])
            val imageFilePath = if (cursor.moveToFirst() && columnIndex >= 0) cursor.getString(columnIndex) else null
            cursor.close()
            if (!TextUtils.isEmpty(imageFilePath)) {
                file = File(imageFilePath)
            }
            return file
        }
        return file
    }

    /**
     * Only request code 2 with every result granted opens the camera. Any other outcome shows the
     * open_camera_msg toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 2 && hasAllPermissionsGranted(grantResults)) {
            openCamera()
        } else {
            Toast.makeText(this@TicketDetailActivity, R.string.open_camera_msg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns false on the first denied entry. An empty array counts as all granted.
     */
    private fun hasAllPermissionsGranted(grantResults: IntArray): Boolean {
        for (grantResult in grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        return true
    }

    override fun onCompressStart() {}
    /**
     * A status of 1 stops here, with no upload. Any other status uploads the file at outPath.
     */
    override fun onCompressEnd(compressResult: LGImgCompressor.CompressResult) {
        LogUtil.d("onCompressEnd outPath:" + compressResult.outPath)
        if (compressResult.status == 1) {
            return
        }
        uploadFile(File(compressResult.outPath))
    }
}

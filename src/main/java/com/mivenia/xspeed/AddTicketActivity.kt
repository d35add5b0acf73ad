/*
 * Lets the user write a question, optionally attach one picture from the album or the camera, and
 * submit both through ApiRequest. A bottom sheet dialog offers album, camera or cancel. The camera
 * path first checks the CAMERA permission and writes to a cache file reached through a file Uri or
 * a FileProvider Uri. Picked and captured pictures go to LGImgCompressor, whose onCompressEnd
 * hands the compressed file to uploadFile. A successful upload stores the server's relativePath in
 * imagePath and shows the picture, and Send posts the text with whatever imagePath holds at that
 * moment.
 */
package com.mivenia.xspeed

import android.Manifest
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
import android.view.View.OnClickListener
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.mivenia.xspeed.api.ApiRequest
import com.mivenia.xspeed.utils.LGImgCompressor
import com.mivenia.xspeed.utils.LGImgCompressor.CompressListener
import com.mivenia.xspeed.utils.LGImgCompressor.CompressResult
import com.mivenia.xspeed.utils.LogUtil
import java.io.File
import java.io.IOException

class AddTicketActivity : AppCompatActivity(), OnClickListener, CompressListener {
    private var send: TextView? = null

    var addImage: ImageView? = null
    private var contentEdit: EditText? = null
    var loadingWrap: LinearLayout? = null
    private var loading: ProgressBar? = null

    /**
     * Server-side relative path of the last successful upload. It stays empty until an upload
     * succeeds and is sent as it stands with the question.
     */
    var imagePath = ""

    private var mCameraDialog: Dialog? = null

    /**
     * Uri of the picture being handled: either the camera target set in openCamera or the album
     * pick. onCompressEnd and the camera result reuse it for the preview.
     */
    private var mImageUri: Uri? = null
    private var mFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.add_ticket)
        setToolbar()
        initView()
        // The camera's target outlives this instance when the activity is recreated meanwhile.
        mFile = savedInstanceState?.getSerializable("mFile") as File?
        mImageUri = savedInstanceState?.getParcelable("mImageUri")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read in onCreate. Otherwise a camera result after
        // recreation would reach the non-null assertions with a null mFile.
        outState.putSerializable("mFile", mFile)
        outState.putParcelable("mImageUri", mImageUri)
    }

    private fun setToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val back = findViewById<ImageView>(R.id.back)
        back.setOnClickListener(this)
    }

    private fun initView() {
        send = findViewById(R.id.send)
        send!!.setOnClickListener(this)
        addImage = findViewById(R.id.addImage)
        addImage!!.setOnClickListener(this)
        contentEdit = findViewById(R.id.content_edit)
        loading = findViewById(R.id.loading)
        loadingWrap = findViewById(R.id.loadingWrap)
        // The spinner stays hidden until a send or an upload starts.
        loadingWrap!!.visibility = View.GONE
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back -> finish()
            R.id.send -> {
                val content = contentEdit!!.text.toString()
                // Only an exactly empty string is rejected, so text made only of spaces is still
                // sent.
                if (content == "") {
                    runOnUiThread { Toast.makeText(this, R.string.error_content_empty, Toast.LENGTH_SHORT).show() }
                    return
                }
                runOnUiThread { loadingWrap!!.visibility = View.VISIBLE }
                // The spinner is hidden whatever the outcome. On success the screen closes;
                // otherwise the server's errMsg is shown in a toast.
                ApiRequest.get(this).addQuestion(content, imagePath) { result ->
                    runOnUiThread { loadingWrap!!.visibility = View.GONE }
                    if (result.isSuccess) {
                        finish()
                    }else {
                        runOnUiThread {
                            Toast.makeText(this, result.errMsg, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            R.id.addImage -> setDialog()
            R.id.btn_pop_cancel -> {
                runOnUiThread {
                    if (mCameraDialog?.isShowing == true) {
                        mCameraDialog?.dismiss()
                    }
                }
            }
            R.id.btn_pop_camera -> {
                val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                // Without the permission the dialog stays open, and the request uses code 2, which
                // onRequestPermissionsResult checks before opening the camera.
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf<String?>(Manifest.permission.CAMERA), 2)
                } else {
                    openCamera()
                    if (mCameraDialog?.isShowing == true) {
                        mCameraDialog?.dismiss()
                    }
                }
            }
            R.id.btn_pop_album -> {
                openAlbum()

                if (mCameraDialog?.isShowing == true) {
                    mCameraDialog?.dismiss()
                }
            }
        }
    }

    /**
     * Builds a new bottom sheet on each call. Its three buttons report to this activity's onClick,
     * which handles the btn_pop_* ids.
     */
    private fun setDialog() {
        mCameraDialog = Dialog(this, R.style.ActionSheetDialogStyle)
        val view = LayoutInflater.from(this).inflate(R.layout.botton_dialog, null)
        view.findViewById<View>(R.id.btn_pop_album).setOnClickListener(this)
        view.findViewById<View>(R.id.btn_pop_camera).setOnClickListener(this)
        view.findViewById<View>(R.id.btn_pop_cancel).setOnClickListener(this)
        mCameraDialog!!.setContentView(view)
        val dialogWindow = mCameraDialog!!.getWindow()
        dialogWindow!!.setGravity(Gravity.BOTTOM)
        val lp = dialogWindow.attributes
        lp.x = 0
        lp.y = 0
        lp.width = resources.displayMetrics.widthPixels
        // UNSPECIFIED specs give the sheet's natural height; the width is forced to the full
        // screen width.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        lp.height = view.measuredHeight
        lp.alpha = 9f
        dialogWindow.attributes = lp
        mCameraDialog!!.show()
    }

    /**
     * 打开系统相册
     */
    private val REQUEST_CODE_ALBUM: Int = 100

    /**
     * 打开系统相机
     */
    private val REQUEST_CODE_CAMERA: Int = 101

    private fun openAlbum() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.setType("image/*")
        startActivityForResult(intent, REQUEST_CODE_ALBUM)
    }

    private fun openCamera() {
        // A fresh, empty file in the external cache, named by the millisecond clock, is the
        // camera's output target.
        mFile = File(externalCacheDir, System.currentTimeMillis().toString() + ".jpg")
        if (!mFile!!.exists()) {
            try {
                mFile!!.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // Before Android N a plain file Uri is passed. From N on, handing a file Uri to another
        // app throws, so a content Uri comes from FileProvider, and the authority packageName +
        // ".provider" must match a provider declared in the manifest.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mImageUri = Uri.fromFile(mFile)
        } else {
            LogUtil.d("providerFilePath::::::" + packageName + ".provider")
            val providerFilePath: String = packageName + ".provider"
            mImageUri = FileProvider.getUriForFile(this, providerFilePath, mFile!!)
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri)
        startActivityForResult(intent, REQUEST_CODE_CAMERA)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        runOnUiThread {
            // Album and camera are launched from the dialog, which a recreated activity no longer
            // has. It is closed even when the pick was cancelled.
            if (mCameraDialog?.isShowing == true) {
                mCameraDialog!!.dismiss()
            }
        }

        // Only RESULT_OK results are handled, so a cancelled pick or capture leaves mFile,
        // mImageUri and imagePath as they were.
        if (requestCode == REQUEST_CODE_ALBUM && resultCode == RESULT_OK) {
            if (null != data) {
                // The picked Uri replaces mImageUri so that onCompressEnd can show it as the
                // preview.
                mImageUri = data.data
                val file: File? = getFileFromUri(mImageUri)
                // A picture with no file path (no DATA column, or another scheme) is read through
                // its own Uri.
                LGImgCompressor.getInstance(this)
                    .withListener(this)
                    .starCompress((if (file != null) Uri.fromFile(file) else mImageUri).toString(), 600, 800, 100)
            }
        } else if (requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {
            uploadFile(mFile!!, mImageUri!!)
            LGImgCompressor.getInstance(this) //获取ImgCompressor单例
                .withListener(this)  //设置压缩监听
                .starCompress(Uri.fromFile(mFile).toString(), 600, 800, 100) //开始压缩图片，并设置图片分辨率与图片质量
        }
    }

    /**
     * Shows the spinner and sends the file. On success the JSON field relativePath becomes
     * imagePath and imageUri is shown in addImage; a failed upload only hides the spinner.
     */
    private fun uploadFile(file: File, imageUri: Uri) {
        if (file == null) {
            return
        }
        runOnUiThread { loadingWrap!!.visibility = View.VISIBLE }
        ApiRequest.get(this@AddTicketActivity).uploadImage(file) { result ->
            runOnUiThread { loadingWrap!!.visibility = View.GONE }
            if (result.isSuccess) {
                val sourceJson = result.jsonNode
                imagePath = sourceJson!!["relativePath"].asString
                runOnUiThread {
                    addImage!!.setImageURI(imageUri)
                }
            }
        }
    }

    /**
     * Only content and file schemes are resolved; any other scheme, or a null Uri, gives null.
     */
    private fun getFileFromUri(uri: Uri?): File? {
        if (uri == null) {
            return null
        }
        val scheme = uri.scheme
        var file: File? = null
        if (scheme != null) {
            when (scheme) {
                ContentResolver.SCHEME_CONTENT -> file = getFileFromContentUri(uri)
                ContentResolver.SCHEME_FILE -> file = File(uri.path)
            }
        }

        return file
    }

    /**
     * Reads the MediaStore DATA column of the first row. A null cursor, no rows, a missing column
     * or an empty path all give null, and the cursor is closed before the File is built.
     */
    private fun getFileFromContentUri(contentUri: Uri?): File? {
        if (contentUri == null) {
            return null
        }
        var file: File? = null
        val filePath: String?
        val filePathColumn: Array<String?> = arrayOf<String?>(MediaStore.MediaColumns.DATA)
        val cursor = contentResolver.query(contentUri, filePathColumn, null, null, null)
        if (cursor != null) {
            val index = cursor.getColumnIndex(filePathColumn[0]!!)
            if (cursor.moveToFirst() && index >= 0) {
                filePath = cursor.getString(index)
            } else {
                filePath = null
            }
            cursor.close()
            if (!TextUtils.isEmpty(filePath)) {
                file = File(filePath)
            }
        }

        return file
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any other request code, or any denial, only shows the open_camera_msg toast. When the
        // camera opens from here, the dialog stays up until onActivityResult closes it.
        if (requestCode == 2 && hasAllPermissionsGranted(grantResults)) {
            openCamera()
        } else {
            Toast.makeText(this@AddTicketActivity, R.string.open_camera_msg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Walks grantResults until it meets a denial. For example, [GRANTED, DENIED] stops at index 1
     * and returns false, while an empty array returns true at once.
     */
    private fun hasAllPermissionsGranted(grantResults: IntArray): Boolean {
        var grantResult: Int
        var i = 0
        val count = grantResults.size
        while (true) {
            if (i >= count) {
                return true
            }
            grantResult = grantResults[i]
            // Any single denial fails the whole request.
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                break
            }
            ++i
        }

        return false
    }

    override fun onCompressStart() {

    }

    /**
     * Status 1 ends without an upload. Otherwise the compressed output file is uploaded, and
     * mImageUri, the original picture, is used for the preview.
     */
    override fun onCompressEnd(compressResult: CompressResult) {
        LogUtil.d("onCompressEnd outPath:" + compressResult.getOutPath())
        if (compressResult.getStatus() == 1) {
            // 压缩失败
            return
        }


        val file = File(compressResult.getOutPath())
        uploadFile(file, mImageUri!!)
    }
}

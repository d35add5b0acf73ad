/*
 * Sends the app's backend requests through one lazily created instance: each public method fills a
 * RequestBuilder with form fields, usually the saved username and token, and passes it to post.
 * post picks a base address from HttpUtil.apiRoots, starting from the address saved in Config. On
 * a network failure it moves to the next address and retries until one answers or the list runs
 * out. A successful response saves the working address back into Config. Callers get an ApiResult
 * parsed from the response body, or ApiResult("") on failure, which parses to errCode -999.
 */
package com.mivenia.xspeed.api

import android.content.Context
import android.util.Log
import com.mivenia.xspeed.model.Config
import com.mivenia.xspeed.model.GatewayVo
import com.mivenia.xspeed.utils.DeviceUtil
import com.mivenia.xspeed.utils.EncryptUtil
import com.mivenia.xspeed.utils.LogUtil
import java.io.File
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

/**
 * The constructor is private, so callers must go through get, which also sets the Context that
 * every request and the init block read.
 */
class ApiRequest private constructor() {
    val TAG = "ApiRequest"

    private val httpUtil = HttpUtil()

    /**
     * Shared by every call on this instance: it starts as the saved gateway address, and post and
     * its failure retry move it along HttpUtil.apiRoots.
     */
    private var apiRoot: String

    companion object {
        private var instance: ApiRequest? = null
        /**
         * Replaced on every get call; it is lateinit, so a request made before any get call would
         * find it unset.
         */
        private lateinit var context: Context

        private fun setInstance(instance: ApiRequest?) {
            Companion.instance = instance
        }

        /**
         * Private and reached only through the synchronized get, so two threads cannot both see
         * null and create two instances.
         */
        private fun getInstance(): ApiRequest {
            if (instance == null) {
                instance = ApiRequest()
            }
            return instance!!
        }

        @Synchronized
        fun get(context: Context): ApiRequest {
            // Must be assigned before getInstance, because creating the first instance runs init,
            // which reads context.
            Companion.context = context
            return getInstance()
        }
    }


    fun login(userName: String, password: String, cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_LOGIN)
        builder.add("username", userName)
        builder.add("password", password)

        post(builder, cb)
    }

    fun autoRegister(userName: String, cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_AUTO_REGISTER)
        val deviceIdStr = DeviceUtil.getDeviceId(context)
        builder.add("username", userName)
        // The secret is the MD5 of the username followed by the device id; if the device id is
        // null, only the username is hashed.
        builder.add("secret", EncryptUtil.md5(userName + (deviceIdStr ?: "")))

        post(builder, cb)
    }

    /**
     * A null code sends the request with no code field at all.
     */
    fun registerWithCode(code: String?, cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_AUTO_REGISTER_1)
        if (code != null) {
            builder.add("code", code)
        }
        post(builder, cb)
    }

    fun loadLineList(location: String, cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_LIST_LINE)
        addUserNameAndToken(builder)
        builder.add("locationId", location)

        post(builder, cb)
    }

    fun getAcquire(gateWay: GatewayVo, cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_ACQUIRE)
        addUserNameAndToken(builder)
        builder.add("ip", gateWay.ip)
        builder.add("port", gateWay.port)

        post(builder, cb)
    }

    fun loadLocationList(cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_LIST_LOCATION)
        addUserNameAndToken(builder)
        post(builder, cb)
    }

    fun payLogs(cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_LIST_PAYLOG)
        addUserNameAndToken(builder)
        post(builder, cb)
    }

    fun getFaqList(cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_LIST_FAQ)
        addUserNameAndToken(builder)
        post(builder, cb)
    }

    fun getQuestionList(cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_LIST_QUESTION)
        addUserNameAndToken(builder)
        post(builder, cb)
    }

    fun addQuestion(content: String, imagePath: String, cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_COMMIT_QUESTION)
        addUserNameAndToken(builder)
        builder.add("content", content)
        builder.add("imageUrl", imagePath)
        post(builder, cb)
    }

    fun getQuestionDetail(qid: String, cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_QUESTION_DETAIL)
        addUserNameAndToken(builder)
        builder.add("QId", qid)
        post(builder, cb)
    }


    fun replyQuestion(qid: String, replyContent: String, imagePath: String, cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_REPLY_QUESTION)
        addUserNameAndToken(builder)
        builder.add("QId", qid)
        builder.add("replyContent", replyContent)
        builder.add("imageUrl", imagePath)
        post(builder, cb)
    }


    fun vipRecover(paymentId: String, cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_VIP_RECOVER)
        addUserNameAndToken(builder)
        builder.add("paymentId", paymentId)
        post(builder, cb)
    }

    /**
     * Unlike vipRecover, this request carries no username or token, only the payment id.
     */
    fun orderRecover(paymentId: String, cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_ORDER_RECOVER)
        builder.add("paymentId", paymentId)
        post(builder, cb)
    }

    fun submitOrder(productId: String, payType: String, ggpOrderId: String, cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_SUBMIT_ORDER)
        addUserNameAndToken(builder)
        builder.add("productId", productId)
        builder.add("payType", payType)
        // Milliseconds since the epoch, taken when the order request is built.
        builder.add("timestamp", System.currentTimeMillis()) //获取当前时间戳
        builder.add("ggpOrderId", ggpOrderId)

        post(builder, cb)
    }

    fun noticeOrderResult(orderId: String, payId: String, payStatus: Int, payToken: String, cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_NOTICE_ORDER_RESULT)
        addUserNameAndToken(builder)
        builder.add("orderId", orderId)
        builder.add("payId", payId)
        builder.add("payStatus", payStatus)
        builder.add("payToken", payToken)
        post(builder, cb)
    }


    fun getUserDetail(cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_GET_USER_DETAIL)
        addUserNameAndToken(builder)
        post(builder, cb)
    }

    fun getWebsites(cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_WEBSITES)
        addUserNameAndToken(builder)
        post(builder, cb)
    }

    /**
     * 上传图片
     */
    fun uploadImage(file: File, cb: (ApiResult) -> (Unit)) {
        // Goes straight to the current apiRoot, without post's check against the address list or
        // its retry on other addresses.
        httpUtil.uploadFile(apiRoot, HttpUtil.PATH_UPLOAD_FILE, file, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Parsing "" fails in ApiResult, so the callback sees errCode -999.
                cb(ApiResult(""))
            }

            override fun onResponse(call: Call?, response: Response?) {
                val jsonStr = response!!.body().string()
                Log.d(TAG, jsonStr)
                cb(ApiResult(jsonStr))
            }
        })
    }

    /**
     * 获取支付渠道配置
     */
    fun getPayConfig(cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_GET_PAY_CONFIG)
        addUserNameAndToken(builder)
        builder.add("payType", "h5")
        post(builder, cb)
    }

    /**
     *支付结果验证
     */
    fun orderVerify(orderId: String, cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_ORDER_VERIFY)
        addUserNameAndToken(builder)
        builder.add("orderId", orderId)
        post(builder, cb)
    }

    /**
     * 修改密码
     */
    fun updatePassword(password: String, newPassword: String, cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_UPDATE_PASSWORD)
        addUserNameAndToken(builder)
        builder.add("password", password)
        builder.add("newPassword", newPassword)
        post(builder, cb)
    }

    fun getRequestStreamRaw(url: String, port: String, cb: (InputStream?) -> (Unit)) {
        val urlStr: String
        if (url.startsWith("http://")) {
            urlStr = url + ":$port" + HttpUtil.PATH_SPEED_FILE
        } else {
            urlStr = "http://" + url + ":$port" + HttpUtil.PATH_SPEED_FILE
        }
        LogUtil.d("request: $urlStr")
        val request = Request.Builder().url(urlStr).get().build()
        httpUtil.getRequestStreamRaw(request, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A failed request gives the callback null instead of a stream.
                cb(null)
            }

            override fun onResponse(call: Call?, response: Response?) {
                if (response == null) {
                    cb(null)
                }
                cb(response!!.body().byteStream())
            }

        })
    }

    fun bindCode(code: String, cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_BIND_CODE)
        addUserNameAndToken(builder)
        builder.add("code", code)
        post(builder, cb)
    }

    fun exchangeTime(hour: String, cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_EXCHANGE_TIME)
        addUserNameAndToken(builder)
        builder.add("hour", hour)
        post(builder, cb)
    }

    fun getActivities(cb: (ApiResult) -> (Unit)) {
        val builder = RequestBuilder(context, HttpUtil.PATH_GET_ACTIVITIES)
        addUserNameAndToken(builder)
        post(builder, cb)
    }

    /**
     * Builds a Config from the current context on each call and copies its userVo username and
     * token into the request.
     */
    private fun addUserNameAndToken(builder: RequestBuilder) {
        val userVo = Config(context).userVo
        builder.add("username", userVo.username)
        builder.add("token", userVo.token)
    }

    /**
     * Runs once, when the first instance is created, and starts from the gateway address that the
     * last successful post saved.
     */
    init {
        //从配置中获取之前使用可用的服务器地址
        val config = Config.get(context)
        apiRoot = config.gateWayApi
    }

    /**
     * Resets apiRoot to the first entry of HttpUtil.apiRoots if it is empty or not in the list.
     * This also recovers after a full failed round left apiRoot as "", so the next request starts
     * over from the first address.
     */
    private fun post(builder: RequestBuilder, cb: (ApiResult) -> (Unit)) {
        if (apiRoot == "") {
            apiRoot = HttpUtil.apiRoots[0]
        }

        val i = HttpUtil.apiRoots.toList().indexOf(apiRoot)
        if (i == -1) {
            apiRoot = HttpUtil.apiRoots[0]
        }

        post(apiRoot, builder, cb)
    }

    /**
     * Recursive: each failure calls this again with the next address, so one request may be tried
     * on every address in turn.
     */
    private fun post(apiRoot: String, builder: RequestBuilder, cb: (ApiResult) -> (Unit)) {
        LogUtil.d("请求地址为：$apiRoot")
        httpUtil.post(apiRoot, builder, object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                // Advances from the address that just failed (the parameter), not from the field,
                // then stores the result in the shared field.
                this@ApiRequest.apiRoot = getApiRoot(apiRoot)
                if (this@ApiRequest.apiRoot == "") {
                    // Every address has failed; the callback gets ApiResult(""), which parses to
                    // errCode -999.
                    return cb(ApiResult(""))
                }
                post(this@ApiRequest.apiRoot, builder, cb)
            }

            override fun onResponse(call: Call?, response: Response?) {
                val jsonStr = response!!.body().string()
                Log.d(TAG, jsonStr)
                //当前地址可用，保存地址
                Config.get(context).saveGateWayApi(apiRoot)
                cb(ApiResult(jsonStr))
            }
        })
    }

    /**
     * Returns the address after the given one. With three roots, index 0 gives roots[1], index 2
     * (the last) gives "", and an address not in the list gives roots[0].
     */
    fun getApiRoot(apiRoot: String): String {
        val apiRootsList = HttpUtil.apiRoots.asList()
        val i = apiRootsList.indexOf(apiRoot)
        var res = 0
        LogUtil.d("在列表中第几个：" + i)
        if (i == -1) {
            res = 0
        } else if (i == HttpUtil.apiRoots.size - 1) {
            return ""
        } else {
            res = i + 1
        }
        return HttpUtil.apiRoots[res]
    }
}

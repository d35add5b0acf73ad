/*
 * Sends asynchronous HTTP requests through one OkHttp client with 3-second connect and read
 * timeouts, and lists the base URLs and endpoint paths the app calls. Form posts take a
 * RequestBuilder, whose path is appended to a chosen API root and whose body gains the common
 * device fields. Every call is enqueued, so results arrive only through the given OkHttp Callback
 * on a background thread, never as a return value.
 */
package com.mivenia.xspeed.api

import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class HttpUtil {
    private val tag = javaClass.name

    private val client: OkHttpClient

    /**
     * One client is built per HttpUtil instance and reused by every method, so all calls share its
     * connection pool and timeouts.
     */
    init {
        client = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build()
    }

    fun post(apiRoot: String, requestBuilder: RequestBuilder, cb: Callback) {
        val url = apiRoot + requestBuilder.path
        val request = Request.Builder().url(url)
            .post(requestBuilder.formBody)
            .build()
        // Runs after formBody has been read, so the logged line already includes the common
        // fields.
        Log.i(tag, requestBuilder.toString())
        client.newCall(request).enqueue(cb)
    }

    /**
     * As an operator it can also be called as http[uri, callback]; uri must be a full URL because
     * no API root is added.
     */
    operator fun get(uri: String, callback: Callback) {
        val request = Request.Builder().url(uri).get().build()
        client.newCall(request).enqueue(callback)
    }

    fun uploadFile(apiRoot: String, uri: String, file: File, callback: Callback) {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("img", file.name, RequestBody.create(MediaType.parse("multipart/form-data"), file))
            .build()
        val request = Request.Builder().url(apiRoot + uri).post(body).build()
        client.newCall(request).enqueue(callback)
    }

    fun getRequestStreamRaw(request: Request, callback: Callback) {
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .build()
        this.client.newCall(request).enqueue(callback)
    }

    companion object {

        /**
         * A comma-separated system property overrides the built-in roots, with each entry trimmed,
         * so " a , b" yields ["a", "b"].
         */
        val apiRoots = System.getProperty("xspeed.api.roots")?.split(",")?.map { it.trim() }?.toTypedArray() ?: arrayOf("http://api.host1.example", "http://api.host2.example", "http://api.host3.example")
        const val PATH_LOGIN = "/api/login"
        const val PATH_VIP_RECOVER = "/api/vipRecover"
        const val PATH_ACQUIRE = "/api/acquire"
        const val PATH_AUTO_REGISTER = "/api/autoRegister"
        const val PATH_AUTO_REGISTER_1 = "/api/autoRegister1"
        const val PATH_BIND_CODE = "/api/bindCode"
        const val PATH_EXCHANGE_TIME = "/api/exchangeTime"
        const val PATH_LIST_PAYLOG = "/api/payLogs"
        const val PATH_LIST_LOCATION = "/api/locations"
        const val PATH_ORDER_RECOVER = "/api/orderRecover"
        const val PATH_ORDER_VERIFY = "/api/orderVerify"
        const val PATH_GET_PAY_CONFIG = "/api/payConfigList"
        const val PATH_LIST_LINE = "/api/lines"
        const val PATH_WEBSITES = "/api/websites"
        const val PATH_SPEED_FILE = "/api/speedTest.file"
        const val PATH_UPLOAD_FILE = "/upload/"
        const val PATH_UPDATE_PASSWORD = "/api/updatePassword"
        const val PATH_SUBMIT_ORDER = "/api/submitOrder"
        const val PATH_LIST_FAQ = "/api/faq"
        const val PATH_GET_USER_DETAIL = "/api/userDetail"
        const val PATH_GET_ACTIVITIES = "/api/getActivities"
        const val PATH_LIST_QUESTION = "/api/questionList"
        const val PATH_QUESTION_DETAIL = "/api/questionDetail"
        const val PATH_COMMIT_QUESTION = "/api/commitQuestion"
        const val PATH_NOTICE_ORDER_RESULT = "/api/noticeOrderResult"
        const val PATH_REPLY_QUESTION = "/api/replyQuestion"
    }
}

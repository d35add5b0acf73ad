/*
 * Lets the user pick a product and pay for it, either through a server-created order opened in a
 * WebView, a separate activity or a browser, or through Google Play Billing. onCreate builds the
 * views, creates the BillingClient and its purchase listener, connects to billing, prepares the
 * payment-method dialog and stores the server's payment config in Config. Tapping a product saves
 * it in currentProduct and shows the dialog. The chosen payKey either submits an order whose
 * PayInfoVo goes to openPay, or starts pay() with the product's Google id. Play purchases are
 * reported through noticePlayResult, then acknowledged and consumed; other routes keep orderId so
 * orderVerify can ask the server about it.
 */
package com.mivenia.xspeed

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.gson.reflect.TypeToken
import com.mivenia.xspeed.adapter.ProductAdapter
import com.mivenia.xspeed.adapter.ProductListener
import com.mivenia.xspeed.api.ApiRequest
import com.mivenia.xspeed.model.Config
import com.mivenia.xspeed.model.PayConfigVo
import com.mivenia.xspeed.model.PayInfoVo
import com.mivenia.xspeed.model.ProductVo
import com.mivenia.xspeed.model.UserVo
import com.mivenia.xspeed.utils.LogUtil
import com.mivenia.xspeed.view.DialogListener
import com.mivenia.xspeed.view.PayListDialog
import org.json.JSONException

/**
 * Also serves as the click listener for the toolbar back image and the record text.
 */
class ProductActivity : AppCompatActivity(), View.OnClickListener {


    /**
     * Hosts "h5" payment pages; the client installed in initView intercepts app-scheme URLs from
     * these pages.
     */
    private lateinit var webView: WebView

    private lateinit var emptyText: TextView
    private lateinit var loadingWrap: LinearLayout
    private lateinit var loading: ProgressBar
    private lateinit var listProduct: ListView
    private var productAdapter: ProductAdapter? = null
    /**
     * Set only by a list-item tap, which is also the only place the payment dialog is shown, so
     * the dialog handlers can read it with !!.
     */
    private var currentProduct: ProductVo? = null
    var payListDialog: PayListDialog? = null
    private lateinit var recordText: TextView
    /**
     * Incremented by every startConnection call and reset to 0 on successful setup and in
     * onResume. Failures retry while it is at most 3, so starting from 0, attempts run with counts
     * 1 to 4, and the fourth failure stops the chain.
     */
    private var retryCount: Int = 0
    /**
     * Compared against PayInfoVo.type in openPay to choose how the payment URL or content is
     * opened.
     */
    private val TYPE_H5 = "h5"
    private val TYPE_WEBVIEW = "webview"
    private val TYPE_LINK = "link"

    //google 支付
    private lateinit var billingClient: BillingClient
    /**
     * Becomes true only after billing setup returns OK. pay() refuses to start while it is false,
     * and startConnection skips connecting while it is true.
     */
    private var isConnect: Boolean = false
    /**
     * Values for consumePurchase's state. Only consumeDelay changes behaviour, and only on failure.
     */
    val consumeImmediately = 0
    /**
     * noticePlayResult always passes this value. With it, a failed consume whose debug message
     * contains the server-error text triggers a new queryAndConsumePurchase 5 seconds later.
     */
    val consumeDelay = 1
    /**
     * Created while the activity is constructed, so its posts run on that thread's looper. It
     * carries the delayed consume, the delayed re-query and the adapter refresh.
     */
    private var handler: Handler? = Handler()
    /**
     * Cleared in initDialog and set by openPay from the server's reply; orderVerify sends it back
     * to ask whether that order was paid.
     */
    private var orderId: String = ""
    /**
     * Built lazily on the first showAlertDialog call and reused afterwards.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Holds the last non-null Referer from openPay. The WebView client re-sends it when it reloads
     * URLs with the second intercepted prefix.
     */
    var referer = "";

    /**
     * enablePendingPurchases must run before startConnection, because it is what assigns the
     * lateinit billingClient. initView runs before initDialog and initData, whose callbacks touch
     * loadingWrap.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.product_layout)
        setToolbar()
        initView()
        enablePendingPurchases()
        startConnection()
        initDialog()
        initData()
    }

    /**
     * Fetches the payment-method config. On success it reads the "beans" array from the response
     * and stores the converted list in Config. On failure it only shows the server's error
     * message.
     */
    private fun initData() {
        ApiRequest.get(mContext).getPayConfig { apiResult ->
            if (apiResult.isSuccess) {
                // The anonymous TypeToken subclass keeps the full generic type, so Gson builds
                // PayConfigVo elements instead of generic maps.
                var listType = object : TypeToken<ArrayList<PayConfigVo>>() {}
                var jsonObject = apiResult.jsonNode!!
                var jsonArray = jsonObject.getAsJsonArray("beans");
                var list = apiResult.getData(jsonArray, listType)
                Config.get(mContext).setPayConfigList(list);
            } else {
                runOnUiThread {
                    Toast.makeText(mContext, apiResult?.errMsg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Builds the payment-method dialog once. Its listener casts the picked item to PayConfigVo,
     * shows the loading overlay, dismisses the dialog and branches on payKey. "wx", "ysf" and
     * "zfb" create a server order for currentProduct. "ggp" goes to Google Play. Any other key
     * only shows the overlay and closes the dialog.
     */
    private fun initDialog() {
        orderId = ""
        payListDialog = PayListDialog(mContext, object : DialogListener {
            override fun onClick(t: Any?) {
                var item = t as PayConfigVo
                runOnUiThread {
                    loadingWrap.visibility = View.VISIBLE;
                }
                payListDialog?.dismiss()

                when (item.payKey) {
                    "wx", "ysf" -> {
                        // The third argument is empty here. Only a successful reply is acted on:
                        // its body is parsed into PayInfoVo and handed to openPay.
                        ApiRequest.get(mContext).submitOrder(currentProduct!!.id, item.payKey, "") { apiResult ->
                            if (apiResult.isSuccess) {
                                var payInfoVo = apiResult.getData(apiResult.jsonNode!!, PayInfoVo::class.java)
                                openPay(payInfoVo!!)
                            }
                        }
                    }
                    "zfb" -> {
                        // Passes the literal "zfb", which equals item.payKey in this branch, so
                        // the call matches the one above.
                        ApiRequest.get(mContext).submitOrder(currentProduct!!.id, "zfb", "") { apiResult ->
                            if (apiResult.isSuccess) {
                                var payInfoVo = apiResult.getData(apiResult.jsonNode!!, PayInfoVo::class.java)
                                openPay(payInfoVo!!)
                            }
                        }
                    }
                    "ggp" -> {
                        // No server order is created here. For this route the server is told after
                        // Play reports the purchase, in noticePlayResult.
                        pay(currentProduct!!.googleProductId);
                    }

                }
            }
        })
    }

    /**
     * Called from network callbacks, so every UI step is wrapped in runOnUiThread. It records
     * orderId for later verification and sends a Referer header only when the reply has one. "h5"
     * loads the URL in the embedded WebView and leaves the overlay up. "webview" and "link" hide
     * the overlay, start another activity, then show the paid or unpaid dialog. An unknown type
     * only shows a toast.
     */
    fun openPay(payInfoVo: PayInfoVo) {
        var payUrl = payInfoVo.mwebUrl
        var content = payInfoVo.context
        var referer = payInfoVo.referer
        orderId = payInfoVo.orderId
        var map = HashMap<String, String>();
        if (referer != null) {
            map.put("Referer", referer)
            this.referer = referer
        }
        when (payInfoVo.type) {
            TYPE_H5 -> {
                runOnUiThread {
                    webView.loadUrl(payUrl, map)
                }
            }
            TYPE_WEBVIEW -> {
                runOnUiThread {
                    loadingWrap.visibility = View.GONE;
                    var intent = Intent(mContext, WebViewActivity::class.java)
                    // A URL takes precedence over HTML content. If both are empty, the intent
                    // starts with no extras.
                    if (!TextUtils.isEmpty(payUrl)) {
                        intent.putExtra("url", payUrl)
                        intent.putExtra("type", "url")
                    } else if (!TextUtils.isEmpty(content)) {
                        intent.putExtra("url", content)
                        intent.putExtra("type", "html")
                    }
                    startActivity(intent)
                    showAlertDialog()
                }
            }
            TYPE_LINK -> {
                runOnUiThread {
                    loadingWrap.visibility = View.GONE;
                    // CATEGORY_BROWSABLE limits the target to activities that accept links opened
                    // from a browser.
                    var intent = Intent(Intent.ACTION_VIEW)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.data = Uri.parse(payUrl)
                    startActivity(intent)
                    showAlertDialog()
                }
            }
            else -> {
                runOnUiThread {
                    Toast.makeText(mContext, "TYPE ERROR", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }


    /**
     * retryCount rises on every call, even when already connected, which makes the call a no-op.
     * Setup OK marks the client connected, resets the count and replays purchases still held by
     * Play. DEVELOPER_ERROR ends the attempt without a retry and leaves isConnect unchanged. Any
     * other code, or a later disconnect, retries while retryCount is at most 3. After a success
     * the count is 0, so a disconnect gets a fresh set of retries.
     */
    private fun startConnection() {
        retryCount++;
        if (!isConnect) {
            billingClient.startConnection(object : BillingClientStateListener {

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    val responseCode = billingResult.responseCode
                    val debugMessage = billingResult.debugMessage
                    Log.i("支付", "连接结束回调 Code=$responseCode")
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.i("支付", "连接成功")
                        isConnect = true
                        retryCount = 0;
                        queryAndConsumePurchase()
                    } else if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                        //这里不处理
                    } else {
                        Log.i("支付", "连接失败,code=$responseCode\nMsg=$debugMessage")
                        isConnect = false
                        if (retryCount <= 3) {
                            startConnection()
                        }
                    }
                }

                override fun onBillingServiceDisconnected() {
                    LogUtil.d("断开连接")
                    isConnect = false
                    if (retryCount <= 3) {
                        startConnection()
                    }
                }
            })
        }
    }

    /**
     * Despite its name, this builds and assigns billingClient with pending purchases enabled. It
     * also installs the listener that receives every purchase-flow result. With OK, each PURCHASED
     * item is reported through noticePlayResult, while PENDING items are only logged. They are
     * reported only later, when queryAndConsumePurchase finds them PURCHASED. A cancel or any
     * other code hides the overlay and shows a toast.
     */
    private fun enablePendingPurchases() {
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener { billingResult: BillingResult, list: MutableList<Purchase>? ->
                    Log.d("支付", "支付监听：：：billingResult.code= ${billingResult.responseCode}")
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                        for (purchase in list) {
                            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                //支付成功
                                Log.i("支付", "Purchase success: " + purchase.products)
                                noticePlayResult(purchase)

                            } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                                Log.i("支付", "用户确认支付")
                            }
                        }
                    } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                        Log.i("支付", "用户取消")
                        runOnUiThread {
                            loadingWrap.visibility = View.GONE;
                        }
                        Toast.makeText(mContext, "取消支付", Toast.LENGTH_SHORT).show()
                    } else {
                        Log.i("支付", "支付错误,code=${billingResult.responseCode}\nerrorMsg=${billingResult.debugMessage}")
                        runOnUiThread {
                            loadingWrap.visibility = View.GONE;
                        }
                        Toast.makeText(mContext, "支付错误，code= ${billingResult.responseCode} errorMsg= ${billingResult.debugMessage}", Toast.LENGTH_SHORT).show()
                    }
                }.build()
    }

    /**
     * Reports a Play purchase to the server in two steps. submitOrder creates a server order from
     * the first product id, "ggp" and the Play order id (empty if null). The server's "orderId"
     * from that reply then goes to noticeOrderResult with the Play order id, the constant 1 and
     * the purchase token. Until the server accepts, nothing is acknowledged or consumed, so Play
     * still returns the purchase and the next queryAndConsumePurchase reports it again.
     */
    fun noticePlayResult(purchase: Purchase) {
        ApiRequest.get(this).submitOrder(purchase.products[0], "ggp", purchase.orderId ?: "") {
            apiResult ->
            if (apiResult.isSuccess) {
                // Only products[0] is used, so a purchase covering several products is reported
                // under its first id.
                ApiRequest.get(this).noticeOrderResult(apiResult.jsonNode!!.get("orderId").asString, purchase.orderId ?: "", 1, purchase.purchaseToken) {
                    noticeResult ->
                    if (noticeResult.isSuccess) {

                        // Acknowledging is skipped for purchases Play already marks as
                        // acknowledged, such as ones replayed from the query.
                        if (!purchase.isAcknowledged) {
                            acknowledgePurchase(purchase)
                        }
                        // Consuming lets the same in-app product be bought again. It runs 2
                        // seconds later through the handler, even though the activity finishes
                        // right after.
                        handler!!.postDelayed({ consumePurchase(purchase, consumeDelay) }, 2000)
                        runOnUiThread {
                            loadingWrap.visibility = View.GONE;
                            Toast.makeText(mContext, R.string.payment_successful, Toast.LENGTH_SHORT).show()
                            finish()
                        }
                    } else {
                        runOnUiThread {
                            loadingWrap.visibility = View.GONE;
                            Toast.makeText(mContext, noticeResult?.errMsg, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } else {
                runOnUiThread {
                    Toast.makeText(mContext, apiResult?.errMsg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Used as the Context inside anonymous listeners, where this would refer to the listener
     * object instead of the activity.
     */
    private val mContext = this;

    //请求
    private fun getUserDetail() {
        // When the response's appEndTime is not JSON null, its value and vipTimeLeft are copied
        // into Config's cached userVo, which is then written back. A null appEndTime leaves the
        // cache untouched.
        var userVo: UserVo
        var config = Config.get(mContext)
        ApiRequest.get(mContext).getUserDetail { apiResult ->
            if (apiResult.isSuccess) {
                if (!apiResult.jsonNode!!.get("appEndTime").isJsonNull) {
                    userVo = config.userVo
                    LogUtil.d("会员结束时间：" +apiResult.jsonNode!!.get("appEndTime").asString)
                    userVo!!.vipEndTimeStr = apiResult.jsonNode!!.get("appEndTime").asString
                    userVo!!.vipTimeLeft = apiResult.jsonNode!!.get("vipTimeLeft").asLong
                    config?.userVo = userVo
                }
            } else {
                runOnUiThread {
                    Toast.makeText(mContext, apiResult?.errMsg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }


    /**
     * Consumes the purchase by its token. Success is only logged, whatever state is. On failure,
     * only a consumeDelay call whose debug message contains the server-error text schedules a
     * re-query. Example: a purchase is reported at 0 s, the consume at 2 s fails with that
     * message, and queryAndConsumePurchase runs at about 7 s. That run reports the purchase to the
     * server again before consuming it.
     */
    fun consumePurchase(purchase: Purchase, state: Int) {
        var param = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken).build();
        billingClient.consumeAsync(param, object : ConsumeResponseListener {
            override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
                Log.i("支付", "消耗商品, code=${billingResult.responseCode}")
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // 消耗成功，可以更新奖励被物品的状态
                    Log.i("支付", "消耗商品成功,code=BillingResponseCode.OK")
                    if (state == consumeImmediately) {

                    } else if (state == consumeDelay) {

                    }
                } else {
                    Log.i("支付", "消耗商品失败=getDebugMessage==${billingResult.debugMessage}")
                    if (state == consumeDelay) {
                        if (billingResult.debugMessage!!.contains("Server error, please try again")) {
                            handler!!.postDelayed({ queryAndConsumePurchase() }, 5000)
                        }
                    }

                }
            }
        })
    }

    //查询并消耗历史商品
    fun queryAndConsumePurchase() {
        // Runs after every successful connection and after a retried consume. It asks Play for
        // in-app purchases it still holds, meaning ones not yet consumed. A query that is not OK
        // is ignored.
        var params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        billingClient.queryPurchasesAsync(params, PurchasesResponseListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                for (purchase in purchases) {
                    LogUtil.d("历史商品：" + purchase);
                    try {
                        if (false) {
                            throw JSONException("");
                        }
                        // Only PURCHASED items are replayed. Pending ones stay with Play until a
                        // later query finds them completed.
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            noticePlayResult(purchase)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    // 确认订单
    fun acknowledgePurchase(purchase: Purchase) {
        // Acknowledges by purchase token. The outcome is only logged, and nothing retries a
        // failure here.
        val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
        val acknowledgePurchaseResponseListener =
                AcknowledgePurchaseResponseListener { billingResult ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.i("支付", "确认订单成功")
                    } else {
                        Log.i("支付", "确认订单失败,code=" + billingResult.responseCode + ",\nerrorMsg=" + billingResult.debugMessage)
                    }
                }
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener)
    }


    /**
     * Works only while connected; otherwise it hides the overlay and shows a connection-error
     * toast. It asks Play for the details of one in-app product with id payCode. It then launches
     * the purchase flow with every returned detail. The launch result only says whether the flow
     * started; the purchase outcome arrives later in the listener built by enablePendingPurchases.
     */
    fun pay(payCode: String) {
        if (isConnect) {

            val productList = ArrayList<QueryProductDetailsParams.Product>().apply {
                val product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(payCode)
                        .setProductType(BillingClient.ProductType.INAPP) //订阅产品请使用"BillingClient.ProductType.SUBS"
                        .build()
                add(product)
            }

            val params = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)

            billingClient.queryProductDetailsAsync(params.build()) { billingResult, productDetailsList ->
                Log.i("查询：", "${billingResult.responseCode} :: ${billingResult.debugMessage}")
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    if (productDetailsList.isNotEmpty()) {
                        val list = ArrayList<BillingFlowParams.ProductDetailsParams>()
                        for (productDetails in productDetailsList) {
                            val builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                            // Play fills subscriptionOfferDetails only for subscriptions, so for
                            // this in-app query no offer token is set.
                            val offers = productDetails.subscriptionOfferDetails
                            if (offers != null && offers.isNotEmpty()) {
                                val offer = offers[0]
                                builder.setOfferToken(offer.offerToken)
                            }
                            list.add(builder.build())
                        }
                        val billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(list)
                                .build()
                        val result = billingClient.launchBillingFlow(mContext, billingFlowParams)
                        val code = result.responseCode
                        if (code == BillingClient.BillingResponseCode.OK) {
                            Log.i("支付", "成功启动google支付")
                        } else {
                            Log.i("支付", "LaunchBillingFlow Fail,code=$code")
                            runOnUiThread {
                                loadingWrap.visibility = View.GONE;
                            }
                            // An empty or failed details query ends the same way: the overlay is
                            // hidden and a product-error toast is shown.
                            Toast.makeText(this, "支付失败：错误码为：$code", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Log.i("支付", "skuDetailsList is empty.")
                        runOnUiThread {
                            loadingWrap.visibility = View.GONE;
                        }
                        Toast.makeText(this, R.string.get_product_err, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Log.i("支付", "Get SkuDetails Failed,Msg=${billingResult.debugMessage}")
                    runOnUiThread {
                        loadingWrap.visibility = View.GONE;
                    }
                    Toast.makeText(this, R.string.get_product_err, Toast.LENGTH_SHORT).show()
                }
            }
            return
        } else {
            runOnUiThread {
                loadingWrap.visibility = View.GONE;
            }
            Toast.makeText(this, R.string.connect_google_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Installs the layout toolbar as the action bar and routes taps on the back image to onClick,
     * which finishes the activity.
     */
    private fun setToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        var back = findViewById<ImageView>(R.id.back)
        back.setOnClickListener(this)
    }

    /**
     * The overlay starts hidden. JavaScript and DOM storage are enabled for the payment pages
     * loaded in the WebView. The client returns true for every URL, so the WebView never navigates
     * on its own. The first and third prefixes hand the URI to an external app. The second is
     * reloaded with the saved Referer header. All other URLs are reloaded in the same WebView.
     */
    private fun initView() {
        emptyText = findViewById(R.id.empty)
        loadingWrap = findViewById(R.id.loadingWrap);
        loading = findViewById(R.id.loading);
        loadingWrap.visibility = View.GONE;


        webView = findViewById(R.id.webView_content)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                LogUtil.d("URL：：：： " + url);
                if (url != null && url.startsWith("weixin://wap/pay?")) {
                    var intent = Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // resolveActivity returns null when no installed app handles the URI. In that
                    // case the ?: branch shows a toast instead of starting anything.
                    intent.resolveActivity(packageManager)?.run {
                        startActivity(intent);
                        // After handing off to the external app, the paid or unpaid dialog waits
                        // for the user to come back.
                        showAlertDialog();
                        runOnUiThread {
                            loadingWrap.visibility = View.GONE;
                        }
                    } ?: run {
                        runOnUiThread {
                            Toast.makeText(mContext, R.string.no_wx, Toast.LENGTH_SHORT).show();
                            loadingWrap.visibility = View.GONE;
                        }
                    }
                    return true;
                } else if (url != null && url.startsWith("https://wx.tenpay.com")) {
                    val map = HashMap<String, String>()
                    // Uses the referer field saved by openPay. If no reply carried one, the header
                    // value is whatever the field last held.
                    map.put("Referer", referer)
                    view.loadUrl(url, map);
                    return true
                } else if (url != null && url.startsWith("alipays://platformapi/startApp")) {
                    var intent = Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.resolveActivity(packageManager)?.run {
                        startActivity(intent);
                        showAlertDialog();
                        runOnUiThread {
                            loadingWrap.visibility = View.GONE;
                        }
                    } ?: run {
                        runOnUiThread {
                            Toast.makeText(mContext, R.string.no_zfb, Toast.LENGTH_SHORT).show();
                            loadingWrap.visibility = View.GONE;
                        }
                    }
                    return true;
                }
                view?.loadUrl(url);
                return true;
            }
        }

        listProduct = findViewById(R.id.listProduct)
        // ProductAdapter is given currentProduct's id, which is still "" here because no product
        // has been tapped yet. A tap saves the product, shows the payment dialog and refreshes the
        // list.
        productAdapter = ProductAdapter(this, object : ProductListener {
            override fun onClick(vo: ProductVo) {
                currentProduct = vo
                payListDialog!!.show()
                updateUI()
            }
        }, (currentProduct?.id ?: ""))
        listProduct.adapter = productAdapter
        listProduct.emptyView = emptyText

        recordText = findViewById(R.id.record_text)
        recordText.setOnClickListener(this)
    }

    /**
     * Dispatches by view id. Any other id does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.back -> {
                finish()
            }
            R.id.record_text -> {
                startActivity(Intent(mContext, ChargeRecordActivity::class.java))
            }
        }

    }

    /**
     * Both buttons call orderVerify, so which one the user taps does not change the result; only
     * the server's orderStatus decides.
     */
    public fun showAlertDialog() {
        if (alertDialog == null) {
            alertDialog = AlertDialog.Builder(mContext)
                    .setTitle(R.string.tips)
                    .setMessage(R.string.tips_message)
                    .setNegativeButton(R.string.unpaid) { _, _ -> orderVerify() }
                    .setPositiveButton(R.string.paid) { _, _ -> orderVerify() }
                    .create()
        }
        if (alertDialog != null) {
            alertDialog!!.show();
        }
    }

    /**
     * Asks the server about the stored orderId. If orderStatus is true, it shows a success toast
     * and closes the activity. A false status or a failed request shows the same error toast and
     * keeps the screen open so the user can try again.
     */
    private fun orderVerify() {
        ApiRequest.get(mContext).orderVerify(orderId) { apiResult ->
            if (apiResult.isSuccess) {
                if (apiResult.jsonNode!!.get("orderStatus").asBoolean) {
                    runOnUiThread {
                        Toast.makeText(mContext, R.string.pay_sucess, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(mContext, R.string.pay_err, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                runOnUiThread {
                    Toast.makeText(mContext, R.string.pay_err, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * Posts the refresh through the handler, so it runs after the current click handling has
     * finished.
     */
    private fun updateUI() {
        handler!!.post {
            productAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Gives each return to the foreground a fresh set of retries, for example after coming back
     * from an external payment app or browser. If billing is already connected, startConnection
     * only increments the count.
     */
    override fun onResume() {
        super.onResume()
        retryCount = 0;
        startConnection();
    }
}

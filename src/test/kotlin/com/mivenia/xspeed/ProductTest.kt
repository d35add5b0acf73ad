/*
 * Robolectric tests cover buying VIP: the product list, each payment method, the web view that
 * shows order pages, and the pay records. products and pay bring the product screen to a chosen
 * method row. orderPage builds the URL of the account's latest order from ApiStandIn, so it must
 * be read after pay has created that order. Tests mark orders paid through Session.api and then
 * check the toasts and whether the screen finishes.
 */
package com.mivenia.xspeed

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import com.android.billingclient.api.Purchase
import com.mivenia.xspeed.host.PhoneHost
import com.mivenia.xspeed.model.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The main screen's "Buy VIP": the product screen, once its payment methods have come. */
fun products(): ProductActivity {
    val main = Session.register()
    main.findViewById<View>(R.id.charge_main).performClick()
    val p = Session.next(main) as ProductActivity
    // Products can be paid for only once the methods are stored in Config, so the wait is on that
    // list.
    PhoneHost.waitFor { Config.get(p).payConfigList.isNotEmpty() }
    return p
}

/** Taps the first product, then the payment method at the row; returns the dialog's texts. */
fun pay(p: Activity, method: Int): String {
    p.findViewById<ListView>(R.id.listProduct).getChildAt(0).findViewById<View>(R.id.productLayout).performClick()
    val dialog = ShadowDialog.getLatestDialog()
    // The wait lets the method list lay out its rows before the texts are read and a row tapped.
    PhoneHost.idle(100)
    // The texts are read before the tap, while the dialog still shows the method list.
    val shown = texts(dialog)
    dialog.findViewById<ListView>(R.id.listLocation).getChildAt(method).findViewById<View>(R.id.itemWrap).performClick()
    return shown
}

/**
 * Toasts from payment checks come after a network answer, so this polls instead of reading once.
 */
fun toastIs(text: String) = PhoneHost.waitFor { ShadowToast.getTextOfLatestToast() == text }

/**
 * The API base, then "/pay/", then the account's last order id.
 */
fun orderPage(a: Activity) = Session.api.baseUrl() + "/pay/" + Session.api.lastOrder(a.account)

/**
 * Row indexes in the payment dialog, in the order the method labels are listed in
 * wechatLoadsTheOrderPageWithItsReferer.
 */
const val WX = 0
const val YSF = 1
const val ZFB = 2
const val GGP = 3

@RunWith(RobolectricTestRunner::class)
class ProductTest {
    @Test
    fun webPaymentOpensTheOrderAndVerifiesTheAnswer() {
        val p = products()
        // Each product row's fields are joined with bars, and the first product is the one-month
        // one.
        assertTrue(texts(p.findViewById<View>(R.id.listProduct)).startsWith("1 month|$|6.99|$|9.99|30 days of VIP time|3 months|"))
        // ZFB opens the order page outside the app; pressing the negative button of the check
        // alert then toasts the payment error.
        pay(p, ZFB)
        PhoneHost.waitFor { started.peekNextStartedActivity() != null }
        assertEquals(orderPage(p), started.nextStartedActivity.dataString)
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        toastIs(p.getString(R.string.pay_err))
        // YSF opens the order page in WebViewActivity. Once the order is marked paid, the positive
        // button's check succeeds and the product screen finishes.
        pay(p, YSF)
        PhoneHost.waitFor { started.peekNextStartedActivity() != null }
        val web = PhoneHost.follow(p)
        assertEquals(orderPage(p), shadowOf(web.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        Session.api.markPaid(Session.api.lastOrder(p.account))
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toastIs(p.getString(R.string.pay_sucess))
        assertTrue(p.isFinishing)
    }

    @Test
    fun wechatLoadsTheOrderPageWithItsReferer() {
        val p = products()
        assertEquals("Choose a payment method|WeChat Pay|UnionPay|Alipay|Google Play|", pay(p, WX))
        // WX loads the order page into the product screen's own web view with the API base as the
        // Referer header.
        val page = shadowOf(p.findViewById<WebView>(R.id.webView_content))
        PhoneHost.waitFor { page.lastLoadedUrl != null }
        assertEquals(orderPage(p), page.lastLoadedUrl)
        assertEquals(Session.api.baseUrl(), page.lastAdditionalHttpHeaders["Referer"])
    }

    @Test
    fun googlePlayHasNoStoreItsReportCountsOnlyOncePaid() {
        val p = products()
        pay(p, GGP)
        // The test device gives no store connection, so choosing GGP toasts the connection error.
        toastIs(p.getString(R.string.connect_google_error))
        val json = """{"orderId":"GPA.1","productId":"vip_30_days","purchaseToken":"t1","purchaseState":1}"""
        // The same purchase is reported twice. Before the order is marked paid the server does not
        // confirm it; afterwards it counts and the screen finishes.
        p.noticePlayResult(Purchase(json, "sig"))
        toastIs("The payment is not confirmed")
        Session.api.markPaid(Session.api.lastOrder(p.account))
        p.noticePlayResult(Purchase(json, "sig"))
        toastIs(p.getString(R.string.payment_successful))
        assertTrue(p.isFinishing)
        PhoneHost.idle(3000)
    }

    @Test
    fun webViewLoadsHtmlAndSendsPaymentSchemesToTheirApps() {
        // The markup holds # and %, characters that URL-style loading treats specially. The test
        // expects it passed through loadDataWithBaseURL unchanged.
        val html = "<p>Order #1: 100% paid</p>"
        val web = PhoneHost.start(Intent(Session.register(), WebViewActivity::class.java)
            .putExtra("url", html).putExtra("type", "html"))
        val view = web.findViewById<WebView>(R.id.webview)
        assertEquals(html, shadowOf(view).lastLoadDataWithBaseURL.data)
        val page = shadowOf(view).webViewClient
        // With no app for a scheme installed, the client toasts that scheme's no-app message.
        page.shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=1")
        assertEquals(web.getString(R.string.no_wx), ShadowToast.getTextOfLatestToast())
        page.shouldOverrideUrlLoading(view, "upwrp://uppayservice/?tn=1")
        assertEquals(web.getString(R.string.no_ysf), ShadowToast.getTextOfLatestToast())
        val alipay = Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp?id=1"))
        // Registering a handler makes the alipays intent resolve, so the client is expected to
        // start it with the same data.
        shadowOf(web.packageManager).addResolveInfoForIntent(alipay, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.alipay"; name = "Pay" }
        })
        page.shouldOverrideUrlLoading(view, alipay.dataString)
        assertEquals(alipay.data, started.nextStartedActivity.data)
    }

    @Test
    fun payRecordsFromTheDrawerShowEmptyOrRetryAfterFailure() {
        val main = Session.register()
        // The first records load fails; the retry tap's load succeeds and finds no records.
        Session.api.failNext("/api/payLogs")
        main.findViewById<View>(R.id.menu).performClick()
        // The drawer must finish opening before its record entry can take the tap.
        frames(main)
        main.findViewById<View>(R.id.charge_record_layout).performClick()
        val records = Session.next(main)
        val msg = records.findViewById<TextView>(R.id.textMsg)
        PhoneHost.waitFor { msg.text == records.getString(R.string.retry) }
        msg.performClick()
        PhoneHost.waitFor { records.findViewById<View>(R.id.empty).isShown }
    }

    @Test
    fun payRecordsFromTheProductScreenCopyTheOrderNumber() {
        val p = products()
        pay(p, ZFB)
        // The browser intent is consumed inside the poll so that Session.next below follows the
        // records screen rather than it.
        PhoneHost.waitFor { started.nextStartedActivity != null }
        // markPaid gives the payment id that the record row's order number must copy.
        val paymentId = Session.api.markPaid(Session.api.lastOrder(p.account))
        p.findViewById<View>(R.id.record_text).performClick()
        val list = Session.next(p).findViewById<ListView>(R.id.charge_record_list)
        PhoneHost.waitFor { list.childCount == 1 }
        assertTrue(texts(list).startsWith("Get 30 day|$ 6.99|1 month|"))
        list.getChildAt(0).findViewById<View>(R.id.order_no_text).performClick()
        val clip = (p.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(paymentId, clip.getItemAt(0).text)
        assertEquals(p.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast())
    }
}

/*
 * Shows either a web address or an HTML string from the launching intent inside a WebView, with a
 * blocking loading dialog from creation until a page finishes or fails. onCreate sets up the
 * toolbar and the view, shows the dialog, installs a client that decides where each navigation
 * goes, then starts the load according to the "type" extra. showLoading and hideLoading share the
 * loadingDialog field, and hideLoading clears it, so repeated finish or error callbacks do nothing
 * more. The toolbar's back image closes the activity.
 */
package com.mivenia.xspeed

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import kotlin.text.startsWith

class WebViewActivity : AppCompatActivity(), View.OnClickListener {

  /**
   * Non-null only between showLoading and the first hideLoading call, so it doubles as a "dialog
   * still showing" flag.
   */
  private var loadingDialog: ProgressDialog? = null
  private var webview: WebView? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_webview)
    setToolbar()
    webview = findViewById(R.id.webview)
    // Shown before any load starts so it covers the first page; the last two arguments make it
    // indeterminate and not cancelable, so only hideLoading removes it.
    showLoading()
    webview!!.settings.javaScriptEnabled = true
    webview!!.settings.useWideViewPort = true
    webview!!.settings.domStorageEnabled = true
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      webview!!.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
    } else {
      webview!!.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
    }
    val url = intent.getStringExtra("url")
    val type = intent.getStringExtra("type")
    // Payment app schemes are handed to the installed app; everything else stays in the WebView
    webview!!.webViewClient = object : WebViewClient() {
      // Every branch returns true, so the WebView never navigates on its own; addresses kept in
      // the page are loaded explicitly with view.loadUrl. A null url throws at the assertion.
      override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url!!.startsWith("weixin://wap/pay?")) {
          val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
          // resolveActivity gives null when no installed app handles the scheme; the user then
          // gets a toast and the page stays where it is instead of loading the unknown scheme.
          if (intent.resolveActivity(packageManager) == null) {
            runOnUiThread {
              Toast.makeText(this@WebViewActivity, R.string.no_wx, Toast.LENGTH_SHORT).show()
            }
            return true
          }
          startActivity(intent)
          return true
        } else if (url.startsWith("https://wx.tenpay.com")) {
          // Pages under this host stay in the WebView, the same as the final fallback.
          view!!.loadUrl(url)
          return true
        } else if (url.startsWith("alipays://platformapi/startApp")) {
          val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
          if (intent.resolveActivity(packageManager) == null) {
            runOnUiThread {
              Toast.makeText(this@WebViewActivity, R.string.no_zfb, Toast.LENGTH_SHORT).show()
            }
            return true
          }
          startActivity(intent)
          return true
        } else if (url.startsWith("upwrp://uppayservice/")) {
          val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
          if (intent.resolveActivity(packageManager) == null) {
            runOnUiThread {
              Toast.makeText(this@WebViewActivity, R.string.no_ysf, Toast.LENGTH_SHORT).show()
            }
            return true
          }
          // Unlike the two payment branches above, this one has no return of its own and ends at
          // the shared return true below.
          startActivity(intent)
        } else {
          view!!.loadUrl(url)
        }
        return true
      }

      // Runs for every page that finishes, but only the first call dismisses anything because
      // hideLoading nulls the field.
      override fun onPageFinished(view: WebView, url: String) {
        hideLoading()
      }

      override fun onReceivedError(
        view: WebView, errorCode: Int, description: String, failingUrl: String
      ) {
        // Closing the dialog first keeps a failed load from leaving the screen blocked behind a
        // non-cancelable dialog.
        hideLoading()
        Toast.makeText(this@WebViewActivity, R.string.loading_error_msg, Toast.LENGTH_SHORT).show()
      }
    }
    // With type "url" the extra is an address. Any other type treats it as HTML markup, loaded as
    // it is (so "#" and "%" stay text). A missing extra throws here.
    if (type == "url") {
      webview!!.loadUrl(url!!)
    } else {
      webview!!.loadDataWithBaseURL(null, url!!, "text/html", "UTF-8", null)
    }
  }

  private fun setToolbar() {
    setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    findViewById<ImageView>(R.id.back).setOnClickListener(this)
  }

  private fun showLoading() {
    loadingDialog = ProgressDialog.show(
      this, getString(R.string.loading), getString(R.string.loading_msg),
      true, false
    )
  }

  private fun hideLoading() {
    if (loadingDialog != null) {
      loadingDialog!!.dismiss()
      loadingDialog = null
    }
  }

  /**
   * Only the back image is registered with this listener, so any other id does nothing.
   */
  override fun onClick(view: View) {
    if (view.id == R.id.back) {
      finish()
    }
  }


}

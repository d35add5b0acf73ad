/*
 * Shows a grid of websites fetched from the app's API when the activity is created. initView
 * requests the list, reads the "websiteBeans" array from the reply, converts it to WebsiteVo items
 * and hands them to a WebsiteAdapter; a failed reply shows its error message instead. All UI
 * changes go through runOnUiThread so they reach the main thread whichever thread the callback
 * uses.
 */
package com.mivenia.xspeed

import android.os.Bundle
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.gson.reflect.TypeToken
import com.mivenia.xspeed.adapter.WebsiteAdapter
import com.mivenia.xspeed.api.ApiRequest
import com.mivenia.xspeed.model.WebsiteVo

class WebsiteActivity : AppCompatActivity(), View.OnClickListener {

  internal var gridWebsite: GridView? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_website)
    setToolbar()
    initView()
  }

  private fun setToolbar() {
    setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    findViewById<ImageView>(R.id.back).setOnClickListener(this)
  }

  private fun initView() {
    // Assigned before the request is sent, so the grid exists when the result is applied.
    gridWebsite = findViewById(R.id.gridWebsite)
    ApiRequest.get(this).getWebsites { result ->
      if (result.isSuccess) {
        // A successful result is expected to carry a JSON body; without one this assertion throws.
        val jsonNode = result.jsonNode!!
        val array = jsonNode.getAsJsonArray("websiteBeans")
        // The anonymous TypeToken subclass keeps the full ArrayList<WebsiteVo> type, which erasure
        // would otherwise lose, so each element is built as a WebsiteVo.
        val data = result.getData(
          array, object : TypeToken<ArrayList<WebsiteVo>>() {}
        )
        runOnUiThread {
          val adapter = WebsiteAdapter(this@WebsiteActivity, data)
          gridWebsite!!.adapter = adapter
        }
      } else {
        runOnUiThread {
          Toast.makeText(this@WebsiteActivity, result.errMsg, Toast.LENGTH_SHORT).show()
        }
      }
    }
  }

  override fun onClick(view: View) {
    if (view.id == R.id.back) {
      finish()
    }
  }

}

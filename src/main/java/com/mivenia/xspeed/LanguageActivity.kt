/*
 * Lets the user pick an app language from a list and apply it. Row taps arrive through a
 * LanguageListener, which stores the chosen LanguageVo and asks the adapter to redraw. The confirm
 * button saves that choice's name with LocalManageUtil and restarts MainActivity in a fresh task.
 * If nothing was picked, the button just closes the screen.
 */
package com.mivenia.xspeed

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.mivenia.xspeed.adapter.LanguageAdapter
import com.mivenia.xspeed.adapter.LanguageListener
import com.mivenia.xspeed.model.Config
import com.mivenia.xspeed.model.LanguageVo
import com.mivenia.xspeed.utils.LocalManageUtil

class LanguageActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Created while the activity is constructed, so it posts to the main looper; updateUI relies
     * on this to refresh the list on the UI thread.
     */
    private var handler: Handler? = Handler()
    private var btn: TextView? = null
    private var listLanguage: ListView? = null
    private var languageAdapter: LanguageAdapter? = null
    private var config: Config? = null
    private var currentLanguage: LanguageVo? = null

    override fun onClick(view: View) {
        when (view.id) {
            R.id.back -> {
                finish()
            }
            R.id.btn -> {
                // With no selection there is nothing to save, so the button acts like back.
                if (currentLanguage == null) {
                    finish()
                } else {
                    LocalManageUtil.saveSelectLanguage(this, currentLanguage!!.name)
                    val intent = Intent(this, MainActivity::class.java)
                    // CLEAR_TASK together with NEW_TASK discards every activity in the task, this
                    // one included, so the app restarts from MainActivity with a new stack.
                    intent.flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)
        setToolbar()
        config = Config.get(this)
        initView()
    }

    private fun setToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val back = findViewById<ImageView>(R.id.back)
        back.setOnClickListener(this)
    }

    private fun initView() {
        listLanguage = findViewById(R.id.language_list)
        languageAdapter = LanguageAdapter(this, object : LanguageListener {
            override fun onClick(vo: LanguageVo?) {
                // The selection is only remembered here; it is not saved until the button is
                // pressed.
                currentLanguage = vo
                updateUI()
            }
        })
        listLanguage!!.adapter = languageAdapter
        btn = findViewById(R.id.btn)
        btn!!.setOnClickListener(this)
    }

    private fun updateUI() {
        handler!!.post {
            // notifyDataSetChanged makes the list rebind its rows, so they are redrawn after the
            // selection changes.
            if (languageAdapter != null) languageAdapter!!.notifyDataSetChanged()
        }
    }
}

/*
 * Shows terms-and-conditions HTML from a TaCViewModel in a WebView and, when launched with the
 * accept button, reports whether the user accepted. onCreate reads the "country" and "showButton"
 * extras and builds the view model for that country. It then observes the model's HTML and
 * load-failure LiveData to drive the progress bar, the accept button and the no-internet layout.
 * The companion builds the two kinds of launch intent.
 */
package com.dallaren.joyn.ui

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.v4.widget.ContentLoadingProgressBar
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout

import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.Country
import com.dallaren.joyn.ui.common.BaseActivity
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.viewmodel.TaCViewModel

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class TaCWebActivity : BaseActivity() {

    private lateinit var model: TaCViewModel

    override fun onCreate(savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_to_cweb)
        val country = intent.getStringExtra("country")
        // The factory runs only when no TaCViewModel is stored for this activity yet, so after a
        // configuration change the existing model, with its first country, is reused.
        model = ViewModelProviders.of(this, object : ViewModelProvider.Factory {

            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return TaCViewModel(application, country) as T
            }

        })[TaCViewModel::class.java]
        model.tocHtml.observe(
            this,
            object : Observer<String?> {
                override fun onChanged(html: String?) {
                    // Null or empty HTML counts as still loading, so accept stays disabled and the
                    // progress bar shows. The first non-empty value enables accept and hides the
                    // bar.
                    findViewById<Button>(R.id.accept).isEnabled = !html.isNullOrEmpty()
                    if (findViewById<Button>(R.id.accept).isEnabled) {
                        findViewById<ContentLoadingProgressBar>(R.id.progress).hide()
                    } else {
                        findViewById<ContentLoadingProgressBar>(R.id.progress).show()
                    }
                    findViewById<WebView>(R.id.webView).settings.defaultTextEncodingName = "utf-8"
                    // The HTML is passed as a string, not a URL, with UTF-8 declared both in the
                    // MIME type and as the encoding, so non-ASCII text renders correctly.
                    findViewById<WebView>(R.id.webView).loadDataWithBaseURL(
                        null,
                        html,
                        "text/html; charset=utf-8",
                        "UTF-8",
                        null
                    )
                }
            })
        model.failedToLoadTaC.observe(
            this,
            object : Observer<Boolean?> {
                // The posted value is not read. Any emission shows the no-internet layout, stops
                // the progress bar and makes the go-back button close the screen.
                override fun onChanged(failedToLoad: Boolean?) {
                    findViewById<View>(R.id.noInternetHolderLayout).visibility = View.VISIBLE
                    findViewById<ContentLoadingProgressBar>(R.id.progress).hide()
                    findViewById<MaterialButton>(R.id.goBackButton).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?
                        ) {
                            this@TaCWebActivity.finish()
                        }

                    })
                }

            })
        val showAcceptButton = intent.getBooleanExtra("showButton", false)
        // The extra defaults to false, so without it the button panel is hidden.
        findViewById<LinearLayout>(R.id.buttonPanel).visibility = if (showAcceptButton) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.accept).setOnClickListener(object:View.OnClickListener {
             override fun onClick(v: View?) {
                 model.acceptToC()
                 // RESULT_OK is set and the screen closed only when the stream from acceptToC
                 // completes. An error goes to ErrorHandler and leaves the screen open.
                 disposable.add(model.acceptToC().applySchedulers().subscribe(object: Action{
                     override fun run() {
                         setResult(Activity.RESULT_OK)
                         finish()
                     }
                 }, object: Consumer<Throwable>{
                     override fun accept(e: Throwable) {
                         ErrorHandler.show(e)
                     }

                 }))
             }
         })
        findViewById<Button>(R.id.cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Declining reports RESULT_CANCELED, the same code a plain back press leaves by
                // default.
                setResult(Activity.RESULT_CANCELED)
                finish()
            }

        })
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_close_black_24dp)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem
    ): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The close icon set below acts like the back button.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        @JvmStatic
        fun createButtonless(context: Context, country: Country? = null
        ): Intent? {
            return Intent(context, TaCWebActivity::class.java).putExtra("showButton", false).putExtra("country", country?.CountryCode)
        }

        @JvmStatic
        fun create(context: Context
        ): Intent {
            return Intent(context, TaCWebActivity::class.java).putExtra("showButton", true)!!
        }

    }
}

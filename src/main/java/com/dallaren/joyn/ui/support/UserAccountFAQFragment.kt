/*
 * Shows the FAQ page by requesting it from the API once the activity is created. The returned HTML
 * goes into a web view; on error an offline placeholder with a back button takes its place. Both
 * callbacks reach the layout through view!!, so the fragment's view must still exist when they
 * run.
 */
package com.dallaren.joyn.ui.support

import android.os.Bundle
import android.support.design.button.MaterialButton
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.FaqContract
import com.dallaren.joyn.ui.common.FullscreenFragment
import com.dallaren.joyn.utils.applySchedulers

class UserAccountFAQFragment : FullscreenFragment(R.layout.user_account_faq_fragment) {

    override val titleRes: Int
        get() = R.string.Questions_and_answers_page_title_text

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The toolbar up arrow acts like the back key, other items go to the superclass, and
            // false is returned either way.
            android.R.id.home -> activity?.onBackPressed()
            else -> super.onOptionsItemSelected(item)
        }
        return false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Done here rather than earlier because view is only non-null once the layout is inflated;
        // the overlay stays up until content loads or the request fails.
        view!!.findViewById<View>(R.id.progressOverlayFaq).visibility = View.VISIBLE
        disposable.add(applySchedulers(getApi().getFaq())
                .subscribe(
                        {
                            displayFAQ(it)
                        },{

                            // On error only the placeholder stays visible, with the web view and
                            // overlay hidden.
                            view!!.findViewById<View>(R.id.noInternetHolderLayout).visibility = View.VISIBLE
                            view!!.findViewById<WebView>(R.id.webViewFAQ).visibility = View.INVISIBLE
                            view!!.findViewById<View>(R.id.progressOverlayFaq).visibility = View.INVISIBLE
                            view!!.findViewById<MaterialButton>(R.id.goBackButton).setOnClickListener (object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    activity?.onBackPressed()
                                }
                            })
                        }
                ))
    }

    private fun displayFAQ(faq : FaqContract){
        // Empty text loads nothing and leaves the progress overlay showing.
        if(faq.Text.isNotEmpty()) {
            view!!.findViewById<WebView>(R.id.webViewFAQ).settings.defaultTextEncodingName = "utf-8"
            view!!.findViewById<WebView>(R.id.webViewFAQ).settings.javaScriptEnabled = true
            // The HTML is loaded from a string with no base URL, with UTF-8 given both in the MIME
            // type and as the encoding.
            view!!.findViewById<WebView>(R.id.webViewFAQ).loadDataWithBaseURL(null, faq.Text, "text/html; charset=utf-8", "UTF-8", null)
            view!!.findViewById<View>(R.id.progressOverlayFaq).visibility = View.GONE
        }
    }
}

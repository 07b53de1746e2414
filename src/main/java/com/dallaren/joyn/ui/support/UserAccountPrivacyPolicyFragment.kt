/*
 * Shows the privacy policy by requesting it from the API as soon as the fragment is attached. On
 * success the returned HTML is rendered in a web view; on error an offline placeholder with a back
 * button is shown. Unlike the FAQ screen, the request starts before the view exists, yet both
 * callbacks reach the layout through view!!, so the view must be there when the result arrives.
 */
package com.dallaren.joyn.ui.support

import android.content.Context
import android.support.design.button.MaterialButton
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.PrivacyPolicy
import com.dallaren.joyn.ui.common.FullscreenFragment
import com.dallaren.joyn.utils.applySchedulers

class UserAccountPrivacyPolicyFragment : FullscreenFragment(R.layout.user_account_privacypolicy_fragment) {


    override val titleRes: Int
        get() = R.string.Privacy_page_title_text


    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Attach comes before onCreateView, so the request is already running while the layout is
        // being built.
        getPrivacyPolicy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // Up arrow behaves like back; false is returned whichever branch runs.
            android.R.id.home -> activity?.onBackPressed()
            else -> super.onOptionsItemSelected(item)
        }
        return false
    }


    private fun displayPrivacyPolicy(privacyPolicy: PrivacyPolicy){
        // With empty text nothing is loaded and the progress overlay stays visible.
        if(privacyPolicy.Text.isNotEmpty()) {
            view!!.findViewById<WebView>(R.id.webViewPrivacyPolicy).settings.defaultTextEncodingName = "utf-8"
            view!!.findViewById<WebView>(R.id.webViewPrivacyPolicy).settings.javaScriptEnabled = true
            view!!.findViewById<WebView>(R.id.webViewPrivacyPolicy).loadDataWithBaseURL(null, privacyPolicy.Text,"text/html; charset=utf-8", "UTF-8", null)
            // GONE rather than INVISIBLE, so the overlay gives up its layout space once the page
            // is in.
            view!!.findViewById<View>(R.id.progressOverlayPrivacyPolicy).visibility = View.GONE
        }
    }

    /** -------------- Privacy Policy -------------- **/
    private fun getPrivacyPolicy() {
        disposable.add(applySchedulers(getApi().getPrivacyPolicy())
                .subscribe({
                    displayPrivacyPolicy(it)
                }, {
                    // The offline placeholder replaces the progress overlay, as on the FAQ screen.
                    // The web view keeps its current visibility.
                    view!!.findViewById<View>(R.id.noInternetHolderLayout).visibility = View.VISIBLE
                    view!!.findViewById<View>(R.id.progressOverlayPrivacyPolicy).visibility = View.GONE
                    view!!.findViewById<MaterialButton>(R.id.goBackButton).setOnClickListener (object : View.OnClickListener {
                        override fun onClick(v: View) {
                            activity?.onBackPressed()
                        }
                    })
                }))
    }
}

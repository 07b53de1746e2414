/*
 * Hosts a WebView that shows either a remote page given as the intent's data URI or an HTML string
 * from the intent extras, and turns some page loads into in-app navigation. The shared
 * webViewClient tracks load state in errorOccurred, isHttpError and errorType: the error callbacks
 * and onPageStarted set them, and onPageFinished reads them to show or hide the error layout.
 * Every page start goes through handleDeeplink, which for the two listed hosts opens cards,
 * benefits, membership registration or a NavigationComponent, and for other hosts watches for a
 * URL ending in "/success". Card lookups ask DataManager first and fall back to an API fetch in
 * transferUserToPromotionPage, with a ProgressDialog open until one of these paths dismisses it.
 */
package com.dallaren.joyn.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.support.constraint.ConstraintLayout
import android.support.design.button.MaterialButton
import android.support.v4.widget.ContentLoadingProgressBar
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.dallaren.joyn.R
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.data.model.MembershipForRegistration
import com.dallaren.joyn.push.NavigationComponent
import com.dallaren.joyn.ui.common.BaseActivity
import com.dallaren.joyn.ui.membership.AddMembershipActivity
import com.dallaren.joyn.ui.partner.CardActivity
import com.dallaren.joyn.utils.Analytics
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.views.JoynTextView

import java.util.UUID

import timber.log.Timber

open class WebViewActivity : BaseActivity() {
	/**
	 * True when the last recorded failure came from onReceivedHttpError; onPageStarted then keeps
	 * errorOccurred as it is, so the next page start does not clear that error.
	 */
	private var isHttpError : Boolean = false
	/**
	 * Read by showErrorLayout to pick the message and button, and reset to null only when a page
	 * finishes without error. A type from an earlier failure stays if a later failure matches no
	 * specific case, because GENERIC_ERROR is only assigned while this is null.
	 */
	private var errorType : WebViewErrorType? = null
	/**
	 * Three states: null before any page has started, false during a clean load, true after an
	 * error. onPageFinished shows the error layout only for true.
	 */
	private var errorOccurred : Boolean? = null
	/**
	 * Set on every page start and cleared only when a page finishes without error.
	 */
	private var loading : Boolean = false
	/**
	 * Automatic reloads that onReceivedError may still make for a main-frame failure, shared by
	 * every page loaded in this activity. Starting at 4, the first four failures each reload, and
	 * the fifth is recorded as an error.
	 */
	private var retryCount = 4


	/**
	 * Shared by the main web view and by every popup created in onCreateWindow, so loads in either
	 * update the same error state and run the same deep-link handling.
	 */
	val webViewClient = object : WebViewClient() {
		override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
			Timber.i("shouldOverrideUrlLoading:" + request.url)
			// Navigation is left to the WebView and the URL is only logged; deep links are handled
			// in onPageStarted instead.
			return super.shouldOverrideUrlLoading(view, request)
		}

		override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
			super.onReceivedHttpError(view, request, errorResponse)
			// Crash logging is wrapped so that a failure while logging cannot stop the error
			// handling below.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				try {
					Crashlytics.logException(Exception(errorResponse.toString()))
				} catch (t: Throwable) {
				}
			}
			val originatingUrl = request?.url.toString()
			val uri = intent.data
            // only errors of the originally requested top-level page are shown
            if (request?.isForMainFrame == false) return
            uri?.let {
                if (originatingUrl != it.toString() || (originatingUrl == it.toString() && it.pathSegments.size > 1)) return
            }

			// An invalid URL gives BAD_URL; a status below 200 or above 399 gives NOT_FOUND, so a
			// 503 is also shown as NOT_FOUND; anything else falls back to GENERIC_ERROR.
			if (!URLUtil.isValidUrl(originatingUrl)) {
				this@WebViewActivity.errorType = WebViewErrorType.BAD_URL
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					val statusCode = errorResponse?.statusCode
					if (statusCode != null && (statusCode > 399 || statusCode < 200)) {
						this@WebViewActivity.errorType = WebViewErrorType.NOT_FOUND
					}
				}
			}
			if (errorType == null) {
				this@WebViewActivity.errorType = WebViewErrorType.GENERIC_ERROR
			}
			errorOccurred = true
			isHttpError = true

            // The error layout appears at once instead of waiting for onPageFinished.
            if (request != null) {
                showErrorLayout(request.url)
            } else {
                showErrorLayout("")
            }
		}

		// Subresource failures return early below. A main-frame failure is retried by reloading
		// until retryCount reaches zero, and only then classified.
		override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
			// Only the page itself is reloaded or failed; an image or script it lacks is not.
			if (!request.isForMainFrame) return
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				try {
					Crashlytics.logException(Exception(error.description.toString()))
				} catch (t: Throwable) {
				}
			}
			// Once retries are used up, the error is only classified and flagged here; the layout
			// is shown later by onPageFinished, which sees errorOccurred set to true.
			if(retryCount == 0) {
				if (!URLUtil.isValidUrl(request.url.toString())) {
					this@WebViewActivity.errorType = WebViewErrorType.BAD_URL
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (error.errorCode == 404) {
							this@WebViewActivity.errorType = WebViewErrorType.NOT_FOUND
						} else if (error.errorCode == 500) {
							this@WebViewActivity.errorType = WebViewErrorType.INTERNAL_SERVER_ERROR
						}
					}
				}
				if (errorType == null) {
					this@WebViewActivity.errorType = WebViewErrorType.GENERIC_ERROR
				}
				errorOccurred = true
				isHttpError = false
			} else {
				// The activity's main web view is reloaded, not the view argument. errorOccurred
				// is not touched, so the reload can finish clean.
				findViewById<WebView>(R.id.webView).reload()
				retryCount--
			}
		}

		// Every start, reloads included, goes through handleDeeplink, which may launch another
		// activity or finish this one before the page renders.
		override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
			var uri: Uri? = null
			if (url != null) {
				uri = Uri.parse(url)
			}
			if (uri != null) {
				handleDeeplink(uri)
			}
			// Example: after an HTTP error, errorOccurred is true and isHttpError is true, so it
			// stays true. After a network error, isHttpError is false and the flag is reset for
			// the new load.
			if(errorOccurred == null || !isHttpError) {
				errorOccurred = false
			}
			loading = true
		}

		override fun onPageFinished(view: WebView, url: String) {
			// The retry spinner is hidden whether the page ended in error or not.
			this@WebViewActivity.findViewById<ContentLoadingProgressBar>(R.id.waitingViewError).hide()
			if (errorOccurred == true) {
				showErrorLayout(url)

			} else {
				errorType = null
				loading = false
				hideErrorLayout()
			}
		}
	}

	override fun onStart() {
		super.onStart()
	}

	internal fun transferUserToPromotionPage(id: String, dialog: ProgressDialog) {


		// A non-UUID id has no membership to look up: the dialog is closed and nothing opens. After
		// a subscription, doFinally dismisses the dialog on both success and error.
		val membershipId = try { UUID.fromString(id) } catch (e: IllegalArgumentException) { dialog.dismiss(); return }
		// On success the fetched membership opens AddMembershipActivity; on failure ErrorHandler
		// shows the error and this activity stays open.
		disposable.add(api.getMembership(membershipId)
				.applySchedulers()
				.doFinally { dialog.dismiss() }
				.subscribe(
						{
							startActivity(AddMembershipActivity.create(this, it))

						},
						{
							ErrorHandler.show(it)
						}))
	}

	/**
	 * Tries the market: link first; when no app handles it, the ActivityNotFoundException falls
	 * back to the store's https page.
	 */
	fun openAppInPlayStore(appPackageName: String) {
		try {
			startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
		} catch (anfe: android.content.ActivityNotFoundException) {
			startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
		}

	}

	@SuppressLint("SetJavaScriptEnabled")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.web_view)

		// EXTRA_TEXT holds HTML to render. EXTRA_ORIGINATING_URI is used as the base URL for that
		// HTML and as the URL logged when a data URI is invalid. EXTRA_TITLE sets the action bar
		// title.
		val html = intent.getStringExtra(Intent.EXTRA_TEXT)
		val referrer = intent.getStringExtra(Intent.EXTRA_ORIGINATING_URI)
		val title = intent.getStringExtra(Intent.EXTRA_TITLE)
		val uri = intent.data

		// Initial retry behaviour: show the retry spinner, reload and clear the error flag.
		// configurePrimaryButton may later replace this listener with one that finishes the
		// activity.
		findViewById<MaterialButton>(R.id.btnRetry).setOnClickListener {
			this@WebViewActivity.findViewById<ContentLoadingProgressBar>(R.id.waitingViewError).show()
			this@WebViewActivity.findViewById<WebView>(R.id.webView).reload()
			errorOccurred = false
		}


		val webView = findViewById<WebView>(R.id.webView)


		webView.webChromeClient = object : WebChromeClient() {
			override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
				Timber.i(cm.message() + " -- "
						+ cm.sourceId() + ":"
						+ cm.lineNumber())

				return super.onConsoleMessage(cm)
			}

			// A popup gets a new WebView added as a child of the current one. It is handed back
			// through the transport message, so sendToTarget must come after transport.webView is
			// set. It shares webViewClient and so feeds the same error and deep-link handling.
			override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
				val newWebView = WebView(this@WebViewActivity)
				val webSettings = newWebView.settings
				webSettings.javaScriptEnabled = true
				webSettings.setSupportZoom(true)
				webSettings.setSupportMultipleWindows(true)
				view.addView(newWebView)
				val transport = resultMsg.obj as WebView.WebViewTransport
				transport.webView = newWebView
				resultMsg.sendToTarget()

				newWebView.webViewClient = webViewClient

				return true
			}

			// waitingView follows load progress. The separate waitingViewError spinner is used
			// only for retries.
			override fun onProgressChanged(view: WebView, newProgress: Int) {
				if (newProgress == 100) {
					this@WebViewActivity.findViewById<ContentLoadingProgressBar>(R.id.waitingView).hide()
				} else {
					this@WebViewActivity.findViewById<ContentLoadingProgressBar>(R.id.waitingView).show()
				}
			}
		}

		webView.webViewClient = webViewClient

		val webViewSettings = webView.settings
		webViewSettings.loadWithOverviewMode = true
		webViewSettings.useWideViewPort = true
		webViewSettings.setSupportMultipleWindows(true)

		webViewSettings.defaultTextEncodingName = "utf-8"

		webViewSettings.javaScriptEnabled = true

		webView.isLongClickable = false

		supportActionBar?.let {
			it.setDisplayHomeAsUpEnabled(true)
		}

		// The title is applied only when it is non-blank, and the analytics screen name becomes
		// "web:" followed by the title.
		supportActionBar?.let {
			title?.let {
				if (!it.isBlank()) {
					supportActionBar!!.title = title
					Analytics.setScreenName(this, "web:" + title!!)
				}
			}
		}
		webView.settings.defaultTextEncodingName = "utf-8"
		// Any data URI whose scheme is not "joyn" is loaded when URLUtil accepts it. Otherwise the
		// error layout is shown at once in back-button mode, and a null referrer leaves the url
		// out of the analytics event. For URL content setTitle clears the title set above.
		if(uri != null && uri.scheme != "joyn"){
			if(URLUtil.isValidUrl(uri.toString())){
				findViewById<WebView>(R.id.webView).loadUrl(uri.toString())
			} else {
				findViewById<ContentLoadingProgressBar>(R.id.waitingViewError).hide()
				showErrorLayout(referrer)
				findViewById<JoynTextView>(R.id.not_connected_description).text = getString(R.string.web_page_error_body)

				configurePrimaryButton(true)
			}
			setTitle("")
		} else{
			// The MIME type for the data  (see loadData())
			val mimeType = "text/html; charset=utf-8"

			// The encoding for the data  (see loadData())
			val encoding = "UTF-8"

			// Without a data URI, or with a "joyn" one, the HTML extra is rendered with the
			// referrer as base URL. A missing or blank extra loads nothing.
			if (html != null && !html.isBlank()) {
				findViewById<WebView>(R.id.webView).loadDataWithBaseURL(referrer, html, mimeType, encoding, null)
			}
		}


	}

	/**
	 * Up navigation finishes this activity instead of opening a parent.
	 */
	override fun onSupportNavigateUp(): Boolean {
		finish()
		return true
	}

	/**
	 * Returns false only for a listed host with no path segments and true otherwise. For other
	 * hosts: a url ending in "/success" opens CardActivity for the registration, ".pdf" opens a
	 * PDF viewer, and anything else opens a generic VIEW intent. Those last two launch only when a
	 * view is given, and the PDF branch catches any Throwable while the other catches only
	 * ActivityNotFoundException.
	 */
	protected fun handleDeeplinkFromMessage(uri: Uri, url: String? = null, view : View? = null): Boolean {
		if (uri.host != "www.joynapp.no" && uri.host != "www.joyn.app") {
			if (url != null && url.endsWith("/success")) {
				// Needs the MembershipForRegistration extra in EXTRA_STREAM, because the non-null
				// declared type makes a missing extra throw.
				val registration: MembershipForRegistration = intent.getParcelableExtra(Intent.EXTRA_STREAM)
				startActivity(CardActivity.create(this, registration.ParterGuid, false))
				finish()
				return true
			} else if(!url.isNullOrEmpty() && url.endsWith(".pdf")){
				val intent = Intent(Intent.ACTION_VIEW)
				intent.setDataAndType(Uri.parse(url), "application/pdf")
				if(view != null) {
					try {
						view.context?.startActivity(intent)
					} catch (ex : Throwable){
						Toast.makeText(view.context, this.resources.getString(R.string.error_no_appropriate_app), Toast.LENGTH_LONG).show()
					}
				}
            } else{
				val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
				if(view != null) {
					try {
						view.context?.startActivity(intent)
					} catch (ex : ActivityNotFoundException){
						Toast.makeText(view.context, this.resources.getString(R.string.error_no_appropriate_app), Toast.LENGTH_LONG).show()
					}
				}
			}
		} else {
			// Examples on a listed host: "/x/update-app" asks to update; "/promo" goes to
			// NavigationComponent; "/cards/42/benefits" opens benefits for provider "42";
			// "/cards/42?rewrite=true" opens the card and then finishes.
			if (uri.lastPathSegment == "update-app") {
				openPlayStore()
			} else if (uri.pathSegments.isNotEmpty()) {
				if (uri.pathSegments.size == 1) {
					handleDeepLinkComponent(uri)
					return true
				}
				val providerId = uri.pathSegments[1]
				var rewriteProperty = false
				// Rewrite is on only when the query value is exactly "true".
				if (uri.queryParameterNames.contains("rewrite") && uri.getQueryParameter("rewrite") == "true") {
					rewriteProperty = true
				}
				if (uri.lastPathSegment == "benefits") {
					val dialog = ProgressDialog(this@WebViewActivity)
					dialog.show()

					try {
						openCardBenefits(dialog, providerId, rewriteProperty)
					} catch (t: Exception) {
						dialog.dismiss()
					}
					return true
				}
				when (uri.pathSegments.firstOrNull()) {

					"membership", "cards", "addMembership" -> {
						// Passing true makes openCard finish this activity with RESULT_OK.
						if (rewriteProperty) {
							val dialog = ProgressDialog(this@WebViewActivity)
							dialog.setCancelable(false)
							dialog.show()
							openCard(dialog, providerId, true)

						} else {
							val dialog = ProgressDialog(this@WebViewActivity)
							dialog.setCancelable(false)
							dialog.show()
							try {
								openCard(dialog, providerId, false)
							} catch (t: Exception) {
								dialog.dismiss()
							}


						}

					}

					else -> {
						handleDeepLinkComponent(uri)
					}
				}

			} else {
				return false
			}
		}

		return true
	}

	/**
	 * Asks before leaving for the store; the negative button does nothing beyond closing the
	 * dialog.
	 */
	private fun openPlayStore(){
		val builder = AlertDialog.Builder(this)
		builder.setMessage(resources.getString(R.string.recommended_version))
				.setPositiveButton(resources.getString(R.string.version_button_prompt), object : DialogInterface.OnClickListener  {
					override fun onClick(dialog: DialogInterface?, which: Int) {
						openAppInPlayStore(packageName)
					}

				})
				.setNegativeButton(resources.getString(R.string.Verify_cancel_button), object : DialogInterface.OnClickListener {

					override fun onClick(dialog: DialogInterface?, which: Int) {

					}

				}).show()
	}

	/**
	 * Page-start version of handleDeeplinkFromMessage. It has no result and checks only "/success"
	 * for other hosts. It also has a UUID path for "cards" with exactly two segments.
	 */
	protected fun handleDeeplink(uri: Uri) {
		if (uri.host != "www.joynapp.no" &&  uri.host != "www.joyn.app") {
            if (uri.toString().endsWith("/success")) {
				val registration: MembershipForRegistration = intent.getParcelableExtra(Intent.EXTRA_STREAM)
				startActivity(CardActivity.create(this, registration.ParterGuid, false))
				finish()
				return
			}
		} else {
            if (uri.lastPathSegment == "update-app") {
                val builder = AlertDialog.Builder(this)
                builder.setMessage(resources.getString(R.string.recommended_version))
                        .setPositiveButton(resources.getString(R.string.version_button_prompt), object : DialogInterface.OnClickListener  {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                openAppInPlayStore(packageName)
                            }

                        })
                        .setNegativeButton(resources.getString(R.string.Verify_cancel_button), object : DialogInterface.OnClickListener {

                            override fun onClick(dialog: DialogInterface?, which: Int) {

                            }

                        }).show()
            } else {
                if (uri.pathSegments.isEmpty()) {
                    return
                }

                // Example: "/cards/<uuid>" goes to openCardOrPromotion. "/x/cards" also matches,
                // but parsing "cards" as a UUID throws, and the catch just dismisses the dialog.
                if (uri.pathSegments.contains("cards") && uri.pathSegments.size == 2) {

                    if (uri.lastPathSegment == null) return

                    val dialog = ProgressDialog(this@WebViewActivity)
                    try {
						dialog.show()
						val cardId = UUID.fromString(uri.lastPathSegment.toString())
						openCardOrPromotion(cardId, dialog, uri)
					} catch(t : Throwable) {
						dialog.dismiss()
					}
                    return
                }

                if (uri.pathSegments.size == 1) {
                    handleDeepLinkComponent(uri)
                    return
                }

                val id = uri.pathSegments[1]
                // "/cards/42/benefits" has three segments, so it skips the UUID branch and comes
                // here.
                if (uri.lastPathSegment == "benefits") {
					val dialog = ProgressDialog(this@WebViewActivity)
					dialog.show()
					openBenefits(id, dialog)
					return
				}

				// Cards opened from page loads never finish this activity.
				when (uri.pathSegments.firstOrNull()) {

					"membership", "cards", "addMembership" -> {
						val dialog = ProgressDialog(this@WebViewActivity)
						dialog.show()
						openCard(dialog, id, false)
					}
					else -> handleDeepLinkComponent(uri)
				}
			}
		}
	}

	/**
	 * A locally known card opens directly on its benefits view; otherwise the membership is
	 * fetched by the same id.
	 */
	private fun openBenefits(id: String, dialog: ProgressDialog) {
		val card = DataManager.getCardByProvider(id)
		if (card != null) {
			dialog.dismiss()
			startActivity(CardActivity.create(this, card.cardId, false, true, true))
		} else {
			transferUserToPromotionPage(id, dialog)
		}
	}

	/**
	 * finish(isFinishing) reads the Activity's own isFinishing flag, so it calls finish only when
	 * the activity is already finishing. The fallback passes the raw last segment.
	 */
	private fun openCardOrPromotion(cardId: UUID, dialog: ProgressDialog, uri : Uri) {
		val card = DataManager.getCardByProvider(cardId.toString())
		if (card != null) {
			dialog.dismiss()
			startActivity(CardActivity.create(this, card.cardId, false))
			finish(isFinishing)

		} else {
			transferUserToPromotionPage(uri.lastPathSegment, dialog)
		}
	}

    private fun handleDeepLinkComponent(uri: Uri) = NavigationComponent(this@WebViewActivity, uri, false, false, api).handleDeepLink()

	/**
	 * Sets RESULT_OK before finishing so the caller sees success; false does nothing.
	 */
	protected fun finish(isFinishing: Boolean) {
		if (isFinishing) {
			setResult(Activity.RESULT_OK)
			finish()
		}
	}

	/**
	 * Unlike openBenefits, this launches the card before dismissing the dialog and may finish the
	 * activity.
	 */
	private fun openCardBenefits(dialog: ProgressDialog, id: String, isFinishing: Boolean) {
		val card = DataManager.getCardByProvider(id)
		if (card != null) {
			startActivity(CardActivity.create(this, card.cardId, false, true, true))
			finish(isFinishing)
			dialog.dismiss()
		} else {
			transferUserToPromotionPage(id, dialog)
		}
	}

	/**
	 * The trailing finish(isFinishing) also runs after the fetch fallback is subscribed; the
	 * fetch's doFinally still dismisses the dialog.
	 */
	private fun openCard(dialog: ProgressDialog, id: String, isFinishing: Boolean) {
		val card = DataManager.getCardByProvider(id)
		if (card != null) {
			dialog.dismiss()
			startActivity(CardActivity.create(this, card.cardId, false))
			finish(isFinishing)
		} else {
			transferUserToPromotionPage(id, dialog)
		}
		finish(isFinishing)
	}


	/**
	 * Forwards the URI text, or an empty string for null, to the String overload.
	 */
	private fun showErrorLayout(url: Uri? = null){
        url?.let {
            showErrorLayout(url.toString())
        } ?: run {
            showErrorLayout("")
        }
    }
	/**
	 * NOT_FOUND, BAD_URL and INTERNAL_SERVER_ERROR show the page-error text with a button that
	 * leaves the activity. GENERIC_ERROR and null keep a retry button. The event logs the type as
	 * text, "null" when unset, plus the url when it is non-empty.
	 */
	private fun showErrorLayout(url: String? = null) {
		findViewById<ConstraintLayout>(R.id.layoutError).visibility = View.VISIBLE
		val errorToLog = errorType
		when (errorToLog) {
			WebViewErrorType.NOT_FOUND, WebViewErrorType.BAD_URL, WebViewErrorType.INTERNAL_SERVER_ERROR -> {
				findViewById<JoynTextView>(R.id.not_connected_description).text = getString(R.string.web_page_error_body)
				configurePrimaryButton(true)
			}
			WebViewErrorType.GENERIC_ERROR -> {
				configurePrimaryButton(false)
			}
            null -> configurePrimaryButton(false)
			else -> {

			}
		}

		val params = Bundle()
		params.putString("errorType", errorToLog.toString())
		if (!url.isNullOrEmpty()) params.putString("url", url)
		Analytics.logEvent("web_content_failed", "engagement", bundleExtra = params)
		findViewById<WebView>(R.id.webView).visibility = View.INVISIBLE
	}

	/**
	 * True changes the title and button text and makes the button finish the activity. False only
	 * swaps the listener back to reload, so texts set by an earlier true call remain.
	 */
	private fun configurePrimaryButton(isGoingBack: Boolean) {
		if(isGoingBack){
			findViewById<JoynTextView>(R.id.not_connected_title).text = getString(R.string.web_page_error_title)
			findViewById<MaterialButton>(R.id.btnRetry).text = getString(R.string.web_page_error_button)
			findViewById<MaterialButton>(R.id.btnRetry).setOnClickListener {
				finish()
			}
		} else {
			findViewById<MaterialButton>(R.id.btnRetry).setOnClickListener {
                this@WebViewActivity.findViewById<ContentLoadingProgressBar>(R.id.waitingViewError).show()
                this@WebViewActivity.findViewById<WebView>(R.id.webView).reload()
                errorOccurred = false
			}
		}
	}

	/**
	 * Hides the retry spinner and removes the error layout from the layout pass.
	 */
	private fun hideErrorLayout() {
		findViewById<ContentLoadingProgressBar>(R.id.waitingViewError).hide()
		findViewById<ConstraintLayout>(R.id.layoutError).visibility = View.GONE
	}

	/**
	 * Steps back in history unless the current page's original URL ends with
	 * "/Register/#!/success"; from that page back leaves the activity.
	 */
	override fun onBackPressed() {
        if (findViewById<WebView>(R.id.webView).canGoBack() && !findViewById<WebView>(R.id.webView).originalUrl.endsWith("/Register/#!/success")) {
            findViewById<WebView>(R.id.webView).goBack()
        } else {
            super.onBackPressed()
        }
	}


	companion object {

        /**
         * Has no data URI, so onCreate renders the HTML through loadDataWithBaseURL with a null
         * base URL.
         */
        @JvmStatic
        fun create(context: Context, html: String, title: String): Intent {
			return Intent(context, WebViewActivity::class.java)
					.putExtra(Intent.EXTRA_TEXT, html)
					.putExtra(Intent.EXTRA_TITLE, title)
		}

		/**
		 * A null title is stored as a null extra, so no title is shown.
		 */
		fun createWithUrl(context: Context, url: Uri, title: String? = null): Intent {
			return Intent(context, WebViewActivity::class.java)
					.setData(url)
					.setAction(Intent.ACTION_VIEW)
					.putExtra(Intent.EXTRA_TITLE, title)
		}
	}
}

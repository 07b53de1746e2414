/*
 * Runs the sign-in welcome screen: an onboarding slide pager with dot indicators, a country-code
 * spinner preselected from the device's country, and a phone form that is checked and submitted
 * through the activity-scoped SignInViewModel. All wiring happens in onStart, which gets the view
 * model, observes its country list to fill the spinner, and rebuilds the slide list and dots on
 * every start. The page listener expects dots to have been built by setUiPageViewController and
 * listOfSlides to match the pager's pages. A valid submit calls registerDevice and on success
 * passes a formatted number to SignupActivity.onSmsSent; failures go through ErrorHandler.
 */
package com.dallaren.joyn.ui.signin

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.Country
import com.dallaren.joyn.log.Log
import com.dallaren.joyn.log.LogEvent
import com.dallaren.joyn.models.IntroPageContent
import com.dallaren.joyn.network.ApiError
import com.dallaren.joyn.ui.adapters.IntroPageAdapter
import com.dallaren.joyn.ui.common.BaseFragment
import com.dallaren.joyn.utils.Analytics
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.viewmodel.SignInViewModel
import com.dallaren.joyn.views.JoynTextView

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import java.lang.reflect.InvocationTargetException

class WelcomeFragment : BaseFragment(R.layout.signin_welcome_fragment){

    companion object {
        const val TAG = "WelcomeFragment"
    }

    override val screenName = "Welcome"
    private lateinit var model: SignInViewModel
    /**
     * Slides backing the pager; each item's shownToUser flag keeps a slide's onboarding event from
     * being logged twice while these items live.
     */
    private var listOfSlides: MutableList<IntroPageContent> = arrayListOf()
    private var adapter: IntroPageAdapter? = null
    /**
     * Filled by setUiPageViewController with one dot per adapter page; it is lateinit, so it must
     * be set before the pager reports any page selection.
     */
    private lateinit var dots: Array<ImageView>

    private val pageListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        // Position 0 is logged in onStart, so only positions 1 to 3 log here; e.g. reaching page 2
        // for the first time marks it shown and logs SLIDE_3, and later visits only move the
        // active dot.
        override fun onPageSelected(position: Int) {
            if (!listOfSlides[position].shownToUser) {
                listOfSlides[position].shownToUser = true

                when(position) {
                    1 -> Log.logEvent(LogEvent.EVENT_ONBOARDING_SLIDE_2)
                    2 -> Log.logEvent(LogEvent.EVENT_ONBOARDING_SLIDE_3)
                    3 -> Log.logEvent(LogEvent.EVENT_ONBOARDING_SLIDE_4)
                }
            }

            dots.forEachIndexed { index, view ->
                view.isActivated = position == index
            }
        }

    }

    override fun onStart() {
        super.onStart()

        // Scoped to the activity, so every fragment that asks with the same activity gets this
        // same instance.
        model = ViewModelProviders.of(activity!!).get(SignInViewModel::class.java)

        view!!.findViewById<MaterialButton>(R.id.btnSendPhoneNr).setOnClickListener {
            if (validate()) submit()
        }

        // Computed once per start, before the countries arrive, so the observer compares against a
        // fixed lower-case two-letter code or the "NO" fallback.
        val deviceCountryCode = getDeviceCountryCode(context)

        // Tied to this fragment's lifecycle; runs on each new list and skips null values.
        model.countries.observe(this, Observer<List<Country>> { countries ->
            if (countries == null) return@Observer

            val spinnerView = view!!.findViewById<Spinner>(R.id.countryCode)
            val adapter = CountryAdapter(context!!, countries)
            spinnerView.adapter = adapter

            var country: Country? = null
            for (candidate in countries) {
                // getDeviceCountryCode returns lower case, so it is upper-cased before matching
                // IsoCode; e.g. "de" matches a country whose IsoCode is "DE".
                if (candidate.IsoCode == deviceCountryCode.toUpperCase()) {
                    country = candidate
                    break
                }
            }

            if(country != null) {
                // Without a match the spinner stays on its first entry and no limited-region text
                // is set.
                view!!.findViewById<Spinner>(R.id.countryCode).setSelection(countries.indexOf(country))

                if(country.HasLimitedFunctionality) {
                    view!!.findViewById<JoynTextView>(R.id.limitedRegionTextView).text = String.format(getString(R.string.limited_regions_desc), country.Name)
                    view!!.findViewById<JoynTextView>(R.id.limitedRegionTextView).animate().alpha(1f)
                }
            }

            val countrySpinner = view!!.findViewById<Spinner>(R.id.countryCode)
            countrySpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

                // Switches between the onboarding pager and the limited-region notice: limited
                // countries hide the pager and dots and fade the notice and image in, others show
                // the pager again and fade both out over 200 ms.
                override fun onItemSelected(parent: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
                    val selectedCountry = countries[position]

                    if(selectedCountry.HasLimitedFunctionality) {
                        view!!.findViewById<LinearLayout>(R.id.viewPagerCountDots).visibility = View.GONE
                        view!!.findViewById<ViewPager>(R.id.introPager).visibility = View.GONE

                        view!!.findViewById<JoynTextView>(R.id.limitedRegionTextView).text = String.format(getString(R.string.limited_regions_desc), selectedCountry.Name)
                        view!!.findViewById<JoynTextView>(R.id.limitedRegionTextView).animate().alpha(1f)
                        view!!.findViewById<ImageView>(R.id.imageLimitedRegion).animate().alpha(1f)
                    }
                    else {
                        view!!.findViewById<LinearLayout>(R.id.viewPagerCountDots).visibility = View.VISIBLE
                        view!!.findViewById<ViewPager>(R.id.introPager).visibility = View.VISIBLE
                        view!!.findViewById<JoynTextView>(R.id.limitedRegionTextView).animate().alpha(0f)
                            .setDuration(200)
                        view!!.findViewById<ImageView>(R.id.imageLimitedRegion).animate().alpha(0f)
                            .setDuration(200)
                    }
                }
            }
        })

        val secondSlide = IntroPageContent(R.string.pre_registration_header_1, R.string.pre_registration_body_1, R.drawable.pre_registration_1, true)
        val thirdSlide = IntroPageContent(R.string.pre_registration_header_2, R.string.pre_registration_body_2, R.drawable.pre_registration_2, false)
        val fourthSlide = IntroPageContent(R.string.pre_registration_header_3, R.string.pre_registration_body_3, R.drawable.pre_registration_3, false)
        val fifthSlide = IntroPageContent(R.string.pre_registration_header_4, R.string.pre_registration_body_4, R.drawable.pre_registration_4, false)

        // Clearing first keeps the list at four slides when onStart runs again after a stop,
        // instead of appending a second copy; the isEmpty check below is then always true.
        if (listOfSlides.isNotEmpty()) listOfSlides.clear()

        if (listOfSlides.isEmpty()) {
            listOfSlides.apply {
                addAll(listOf(secondSlide, thirdSlide, fourthSlide, fifthSlide))
            }
        }

        // Logged here because currentItem is set to 0 before the listener is attached, so page 0
        // does not pass through onPageSelected on start.
        Log.logEvent(LogEvent.EVENT_ONBOARDING_SLIDE_1)

        adapter = IntroPageAdapter(activity!!, listOfSlides)

        view!!.findViewById<ViewPager>(R.id.introPager).adapter = adapter
        view!!.findViewById<ViewPager>(R.id.introPager).currentItem = 0
        view!!.findViewById<ViewPager>(R.id.introPager).setOnPageChangeListener(pageListener)

        // Dots are built only for more than one slide; with the four fixed slides this always
        // runs.
        if(listOfSlides.size > 1) {
            setUiPageViewController()
        }

        // The cursor is shown only while the phone field has focus and starts hidden.
        view?.findViewById<EditText>(R.id.phoneNr)?.apply {
            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                isCursorVisible = hasFocus
            }
            isCursorVisible = false
        }
    }

    /**
     * Tries the SIM country, then the CDMA home operator or the network country, then the first
     * configured locale, returning the first value with exactly two characters in lower case; a
     * null context or no usable value gives "NO".
     */
    private fun getDeviceCountryCode(context: Context?): String {
        var countryCode: String? = null

        if (context == null) return "NO"
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // query first getSimCountryIso()
        countryCode = telephonyManager.simCountryIso
        if (countryCode != null && countryCode.length == 2)
            return countryCode.toLowerCase()

        if (telephonyManager.phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
            countryCode = getCDMACountryIso()
        } else {
            countryCode = telephonyManager.networkCountryIso
        }

        if (countryCode != null && countryCode.length == 2)
            return countryCode.toLowerCase()

        // The locale list exists from API 24 (N); older versions read the single configuration
        // locale.
        countryCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales.get(0).country
        } else {
            context.resources.configuration.locale.country
        }

        return if (countryCode != null && countryCode.length == 2) countryCode.toLowerCase() else "NO"
    }

    /**
     * Reads the CDMA home operator through the hidden SystemProperties class by reflection and
     * maps the first three digits, parsed as the MCC, to an ISO code. Codes missing from the
     * table, the reflection failures caught below and an empty, short or non-numeric property give
     * null so the caller falls through to the locale.
     */
    private fun getCDMACountryIso(): String? {
        try {
            @SuppressLint("PrivateApi")
            val systemProperties = Class.forName("android.os.SystemProperties")
            val method = systemProperties.getMethod("get", *arrayOf<Class<*>>(String::class.java))
            // get is static, so the receiver passed to invoke is ignored; the result is cast to
            // String.
            val homeOperator = method.invoke(systemProperties, "ro.cdma.home.operator.numeric") as String
            // Only the first three characters are parsed; e.g. a value starting "310" becomes 310
            // and maps to "US". The upper-case result is lower-cased by the caller like the other
            // sources.
            val mcc = Integer.parseInt(homeOperator.substring(0, 3))
            return when (mcc) {
                330 -> "PR"
                310 -> "US"
                311 -> "US"
                312 -> "US"
                316 -> "US"
                283 -> "AM"
                460 -> "CN"
                455 -> "MO"
                414 -> "MM"
                619 -> "SL"
                450 -> "KR"
                634 -> "SD"
                434 -> "UZ"
                232 -> "AT"
                204 -> "NL"
                262 -> "DE"
                247 -> "LV"
                255 -> "UA"
                else -> null
            }
        } catch (ignored: ClassNotFoundException) {
        } catch (ignored: NoSuchMethodException) {
        } catch (ignored: IllegalAccessException) {
        } catch (ignored: InvocationTargetException) {
        } catch (ignored: NullPointerException) {
        } catch (ignored: StringIndexOutOfBoundsException) {
        } catch (ignored: NumberFormatException) {
        }
        return null
    }

    /**
     * Returns false when no country is selected; otherwise logs the analytics event on every
     * attempt, then sets the phone field error from the string resource id validatePhone returns,
     * or clears it when that is null, and only null counts as valid.
     */
    private fun validate(): Boolean {
        val country =
            (view!!.findViewById<Spinner>(R.id.countryCode).selectedItem as? Country) ?:
                return false

        Analytics.logEvent("phone_enter", "engagement", country.IsoCode)

        val phone = view?.findViewById<EditText>(R.id.phoneNr)

        return model.validatePhone(country, phone?.text.toString())
            .also { phone?.error = it?.let(::getString) }
            .let { it == null }
    }

    /**
     * Runs only after validate passed, so selectedItem is a Country here; the dialog is not
     * cancelable, and both the success and error callbacks dismiss it.
     */
    private fun submit() {
        val country = view!!.findViewById<Spinner>(R.id.countryCode).selectedItem as Country
        val phoneNr = view?.findViewById<EditText>(R.id.phoneNr)
        val progressDialog = ProgressDialog(context)
        progressDialog.show()
        progressDialog.setCancelable(false)

        val fullPhoneNr = phoneNr?.text.toString()

        disposable.add(model
            .registerDevice(country, fullPhoneNr)
            .applySchedulers()
            .subscribe(Action {
                progressDialog.dismiss()
                // E.g. CountryCode 49 and "1512345" give a newline followed by "+49 1512345"; the
                // field is cleared before the activity is told the SMS was sent.
                val display = "\n+${country.CountryCode} $fullPhoneNr"
                phoneNr?.text?.clear()
                (activity as SignupActivity).onSmsSent(display)
            }, Consumer {
                progressDialog.dismiss()
                when (val error = ErrorHandler.convert(it)) {
                    is ApiError -> {
                        // An ApiError with code 504 shows a short toast and leaves the field error
                        // alone; other codes show the error's message on the phone field. Non-API
                        // errors clear the field error and go to ErrorHandler.show.
                        when(error.code) {
                            504 -> Toast.makeText(context, R.string.no_connection_body, Toast.LENGTH_SHORT).show()
                            else -> phoneNr?.error = error.localizedMessage
                        }
                    }
                    else -> {
                        phoneNr?.error = null
                        ErrorHandler.show(error)
                    }
                }
            }))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

    }

    /**
     * Removes old dots so repeated starts don't stack them, then adds one pager_dot image per
     * adapter page with margins of 8 left and 16 right in pixels, and activates the first dot to
     * match currentItem 0.
     */
    private fun setUiPageViewController() {
        view!!.findViewById<LinearLayout>(R.id.viewPagerCountDots).removeAllViews()
        val dotsCount = adapter?.count ?: 0
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.setMargins(8, 0, 16, 0)
        // Each fold step creates an image, adds it to the layout, appends it to the accumulator
        // and returns that same list.
        dots = (0 until dotsCount).fold(arrayListOf<ImageView>()) { d, _ ->
            ImageView(activity).apply {
                setImageDrawable(ContextCompat.getDrawable(context, R.drawable.pager_dot))
                view!!.findViewById<LinearLayout>(R.id.viewPagerCountDots).addView(this, layoutParams)
            }.let(d::add).let { d }
        }.toTypedArray()
        dots[0].isActivated = true
    }

    /**
     * Shows each country as "+CountryCode" in a one-line item, reusing convertView when given;
     * BaseAdapter's dropdown view falls back to getView, so the open list looks the same. getItem
     * returns the Country itself, which validate and submit cast from selectedItem, and item ids
     * come from Country.Id.
     */
    class CountryAdapter(
        context: Context,
        private val countries: List<Country>
    ) : BaseAdapter() {
        private val inflater = LayoutInflater.from(context)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            return (convertView ?: inflater.inflate(
                android.R.layout.simple_list_item_1,
                parent,
                false
            ))
                .also { (it as TextView).text = "+${countries[position].CountryCode}" }
        }

        override fun getItem(position: Int): Any = countries[position]
        override fun getItemId(position: Int) = countries[position].Id.toLong()
        override fun getCount() = countries.size
    }
}

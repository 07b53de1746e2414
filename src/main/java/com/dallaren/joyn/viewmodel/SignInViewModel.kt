/*
 * Drives the sign-in flow against the backend `api`: device registration with a generated key
 * pair, SMS code verification, optional social security number lookup, profile completion and a
 * first contact search. `registerDevice` stores the registration response and local number, and
 * `verifyUser` later reads them to create an Android account holding the user JSON, device data
 * and key pair. `updateUser` then relies on that account already existing when it turns on sync.
 * The expected order is therefore registerDevice, verifyUser, then updateUser.
 */
package com.dallaren.joyn.viewmodel

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.arch.lifecycle.LiveData
import android.content.ContentResolver
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log

import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.dallaren.joyn.BuildConfig
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.R
import com.dallaren.joyn.auth.USER_JSON
import com.dallaren.joyn.auth.getFirstAccount
import com.dallaren.joyn.data.model.Country
import com.dallaren.joyn.data.model.DeviceActivityRequest
import com.dallaren.joyn.data.model.DeviceRegistration
import com.dallaren.joyn.data.model.RegisterDeviceResponse
import com.dallaren.joyn.data.model.User
import com.dallaren.joyn.data.model.UserLookupData
import com.dallaren.joyn.data.model.VerificationRequest
import com.dallaren.joyn.log.LogEvent
import com.dallaren.joyn.utils.Analytics
import com.dallaren.joyn.utils.KeyManager
import com.dallaren.joyn.utils.PublisherLiveData
import com.dallaren.joyn.utils.applySchedulers

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

class SignInViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Holds the device key pair whose public half goes into the registration and whose two halves
     * end up in the account's user data.
     */
    private val keyManager = KeyManager(app)
    /**
     * Local part only, without the "+" and country code; it is set after a successful
     * registration.
     */
    private var msisdn: String? = null
    private var deviceResp: RegisterDeviceResponse? = null

    var user: User? = null
        private set

    var userLookup: LiveData<UserLookupData>
        private set

    /**
     * The key must exist before `registerDevice` reads `publicKeyAsBase64`, so it is generated
     * here at construction.
     */
    init {
        generatePublicKey()
        userLookup = PublisherLiveData(api.lookupUser(null).toFlowable())
    }

    // Only the countries that are enabled
    val countries: LiveData<List<Country>> by lazy {
        PublisherLiveData(api.getCountries()
                .flatMapObservable { Observable.fromIterable(it) }
                .filter { it.Enabled }
                .toList()
                .toFlowable())
    }

    /**
     * Each assignment swaps in a new `userLookup` instance, so observers must read `userLookup`
     * again after `setSocialSecurity` to see the new lookup.
     */
    var socialSecurity: String? = null
        private set(value) {
            field = value
            userLookup = PublisherLiveData(api.lookupUser(value).toFlowable())
        }

    fun resultBundle(): Bundle? {
        // Returns null unless the user is loaded and active, which also makes the `user!!` below
        // non-null.
        if (user?.Active != true) return null

        return Bundle().apply {
            putString(AccountManager.KEY_ACCOUNT_NAME, user!!.LocalMsisdn)
            putString(AccountManager.KEY_ACCOUNT_TYPE, BuildConfig.ACCOUNT_TYPE)
        }
    }

    fun generatePublicKey() {
        if (keyManager.publicKeyAsBase64.isEmpty()) {
            keyManager.generate()
        } else {
            Log.d("KeyManager", "Public: " + keyManager.publicKeyAsBase64)
        }
    }

    fun registerDevice(country: Country, msisdn: String): Completable {
        val countryCode = country.CountryCode
        // Prefixes the country code, so country code "46" and "701234567" give "+46701234567". The
        // msisdn field, set once registration succeeds, keeps only the local part.
        val fullMsisdn = "+" + country.CountryCode + msisdn
        val publicKey = keyManager.publicKeyAsBase64
        val osVersion = Build.VERSION.RELEASE
        val deviceModel = Build.MANUFACTURER + " " + Build.MODEL
        val lang = Locale.getDefault().language

        val registration = DeviceRegistration(countryCode, fullMsisdn,
                "SHA256withECDSA", publicKey, deviceModel, "Android", osVersion, lang)

        // If `register` fails, the `doOnSuccess` step never runs, so `deviceResp` and `msisdn` are
        // not stored and no code is sent; the completion-only analytics event fires only after
        // `sendCode` completes.
        return api.register(registration)
                .doOnSuccess { response ->
                    deviceResp = response
                    this.msisdn = msisdn
                    keyManager.init(response, msisdn)
                }
                .flatMapCompletable {
                    api.sendCode()
                }
                .doOnComplete {
                    Analytics.logEvent("sms_sent", "engagement", country.IsoCode)
                }
    }

    fun verifyUser(code: String): Single<User> {
        Analytics.logEvent("sms_verification", "engagement")

        return api.verifyCode(VerificationRequest(code))
                .flatMap { verified ->
                    if (verified) {
                        api.getUser()
                    } else {
                        throw Exception(getApplication<Application>().getString(R.string.Generic_input_validation_error))
                    }
                }
                .doOnSuccess { user -> createUser(user) }
    }

    fun updateUser(firstName: String, lastName: String): Single<User> {
        val user = User(FirstName = firstName, LastName = lastName, Active = true)

        // The steps run in sequence: save names, accept terms, send the push token, then fetch the
        // user again. The value from `toSingle` is replaced by the server's copy.
        return api
                .updateUser(user)
                .andThen(api._acceptTermsAndConditions())
                .andThen(sendPushToken())
                .toSingle { user }
                .flatMap { api.getUser() }
                .doOnSuccess {
                    this.user = it
                    com.dallaren.joyn.log.Log.logEvent(LogEvent.EVENT_SIGN_UP)
                    // Needs the account created by `createUser` during `verifyUser`; without it,
                    // `!!` throws inside `doOnSuccess` and the `Single` fails.
                    setupSync(it, getFirstAccount(getApplication<Application>())!!)
                }
    }

    fun validatePhone(country: Country, phoneNumber: String): Int? {
        val phone = "+" + country.CountryCode + phoneNumber
        // The whole "+"-prefixed number must match the country's pattern, not just a part of it.
        // The method returns null when the number is valid, otherwise a string resource id.
        val patternMatches = Pattern.compile(country.ValidMsisdnPattern).matcher(phone).matches()

        return if (patternMatches) null else R.string.Signup_validation_text
    }

    fun setSocialSecurity(ssn: String): Boolean {
        Analytics.logEvent("ssn_enter", "engagement")

        // `Pattern.matches` needs a full match. For example, "19850101-1234" matches through the
        // optional century plus six digits, separator and four digits. "8501011234" matches as ten
        // digits with no leading 19 or 20.
        return if (Pattern.matches(SWEDISH_SSN_Regexp, ssn)) {
            socialSecurity = ssn
            true
        } else false
    }

    var automaticSearchResult: List<UUID> = emptyList()
    fun startAutomaticSearch(): Single<List<UUID>> {
        return api.addAllExisting()
                .doAfterSuccess {
                    automaticSearchResult = it
                }
                .applySchedulers()
    }

    private fun createUser(user: User) {
        this.user = user

        val am = getApplication<Application>().getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
        val account = Account(user.LocalMsisdn, BuildConfig.ACCOUNT_TYPE)

        // When `deviceResp` is null, as without a prior `registerDevice`, the device id, partition
        // id and number keys are left out of the account data.
        val resp = deviceResp

        val userData = Bundle().apply {
            putString(USER_JSON, Gson().toJson(user))

            if (resp != null) {
                putString("deviceId", resp.AppDeviceId)
                putString("partitionId", resp.PartitionId)
                putString("DEVICE_MSISDN", msisdn)
            }

            putString("kpA_private", keyManager.privateKeyAsBase64)
            putString("kpA_public", keyManager.publicKeyAsBase64)
        }

        // If the account cannot be added, the exception thrown in `verifyUser`'s `doOnSuccess`
        // turns its result into an error, and sync is not set up.
        if (am.addAccountExplicitly(account, "", userData)) {
            setupSync(user, account)
        } else {
            throw RuntimeException("!V")
        }
    }

    private fun setupSync(user: User, account: Account) {
        // Inactive users get no sync. Active ones have the provider made syncable and set to sync
        // automatically, with one manual sync requested right away.
        if (user.Active) {
            ContentResolver.setIsSyncable(account, "com.dallaren.joyn.datasync.provider", 1)
            ContentResolver.setSyncAutomatically(account, "com.dallaren.joyn.datasync.provider", true)

            ContentResolver.requestSync(account, "com.dallaren.joyn.datasync.provider", Bundle()
                    .apply { putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true) }
            )
        }
    }

    private fun sendPushToken(): Completable {
        val token = FirebaseInstanceId.getInstance().token
        val packageInfo = JoynApp.appContext.packageManager.getPackageInfo(JoynApp.appContext.packageName, 0)

        // With no push token, the step completes at once without a network call, so `updateUser`
        // carries on.
        if (token.isNullOrEmpty()) {
            return Completable.complete()
        } else {
            return api.registerActivity(DeviceActivityRequest(token!!, packageInfo.versionName))
        }
    }

    companion object {
        const val SWEDISH_SSN_Regexp = "(19|20)?(\\d{6}(-|\\s)\\d{4}|(?!19|20)\\d{10})"
        /**
         * Returns true only for the exact string "46"; null gives false.
         */
        fun needSsn(countryCode: String?) = "46" == countryCode
    }
}

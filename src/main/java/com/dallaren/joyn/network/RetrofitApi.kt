/*
 * Builds the app's HTTP stack and exposes the backend as a Retrofit interface whose calls return
 * RxJava Single or Completable values. The companion's api() creates a RetrofitApi, whose init
 * assembles an OkHttpClient from buildOkHttp plus a 10 MiB disk cache. It then wraps the generated
 * IGoodApi in JoynApi, which forwards every interface call and adds a few that also update the
 * user JSON kept on the device account. Each request passes an application interceptor that sets
 * locale and agent headers and forces cache use when offline. Requests that reach the network then
 * get either an image token appended to the URL or a signed Authorization header, and
 * errorConverter turns HTTP error bodies into ApiError values.
 */
package com.dallaren.joyn.network

import android.accounts.AccountManager
import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.dallaren.joyn.BuildConfig
import com.dallaren.joyn.auth.USER_JSON
import com.dallaren.joyn.auth.getUserData
import com.dallaren.joyn.data.model.AllUserMemberships
import com.dallaren.joyn.data.model.AppToAppTile
import com.dallaren.joyn.data.model.AppToWebTile
import com.dallaren.joyn.data.model.Benefit
import com.dallaren.joyn.data.model.Card
import com.dallaren.joyn.data.model.CardImage
import com.dallaren.joyn.data.model.CardNotificationSettings
import com.dallaren.joyn.data.model.CardsRequest
import com.dallaren.joyn.data.model.Country
import com.dallaren.joyn.data.model.DeviceActivityRequest
import com.dallaren.joyn.data.model.DeviceRegistration
import com.dallaren.joyn.data.model.Email
import com.dallaren.joyn.data.model.FaqContract
import com.dallaren.joyn.data.model.FieldList
import com.dallaren.joyn.data.model.FluxloopMetadata
import com.dallaren.joyn.data.model.ManualMembership
import com.dallaren.joyn.data.model.MembershipForConnectionModel
import com.dallaren.joyn.data.model.MembershipForRegistration
import com.dallaren.joyn.data.model.MembershipMessage
import com.dallaren.joyn.data.model.NewCard
import com.dallaren.joyn.data.model.Note
import com.dallaren.joyn.data.model.PartnerContactTile
import com.dallaren.joyn.data.model.PartnerSettings
import com.dallaren.joyn.data.model.PartnerTermsAndConditions
import com.dallaren.joyn.data.model.PrivacyPolicy
import com.dallaren.joyn.data.model.RegisterDeviceResponse
import com.dallaren.joyn.data.model.RegistrationFields
import com.dallaren.joyn.data.model.TermsAndConditions
import com.dallaren.joyn.data.model.User
import com.dallaren.joyn.data.model.UserEmail
import com.dallaren.joyn.data.model.UserLookupData
import com.dallaren.joyn.data.model.UserSettings
import com.dallaren.joyn.data.model.VerificationRequest
import com.dallaren.joyn.models.ShareLinkResponse
import com.dallaren.joyn.models.membership.MembershipConnectionStatus
import com.dallaren.joyn.ui.support.Feedback
import com.dallaren.joyn.utils.JoynAppGlideModule
import com.dallaren.joyn.utils.KeyManager
import com.dallaren.joyn.utils.isEmpty
import com.dallaren.joyn.utils.isNetworkAvailable
import com.moczul.ok2curl.CurlInterceptor
import io.reactivex.Completable
import io.reactivex.Single
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okio.Buffer
import retrofit2.Call
import retrofit2.Converter
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import timber.log.Timber

/**
 * The constructor is private, so instances come only from api(), which reads the client and
 * retrofit fields right after construction.
 */
class RetrofitApi private constructor(val context : Context) {

    private val client: OkHttpClient
    private val retrofit : Retrofit

    init {
        // A new KeyManager is created per instance; its createToken signs backend requests in the
        // network interceptor.
        val builder = buildOkHttp(KeyManager(context), context)
        val cacheDir = File(context.cacheDir, "offline")
        // 10*1024*1024 converted to Long gives 10,485,760 bytes for the response cache in the
        // "offline" folder under the app cache directory, which is what FORCE_CACHE reads when
        // there is no connection.
        val cache = Cache(cacheDir, 10*1024*1024.toLong())
        builder.cache(cache)
        // The cache must be attached before build(), since the built client keeps the
        // configuration it had at that moment.
        client = builder.build()
        // Dates are parsed and written with milliseconds and an RFC 822 style zone offset such as
        // +0100, with no colon; timestamps in another shape fail to parse.
        val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create()
        // The RxJava2 adapter lets interface methods return Single or Completable, while a method
        // declared as Call (getAzureToken) uses Retrofit's built-in adapter.
        retrofit = Retrofit.Builder().baseUrl(BuildConfig.API_URL).client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    /**
     * Kotlin class delegation forwards every IGoodApi member to the Retrofit-generated delegate;
     * only the members defined here add behaviour. The client is the same one the delegate uses,
     * so logout clears the cache those calls fill.
     */
    class JoynApi(private val delegate : IGoodApi, val context : Context, val client : OkHttpClient)  : IGoodApi by delegate {
        /**
         * Writes the user as JSON under USER_JSON on the first account of the app's account type;
         * when no such account exists, nothing is stored.
         */
        private fun storeUser(user : User) {
            val manager = context.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
            val accountsByType = manager.getAccountsByType(BuildConfig.ACCOUNT_TYPE)
            accountsByType.firstOrNull()?.let { account ->
                manager.setUserData(account, USER_JSON, Gson().toJson(user))
            }
        }

        /**
         * Storing happens in doOnSuccess, so the account copy is refreshed only when the server
         * returns a user, and before subscribers receive it.
         */
        fun getUser() : Single<User> = get_user().doOnSuccess {
            user -> storeUser(user)
        }

        /**
         * The local flag changes only after the server call completes, so a failed request leaves
         * the stored user untouched.
         */
        fun acceptTermsAndConditions() = _acceptTermsAndConditions().doOnComplete {
            // If no user JSON is stored, the exception thrown inside doOnComplete reaches the
            // subscriber as an error instead of completion.
            val user = getUserData(context) ?: throw NullPointerException()
            user.HasApprovedLatestTac = true
            storeUser(user)
        }

        /**
         * Clears only local state when subscribed: every cached HTTP response of this client and
         * the Glide module's Azure token; logoutUser is a separate server call.
         */
        fun logout(): Completable {
            return Completable.fromAction {
                // The ?. handles a client without a cache; the client built in init always has
                // one.
                client.cache()?.evictAll()
                JoynAppGlideModule.resetAzureToken()
            }
        }
    }

    /**
     * Retrofit turns each annotated member into an HTTP call against API_URL; relative paths
     * resolve under the base URL, while paths starting with "/" resolve from the host root.
     */
    interface IGoodApi {
        @GET("api/user/get")
        fun get_user() : Single<User>

        /**
         * Declared as a property whose getter carries the GET annotation, so every read of
         * userSettings yields a new Single for a fresh request.
         */
        @get:GET("api/user/settings/get")
        var userSettings : Single<UserSettings>

        @GET("api/membership/GetConnectionForExisting/{id}")
        fun getConnectionForExisting(@Path("id") memberId: Int): Single<MembershipConnectionStatus>

        @GET("api/membership/GetPossibleExisting")
        fun getPossibleExisting(): Single<List<MembershipForConnectionModel>>

        @GET("api/tiles/getAppToWebTile/{id}")
        fun getAppToWebTile(@Path("id") partnerMembershipId: Int) : Single<List<AppToWebTile>>

        @GET("api/tiles/getAppToAppTile/{id}")
        fun getAppToAppTile(@Path("id") partnerMembershipId: Int) : Single<List<AppToAppTile>>

        @GET("api/tiles/getAppToWebEmbeddedTiles/{id}")
        fun getAppToWebEmbeddedTiles(@Path("id") partnerMembershipId: Int) : Single<List<AppToWebTile>>

        @GET("api/tiles/getPartnerContactTile/{id}")
        fun getPartnerContactTile(@Path("id") partnerMembershipId: Int) : Single<PartnerContactTile>

        @GET("api/tiles/getPartnerSettingsTile/{id}")
        fun getPartnerSettingsTile(@Path("id") partnerMembershipId: Int) : Single<PartnerSettings>

        @PUT("api/tiles/updatePartnerSettings")
        fun updatePartnerSettings(@Body settings: PartnerSettings) : Completable

        @GET("api/tiles/benefits/{id}/public")
        fun getPublicBenefits(@Path("id") partnerMembershipId: Int) : Single<List<Benefit>>

        @GET("api/tiles/benefits/{partnerId}/member")
        fun getPartnerMemberBenefits(@Path("partnerId") partnerId: Int) : Single<List<Benefit>>

        @GET("api/member/Cards/{id}")
        fun getCardWithTiles(@Path("id") id: UUID) : Single<NewCard>

        /**
         * Shares its name with the GET below; Kotlin tells them apart by parameters, and this one
         * posts a CardsRequest to the v2 endpoint and returns Card rather than NewCard.
         */
        @POST("api/v2/cards")
        fun getCards(@Body cardsRequest: CardsRequest) : Single<List<Card>>

        @GET("api/member/Cards")
        fun getCards() : Single<List<NewCard>>

        /**
         * This Joyn-Accept header, like the one on the policy and terms calls, is set per method
         * and sent beside the Accept header the network interceptor adds.
         */
        @GET("api/faq/getValidFaq")
        @Headers("Joyn-Accept: application/html")
        fun getFaq() : Single<FaqContract>

        @GET("api/system/getCountries")
        fun getCountries() : Single<List<Country>>

        @GET("api/v2/memberships")
        fun getMemberships(@Query("timestamp") timestamp: Long) : Single<AllUserMemberships>

        @GET("api/membership/GetAllAvailable")
        fun getAllAvailableMemberships() : Single<List<MembershipForRegistration>>

        /**
         * Same endpoint as getAllAvailableMemberships, but sends includeAlreadyAdded=true or false
         * as a query parameter.
         */
        @GET("api/membership/GetAllAvailable")
        fun getAllMemberships(@Query("includeAlreadyAdded") includeAlreadyAdded: Boolean) : Single<List<MembershipForRegistration>>

        @GET("api/membership/popular")
        fun getPopularMemberships() : Single<List<MembershipForRegistration>>

        @GET("api/membership/{id}")
        fun getMembership(@Path("id") id: UUID) : Single<MembershipForRegistration>

        @GET("api/members/registrations/{membershipId}/registrationV2CC")
        fun getCustomRegistrationFields(@Path("membershipId") memberId: Int) : Single<FieldList>

        @GET("api/members/registrations/{membershipId}/profileV2")
        fun getCustomProfileFields(@Path("membershipId") memberId: Int) : Single<FieldList>

        @GET("api/user/lookupUser")
        fun lookupUser(@Query("ssn") ssn: String?) : Single<UserLookupData>

        @GET("api/user/emails")
        fun getUserEmails() : Single<List<UserEmail>>

        @POST("api/user/emails")
        fun addEmail(@Body email: Email) : Completable

        @PUT("api/user/emails/{emailId}/primary")
        fun setPrimaryEmail(@Path("emailId") emailId: Int) : Completable

        @DELETE("api/user/emails/{emailId}")
        fun removeEmail(@Path("emailId") emailId: Int) : Completable

        @PUT("api/user/update")
        fun updateUser(@Body user: User) : Completable

        @PUT("api/user/settings/update")
        fun updateSettings(@Body settings: UserSettings) : Completable

        /**
         * The leading slash makes Retrofit resolve this path from the host root instead of under
         * the base URL's path, unlike the neighbouring deleteCard.
         */
        @DELETE("/api/member/DeletePartnerMembership/{cardId}")
        fun deleteMembership(@Path("cardId") cardId: UUID) : Completable

        @DELETE("api/member/cards/{cardId}")
        fun deleteCard(@Path("cardId") guid: UUID): Completable

        @DELETE("api/user/delete")
        fun deleteUser() : Completable

        @POST("api/membership/AddManualMembership")
        fun addManualMembership(@Body request: ManualMembership) : Single<NewCard>

        @PUT("api/membership/UpdateManualMembership")
        fun updateManualMembership(@Body request: ManualMembership) : Completable

        @PUT("api/membership/addAllExisting")
        fun addAllExisting() : Single<List<UUID>>

        @POST("api/members/registrations/{membershipId}")
        fun addMembership(@Path("membershipId") memberId: Int, @Body fields: RegistrationFields) : Completable

        @PUT("api/members/registrations/{membershipId}")
        fun updateMembership(@Path("membershipId") memberId: Int, @Body fields: RegistrationFields) : Completable

        @PUT("api/membership/addExistingMembership/{requestId}/{memberId}")
        fun addExistingMembership(@Path("requestId") requestId: Int, @Path("memberId") memberId : UUID, @Body request: Map<String, String>) : Completable

        @GET("api/MessagesAndOffers/{partnerId}/{itemId}")
        fun getMembershipMessage(@Path("partnerId") partnerId: Long, @Path("itemId") itemId: String): Single<MembershipMessage>

        @GET("api/messagesAndOffers/allmemberships/infoandoffer")
        fun getMessagesAndOffers(@Query("sinceDateTime") sinceDateTime: String?): Single<List<MembershipMessage>>

        @PUT("api/messagesAndOffers/markasread/{id}/{instanceId}")
        fun markMessageAsRead(@Path("id") id: UUID, @Path("instanceId") instanceId: Long): Completable

        @DELETE("api/messagesAndOffers/delete/{id}/{instanceId}")
        fun deleteMessage(@Path("id") id: UUID, @Path("instanceId") instanceId: Long): Completable

        @DELETE("api/user/cards/{cardId}/{imageType}")
        fun deleteUserCardImage(@Path("cardId") cardId: UUID, @Path("imageType") imageType : Int) : Completable

        @PUT("api/user/cards/{cardId}/{imageType}")
        fun addUserCardImage(@Path("cardId") cardId: UUID, @Path("imageType") imageType : Int,
                             @Body cardImage : CardImage) : Completable

        @POST("api/notewithimage/createNote")
        fun createNote(@Body note: Note) : Single<Note>

        @PUT("api/notewithimage/updateNote")
        fun updateNote(@Body note: Note) : Single<Note>

        @DELETE("api/notewithimage/deleteNote/{id}")
        fun deleteNote(@Path("id") id: Int) : Completable

        @GET("api/notewithimage/getNotes/{uuid}")
        fun getNotes(@Path("uuid") id: UUID) : Single<List<Note>>

        @POST("api/notewithimage/addImage/{noteId}")
        fun addImage(@Path("noteId") noteId: Int) : Single<Note>

        @DELETE("api/notewithimage/deleteImage/{noteId}/{imageId}")
        fun deleteImage(@Path("noteId") noteId: Int, @Path("imageId") imageId: Int) : Completable

        /**
         * Returns a plain Call, so the caller must execute or enqueue it itself; its result is not
         * routed through RxJava.
         */
        @GET("api/notewithimage/GetSASKey")
        fun getAzureToken() : Call<String>

        @GET("api/privacypolicy/getValidPP")
        @Headers("Joyn-Accept: application/html")
        fun getPrivacyPolicy() : Single<PrivacyPolicy>

        /**
         * The default language is evaluated on each call from the device locale, e.g. "en" for an
         * English locale; callers can pass another code.
         */
        @GET("api/termsandconditions/getValid")
        @Headers("Joyn-Accept: application/html")
        fun getValidTermsAndConditions(@Query("langCode") langCode: String = Locale.getDefault().language): Single<TermsAndConditions>

        @GET("api/termsandconditions/getValidOnRegion/{region}")
        @Headers("Joyn-Accept: application/html")
        fun getTermsAndConditions(@Path("region") region: String): Single<TermsAndConditions>

        @GET("/api/termsandconditions/provider/{providerGuid}")
        @Headers("Joyn-Accept: application/html")
        fun getTermsAndConditionsForPartner(@Path("providerGuid") providerGuid: UUID) : Single<PartnerTermsAndConditions>

        /**
         * JoynApi.acceptTermsAndConditions wraps this call and also marks the stored user as
         * having approved.
         */
        @POST("api/termsandconditions/markAsAccepted")
        fun _acceptTermsAndConditions() : Completable

        @PUT("api/device/logoff")
        fun logoutUser() : Completable

        /**
         * This is the one path the network interceptor leaves unsigned, so its Authorization
         * header carries an empty token.
         */
        @POST("api/device/Register")
        fun register(@Body request: DeviceRegistration) : Single<RegisterDeviceResponse>

        @PUT("api/device/activity")
        fun registerActivity(@Body request: DeviceActivityRequest) : Completable

        @PUT("/api/device/fluxloopMetadata")
        fun sendFluxloopMetadata(@Body metadata: FluxloopMetadata) : Completable

        @POST("api/device/SendCode")
        fun sendCode() : Completable

        @PUT("api/device/VerifyCodeV2")
        fun verifyCode(@Body request: VerificationRequest) : Single<Boolean>

        @GET("/api/user/cards/{cardId}/settings")
        fun getCardNotificationSettings(@Path("cardId") providerId: UUID): Single<CardNotificationSettings>

        @PUT("/api/user/cards/{cardId}/settings")
        fun updateCardNotificationSettings(@Path("cardId") providerId: UUID, @Body notificationSettings: CardNotificationSettings): Completable

        @POST("/api/feedback")
        fun sendFeedback(@Body feedback: Feedback): Completable

        @GET("api/v2/cards/{providerId}/share")
        fun getShareLink(@Path("providerId")providerId: UUID): Single<ShareLinkResponse>




    }

    companion object {
        /**
         * Built once when the companion initializes, from the SDK level, device model and build
         * ID, e.g. "Android API30 <model>/<build id>" after the fixed prefix.
         */
        private val userAgent = "com.dallaren.joyn:release/983 " +
                "Android API${Build.VERSION.SDK_INT} ${Build.MODEL}/${Build.ID}"

        /**
         * Converts an HttpException into an ApiError, preferring the structured ErrorMessage when
         * the error body is JSON.
         */
        val errorConverter: Converter<HttpException, ApiError> = object  : Converter<HttpException, ApiError> {
            private val gson = Gson()

            override fun convert(cause: HttpException): ApiError {
                // A response without an error body throws here instead of producing an ApiError.
                val errorBody = cause.response().errorBody() ?: throw NullPointerException()
                // string() consumes the body stream, so nothing else should read this error body
                // before conversion.
                val string = errorBody.string()
                if (string.isNullOrBlank())
                    // An empty or whitespace-only body falls back to the HTTP status message.
                    return ApiError(cause, cause.message())

                return try {
                    // If the body is JSON that fits ErrorMessage, its fields become the error; a
                    // plain-text or HTML body makes Gson throw, so the raw text is kept as the
                    // message instead.
                    ApiError(cause, gson.fromJson(string, ErrorMessage::class.java))
                } catch (e : Exception) {
                    ApiError(cause, string)
                }
            }
        }

        /**
         * JvmStatic lets Java callers use RetrofitApi.api(context) without going through
         * Companion.
         */
        @JvmStatic
        fun api(context: Context) : JoynApi {
            // Each call builds a fresh OkHttpClient, cache handle and Retrofit instance, so
            // callers that want shared connections must keep the returned JoynApi.
            val retrofitApi = RetrofitApi(context)
            // Retrofit generates the IGoodApi implementation from the annotations; JoynApi
            // receives it together with the same client.
            val delegate = retrofitApi.retrofit.create(IGoodApi::class.java)
            return JoynApi(delegate, context, retrofitApi.client)
        }

        /**
         * Returns the builder rather than a client, so init can attach the disk cache before
         * building.
         */
        fun buildOkHttp(keyManager: KeyManager, context: Context) : OkHttpClient.Builder {
            val builder = OkHttpClient.Builder()
            // Connect, read and write timeouts are each one minute.
            builder.connectTimeout(1, TimeUnit.MINUTES)
            builder.readTimeout(1, TimeUnit.MINUTES)
            builder.writeTimeout(1, TimeUnit.MINUTES)

            // Application interceptors run once per call, before the cache is consulted, which is
            // why the offline check here can send the request to the cache.
            builder.addInterceptor { chain ->
                val request = chain.request()
                // header() replaces any existing value, so each request carries exactly one
                // User-Agent and one Accept-Language.
                val requestBuilder = request.newBuilder().header("User-Agent", userAgent).header("Accept-Language", Locale.getDefault().language)
                // Checked on every request before the cache; offline requests are marked to use
                // cached responses only.
                if (!isNetworkAvailable(context)) {
                    // With FORCE_CACHE and no stored response, OkHttp answers with a 504 instead
                    // of touching the network.
                    requestBuilder.cacheControl(CacheControl.FORCE_CACHE)
                }
                chain.proceed(requestBuilder.build())
            }

            // Network interceptors run only for requests that actually go to the network, so
            // cached responses are never re-signed, while each redirect or retry passes through
            // again.
            builder.addNetworkInterceptor { chain ->
                val originalRequest = chain.request()
                val requestBuilder = originalRequest.newBuilder()
                // path holds the full URL string, including scheme and query, and is compared
                // against API_URL by prefix.
                val path = originalRequest.url().toString()
                val url = originalRequest.url().host()
                //If image add token
                if(url.contains("userimages.example")
                    || url.contains("noteimages.example") || path.startsWith("${BuildConfig.API_URL}/noteimages/")) {
                    // The token from JoynAppGlideModule is appended as text to the full URL; the
                    // early return keeps image requests free of the API Accept and Authorization
                    // headers.
                    val newUrl = "$path${JoynAppGlideModule.azureToken}"
                    return@addNetworkInterceptor chain.proceed(requestBuilder.url(newUrl).build())
                }

                //If request to api add required headers
                if(path.startsWith(BuildConfig.API_URL)) {
                    // The body is turned into a string so the signature can cover it along with
                    // the URL and method.
                    val requestBody = bodyToString(originalRequest.body())
                    val encodedPath = originalRequest.url().encodedPath()
                    // Only URLs whose encoded path ends in device/Register skip signing; every
                    // other backend request gets a token built from its URL, body and HTTP method.
                    val token =
                        if (encodedPath.endsWith("device/Register")) ""
                        else keyManager.createToken(
                            originalRequest.url(),
                            requestBody,
                            originalRequest.method()
                        )
                    // addHeader appends, so any Accept already on the request stays alongside this
                    // versioned one.
                    requestBuilder.addHeader("Accept", "application/vnd.joyn.v5+json").addHeader("Authorization", "Joyn $token")
                }
                chain.proceed(requestBuilder.build())
            }
            // Added after the header interceptor, so the logged curl command shows the final URL
            // and headers, written at Timber verbose level.
            builder.addNetworkInterceptor(CurlInterceptor {
                Timber.v(it)
            })
            return builder
        }

        /**
         * Feeds the request body into the token signature in the network interceptor.
         */
        internal fun bodyToString(request: RequestBody?): String {
            if (request.isEmpty())
                return ""

            return try {
                // Writing the body into an in-memory okio Buffer and reading it back as UTF-8
                // gives the text of the bytes that will be sent.
                val buffer = Buffer()
                request?.writeTo(buffer)
                buffer.readUtf8()
            } catch (e: IOException) {
                "did not work"
            }        }
    }
}

/*
 * Keeps loyalty memberships and cards in Realm and exposes them as CardModel objects, cached in
 * memory by card id. getCards first returns models merged from stored data, then pulls membership
 * changes since the saved timestamp, persists them, fetches cards for the membership provider ids,
 * persists those, merges both lists and reports again. When a network call fails, stored Realm
 * data is returned instead. Deletions and additions clear a flag that hasNewUpdates reports once.
 * All work goes through one Realm instance and the shared cardsModelMap.
 */
package com.dallaren.joyn.data

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.google.gson.Gson
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.data.model.AllUserMemberships
import com.dallaren.joyn.data.model.Card
import com.dallaren.joyn.data.model.CardModel
import com.dallaren.joyn.data.model.CardsRequest
import com.dallaren.joyn.data.model.Membership
import com.dallaren.joyn.data.model.Settings
import com.dallaren.joyn.data.model.TemporaryMembership
import com.dallaren.joyn.utils.applySchedulers
import io.realm.Realm
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/**
 * SharedPreferences key for the server timestamp of the last membership fetch; it is sent back on
 * the next fetch so only changes are returned.
 */
const val KEY_LAST_FETCH_TIMESTAMP: String = "lastFetchTimestamp"

@SuppressLint("CheckResult")
object DataManager {

    /**
     * Created once when the object is first touched; a Realm instance may only be used on the
     * thread that opened it, so calls into DataManager must stay on that thread.
     */
    val realm: Realm = Realm.getDefaultInstance()
    /**
     * Cache of merged models keyed by cardId. Entries are added or overwritten by the merge paths
     * and removed only by the delete and persist paths, so it can hold models Realm no longer has
     * until those run.
     */
    val cardsModelMap: MutableMap<String, CardModel> = HashMap()
    private val preferences: SharedPreferences =
        JoynApp.appContext.getSharedPreferences("com.dallaren.joyn", Context.MODE_PRIVATE)

    /**
     * True means there is nothing new to report. Every membership or card addition or deletion
     * sets it to false, and hasNewUpdates hands that change out once.
     */
    private var latestUpdatesAreFetched = true

    /**
     * On success, persists the delta and returns all stored memberships, not only the changed
     * ones. On error, returns the stored memberships and passes the error message, or the default
     * text when there is none.
     */
    private fun getProviders(callback: DataCallback<List<Membership>>) {
        val lastFetchTimestamp = getMembershipLastFetchTimestamp()
        applySchedulers(JoynApp.api.getMemberships(lastFetchTimestamp))
            .subscribe(
                { allUserMemberships ->
                    callback.onSuccess(persistUserMemberships(realm, allUserMemberships))
                },
                { throwable ->
                    val message = throwable.message
                    if (message == null) {
                        fetchUserMemberships(realm, callback)
                    } else {
                        fetchUserMemberships(realm, callback, message)
                    }
                })
    }

    private fun getMembershipLastFetchTimestamp(): Long {
        // Returns -1 when no fetch has completed yet or after dispose removed the key.
        return preferences.getLong(KEY_LAST_FETCH_TIMESTAMP, -1)
    }

    fun getCardsInternal(providerIds: List<String>, callback: DataCallback<List<Card>>) {
        getCardsAPI(realm, providerIds, callback)
    }

    /**
     * Persists the API cards before calling back, so Realm already holds them when the callback
     * runs. The callback gets the API list itself. On error it gets every stored card, whatever
     * providerIds were asked for.
     */
    private fun getCardsAPI(
        realm: Realm,
        providerIds: List<String>,
        callback: DataCallback<List<Card>>
    ) {
        applySchedulers(JoynApp.api.getCards(CardsRequest(providerIds)))
            .subscribe(
                { cards ->
                    persistUserCards(realm, cards)
                    callback.onSuccess(cards)
                },
                { throwable ->
                    val message = throwable.message
                    if (message == null) {
                        fetchUserCards(realm, callback)
                    } else {
                        fetchUserCards(realm, callback, message)
                    }

                })
    }

    private fun fetchUserCards(
        realm: Realm?,
        callback: DataCallback<List<Card>>,
        failureReason: String = "No internet connection"
    ) {
        // copyFromRealm gives detached objects, which stay readable after later transactions
        // change or delete the stored rows.
        val cards = realm?.copyFromRealm(realm.where(Card::class.java).findAll())
        if (cards == null) {
            callback.onFail(failureReason)
        } else {
            callback.onSuccess(cards)
        }
    }

    private fun fetchUserMemberships(
        realm: Realm,
        callback: DataCallback<List<Membership>>,
        failureReason: String = "No internet connection"
    ) {
        val allMembership = realm.copyFromRealm(realm.where(Membership::class.java).findAll())
        if (allMembership == null) {
            callback.onFail(failureReason)
        } else {
            callback.onSuccess(allMembership)
        }

    }

    /**
     * The timestamp is saved before any transaction, so it advances even if a later write throws.
     * With an empty table, all changed memberships are created in one transaction and the deleted
     * list is not read. Otherwise each changed membership is replaced by delete-then-create in its
     * own transaction, and each deleted id also removes a card with the same providerId and its
     * cached model.
     */
    private fun persistUserMemberships(
        realm: Realm,
        allUserMemberships: AllUserMemberships
    ): List<Membership> {
        persistLastFetchTimestamp(allUserMemberships.timestamp)

        if (realm.where(Membership::class.java).findAll().isEmpty()) {

            realm.executeTransaction {
                allUserMemberships.changed?.forEach {
                    val membership = realm.createObject(Membership::class.java)
                    copyMembership(membership, it)
                }
            }

        } else {
            allUserMemberships.changed?.forEach { membership ->
                realm.executeTransaction {
                    var storedMembership = realm.where(Membership::class.java)
                        .equalTo("id", membership.id).findFirst()
                    storedMembership?.deleteFromRealm()

                    storedMembership = realm.createObject(Membership::class.java)
                    copyMembership(storedMembership, membership)
                }
            }

            allUserMemberships.deleted?.forEach { id ->
                realm.executeTransaction {

                    //Delete Membership
                    val deletedUserMembership =
                        realm.where(Membership::class.java).equalTo("id", id).findFirst()
                    val providerId = deletedUserMembership?.providerId ?: ""
                    deletedUserMembership?.deleteFromRealm()

                    //Delete card
                    val deletedCard = realm.where(Card::class.java)
                        .equalTo("providerId", providerId)
                        .findFirst()
                    deletedCard?.deleteFromRealm()

                    var cardId = ""
                    // Keeps the last matching entry, so when two cached models share a provider
                    // only one of them is removed.
                    cardsModelMap.entries.forEach { entry ->
                        val value = entry.value
                        if (value.providerId.equals(providerId, ignoreCase = true)) {
                            cardId = value.cardId
                        }
                    }
                    cardsModelMap.remove(cardId)

                    latestUpdatesAreFetched = false
                }
            }
        }

        return realm.copyFromRealm(realm.where(Membership::class.java).findAll())
    }

    private fun persistLastFetchTimestamp(timestamp: Long) {
        preferences.edit().putLong(KEY_LAST_FETCH_TIMESTAMP, timestamp).apply()
    }

    /**
     * Only non-null source fields overwrite the target, so absent fields keep their old values.
     * createObject for Settings writes to Realm and needs an open transaction, so this must be
     * called from inside executeTransaction.
     */
    fun copyMembership(membership: Membership, temporaryMembership: TemporaryMembership) {

        temporaryMembership.providerId?.let {
            membership.providerId = it
        }
        temporaryMembership.createdAtUtc?.let {
            membership.createdAtUtc = it
        }
        temporaryMembership.customerBarcodeType?.let {
            membership.customerBarcodeType = it
        }
        temporaryMembership.createdAtUtc?.let {
            membership.createdAtUtc = it
        }
        temporaryMembership.id?.let {
            membership.id = it
        }
        temporaryMembership.updatedAtUtc?.let {
            membership.updatedAtUtc = it
        }
        temporaryMembership.status?.let {
            membership.status = it
        }
        temporaryMembership.membershipType?.let {
            membership.membershipType = it
        }
        temporaryMembership.settings?.let {
            val settings = realm.createObject(Settings::class.java)

            settings.customBarcodeType = it.customBarcodeType
            settings.locationServicesEnabledByUser = it.locationServicesEnabledByUser

            membership.settings = realm.copyToRealm(settings)
        }

        // Converting "data" to JSON
        membership.data = JSONObject(temporaryMembership.data).toString()
    }

    /**
     * One transaction for the whole list. For each incoming card, the stored card with the same
     * providerId is deleted, the map entries keyed by its card definition ids are removed, and the
     * card is rebuilt from its Gson JSON.
     */
    private fun persistUserCards(realm: Realm, cards: List<Card>) {

        realm.executeTransaction {

            cards.forEach { card ->
                val persistedCard =
                    realm.where(Card::class.java).equalTo("providerId", card.providerId)
                        .findFirst()
                persistedCard?.cardDefinitions?.forEach {
                    cardsModelMap.remove(it.id)
                }
                persistedCard?.deleteFromRealm()
                realm.createObjectFromJson(Card::class.java, Gson().toJson(card))
            }
        }
    }

    /**
     * Memberships with an empty providerId are left out; merge turns those into cards of their own
     * instead of matching them to fetched cards.
     */
    private fun gatherProviderIds(allUserMemberships: List<Membership>): List<String> {

        val listOfProviders = ArrayList<String>()

        allUserMemberships.forEach{
            val providerId = it.providerId
            if (providerId.isNotEmpty()) {
                listOfProviders.add(providerId)
            }
        }

        return listOfProviders
    }


    /**
     * Copies the whole membership table on every call; getMembership scans that copy, matching
     * providerId without regard to case and returning the first hit.
     */
    fun getAllUserMemberships(): List<Membership>? {
        return realm.copyFromRealm(realm.where(Membership::class.java).findAll())
    }

    fun getMembership(providerId: String): Membership? {
        getAllUserMemberships()?.forEach { membership ->
            if(membership.providerId.equals(providerId,true)){
                return membership
            }
        }
        return null
    }

    /**
     * Linear scan in HashMap order, so if two models share a membershipId, which one is returned
     * is not defined.
     */
    fun getCardByMembershipId(membershipId: String): CardModel? {
        cardsModelMap.forEach { entry ->
            entry.value.let {
                if(it.membershipId == membershipId){
                    return it
                }
            }
        }
        return null
    }

    fun getCard(cardId: String): CardModel? {
        return cardsModelMap[cardId]
    }

    /**
     * The callback can fire twice: at once with stored models when there are any, then with the
     * merged fresh models. The network fallbacks supply stored data, so the second call also
     * happens offline. A null callback only refreshes the map.
     */
    fun getCards(callback: DataCallback<List<CardModel>>?) {
        createCardsModelMapFromExistingData()?.apply {
            if(this.isNotEmpty()){
                callback?.onSuccess(this.sortedBy { sortCards(it) })
            }
        }

        getProviders(object : DataCallback<List<Membership>> {
            override fun onSuccess(data: List<Membership>) {

                val memberships = data

                getCardsInternal(gatherProviderIds(memberships), object : DataCallback<List<Card>> {
                    override fun onSuccess(data: List<Card>) {
                        // Fresh models overwrite cached entries with the same cardId; entries for
                        // cards missing from this response stay in the map.
                        merge(memberships, data).apply {
                            this.forEach {
                                cardsModelMap[it.cardId] = it
                            }

                            callback?.onSuccess(this.sortedBy { sortCards(it) })
                        }
                    }
                })
            }
        })
    }

    /**
     * Rebuilds models purely from Realm, refills the map and returns them sorted; it makes no
     * network call, which is why refreshLocalData and getCards use it.
     */
    private fun createCardsModelMapFromExistingData(): List<CardModel>?{

        val allUserMemberships = realm.copyFromRealm(realm.where(Membership::class.java).findAll())
        val listOfSavedCards = realm.copyFromRealm(realm.where(Card::class.java).findAll())

        val mergeCards: List<CardModel>? = listOfSavedCards?.let {
            merge(allUserMemberships, it)
        }

        mergeCards?.forEach {
            cardsModelMap[it.cardId] = it
        }
       return mergeCards?.sortedBy { sortCards(it) }
    }

    /**
     * Example: memberships A (provider "x") and B (empty provider), with one card for provider "X"
     * that has definitions, give two models: the card merged with A, and B on its own. A card with
     * no matching membership, or with no definitions, gives no model. If several memberships
     * match, the last one wins.
     */
    private fun merge(
        memberships: List<Membership>,
        cards: List<Card>
    ): List<CardModel> {

        val cardModels = ArrayList<CardModel>()

        cards.forEach { card ->

            var membership: Membership? = null

            val model = CardModel()

            memberships.forEach {
                if (it.providerId.equals(card.providerId, ignoreCase = true)) {
                    membership = it
                }
            }

            membership?.let {
                if(!card.cardDefinitions.isNullOrEmpty()){
                    model.merge(card, it)
                    cardModels.add(model)
                }
            }

        }

        // Memberships without a providerId become cards of their own
        memberships.forEach {
            if (TextUtils.isEmpty(it.providerId)) {
                val model = CardModel()
                model.fromMembership(it)
                cardModels.add(model)
            }
        }

        return cardModels.sortedBy { sortCards(it) }

    }

    /**
     * Sort key is the provider name, or the issuer when the name is null or empty. sortedBy puts
     * null keys first.
     */
    private fun sortCards(
        model: CardModel
    ): String? {
        return if (model.providerSettings?.name.isNullOrEmpty()) {
            model.issuer
        } else {
            model.providerSettings?.name
        }
    }

    /**
     * Builds one model and overwrites any cached model with the same cardId.
     */
    fun merge(card: Card, membership: Membership) {
        val model = CardModel()
        model.merge(card, membership)
        cardsModelMap[model.cardId] = model
    }

    /**
     * For a manual membership, providerId is matched against membership ids among entries with an
     * empty providerId; if none match, the callback is never called. Otherwise the card for that
     * provider is fetched and merged. The flag at the end is cleared as soon as the request
     * starts, before any result arrives.
     */
    fun reloadMembershipsAndGetNewCard(
        providerId: String,
        isManualMembership: Boolean,
        callback: DataCallback<String>
    ) {
        getProviders(object : DataCallback<List<Membership>> {
            override fun onSuccess(data: List<Membership>) {

                val memberships = data

                if (isManualMembership) {
                    memberships.forEach {
                        if (TextUtils.isEmpty(it.providerId) && it.id.equals(providerId, true)) {
                            val model = CardModel()
                            model.fromMembership(it)
                            cardsModelMap[model.cardId] = model
                            callback.onSuccess(model.cardId)
                            latestUpdatesAreFetched = false
                            return
                        }
                    }
                } else {
                    getCardsInternalForProviderId(providerId, object: DataCallback<Card> {
                        override fun onSuccess(data: Card) {
                            val model = CardModel()
                            memberships.forEach {
                                if (it.providerId.equals(
                                        data.providerId,
                                        ignoreCase = true
                                    )
                                ) {
                                    // With no matching membership the model stays as the default
                                    // CardModel and is still cached and reported.
                                    model.merge(data, it)
                                }
                            }
                            cardsModelMap[model.cardId] = model
                            callback.onSuccess(model.cardId)
                        }
                    })
                }

            }
        })
        latestUpdatesAreFetched = false
    }

    /**
     * Calls back once for each returned card whose providerId matches without regard to case. On
     * network failure it filters all stored cards the same way.
     */
    private fun getCardsInternalForProviderId(providerId: String, callback: DataCallback<Card>) {
        getCardsAPI(realm, listOf(providerId), object : DataCallback<List<Card>> {
            override fun onSuccess(data: List<Card>) {
                data.forEach { card ->
                    if (card.providerId.equals(providerId, ignoreCase = true)) {
                        callback.onSuccess(card)
                    }
                }
            }
        })
    }

    /**
     * The Realm query and the map check both compare providerId exactly. UUID.toString gives
     * lowercase hex, so only lowercase stored ids match. The stored setting is changed inside a
     * transaction, and the cached model is updated separately.
     */
    fun onMembershipNotificationsUpdated(
        uuid: UUID,
        locationServicesEnabled: Boolean
    ) {

        val providerIdString = uuid.toString()

        val userCard = realm.where(Membership::class.java).equalTo("providerId", providerIdString).findFirst()

        realm.executeTransaction {
            userCard?.let {
                it.settings?.let { settings ->
                    settings.locationServicesEnabledByUser = locationServicesEnabled
                }
            }
        }

        cardsModelMap.entries.forEach { entry->
            val cardModel = entry.value
            if (cardModel.providerId == providerIdString) {
                cardModel.locationServicesEnabledByUser = locationServicesEnabled
            }
        }
    }

    fun deleteCard(providerId: String) {

        var manual = false

        // deleteManualCard runs inside this transaction because deleteFromRealm needs one. The
        // manual flag then skips the map cleanup below, since deleteManualCard already did it.
        realm.executeTransaction {
            val card = realm.where(Card::class.java).equalTo("providerId", providerId).findFirst()
            if(card == null){
                deleteManualCard(providerId)
                manual = true
                return@executeTransaction
            }
            card.deleteFromRealm()

            val membership = realm.where(Membership::class.java).equalTo("providerId", providerId).findFirst()
            membership?.deleteFromRealm()

        }

       if(manual) return

       var cardId = ""
        cardsModelMap.entries.forEach { entry ->
            if (entry.value.providerId.equals(providerId,true)){
                cardId = entry.value.cardId
            }
        }
        cardsModelMap.remove(cardId)
        latestUpdatesAreFetched = false
    }

    /**
     * Returns true once per batch of changes and false on later calls until another change clears
     * the flag.
     */
    fun hasNewUpdates(): Boolean {
        if (latestUpdatesAreFetched) {
            return false
        }
        latestUpdatesAreFetched = true
        return true
    }

    /**
     * Here providerId holds a membership id. It must be called inside a Realm transaction.
     */
    private fun deleteManualCard(providerId: String) {
        val membership = realm.where(Membership::class.java).equalTo("id", providerId).findFirst()
        membership?.deleteFromRealm()
        var cardId = ""
        cardsModelMap.entries.forEach { entry ->
            if (entry.value.membershipId == providerId){
                cardId = entry.value.cardId
            }
        }
        cardsModelMap.remove(cardId)
        latestUpdatesAreFetched = false
    }

    /**
     * getCards(null) refills the map from Realm right away, so the returned list reflects stored
     * data; network results reach the map only later.
     */
    fun getCardsImmediate(): List<CardModel>{
        getCards(null)
       return cardsModelMap.values.toList().sortedBy {  sortCards(it) }
    }

    /**
     * Clears both tables, the fetch timestamp (so the next fetch starts again from -1) and the
     * cache. The update flag is left as it is.
     */
    fun dispose() {
        realm.executeTransaction {
            realm.delete(Membership::class.java)
            realm.delete(Card::class.java)
        }
        preferences.edit().remove(KEY_LAST_FETCH_TIMESTAMP).apply()
        cardsModelMap.clear()
    }

    /**
     * Realm is queried with the lowercased id, while the map lookup ignores case. forceNewFetch
     * makes no network call; it only rebuilds the cached model from stored objects when both the
     * card and the membership exist.
     */
    fun getCardByProvider(providerId: String, forceNewFetch: Boolean = false): CardModel? {

        val membership = Realm.getDefaultInstance().where(Membership::class.java)
            .equalTo("providerId", providerId.lowercase(Locale.getDefault())).findFirst()
        val card = Realm.getDefaultInstance().where(Card::class.java)
            .equalTo("providerId", providerId.lowercase(Locale.getDefault())).findFirst()

        if(forceNewFetch && card != null && membership != null){
            merge(card, membership)
        }

        cardsModelMap.entries.forEach { entry->
            if(entry.value.providerId.equals(providerId, ignoreCase = true)){
                return entry.value
            }
        }

        return null
    }

    fun refreshLocalData(){
        // Force refresh local data
        createCardsModelMapFromExistingData()
    }

    /**
     * Exact, case-sensitive match, unlike getCardByProvider; getCardId returns an empty string
     * when nothing matches.
     */
    fun hasMembership(id: String): Boolean {
        cardsModelMap.entries.forEach { entry ->
            if (entry.value.providerId == id) {
                return true
            }
        }
        return false
    }

    fun getCardId(id: String): String {
        cardsModelMap.entries.forEach { entry ->
            if (entry.value.providerId == id) {
                return entry.value.cardId
            }
        }
        return ""
    }

}

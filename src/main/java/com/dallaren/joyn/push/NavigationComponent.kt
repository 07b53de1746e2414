/*
 * Turns an incoming deep-link Uri into the screens the app opens. handleDeepLink takes one of two
 * routes. When destroyCurrentActivity is set, it maps the Uri's host and path to a
 * DeepLinkEndPoint, builds a TaskStackBuilder back stack (rooted at MainActivity when
 * buildStacksWithRoot is set), launches it with a scene transition and finishes the current
 * activity. Otherwise generateStack reads the path segments into an ordered map of endpoint keys
 * to extras, and handleDeepLink starts one activity per entry in that order. The lastPattern field
 * carries the previous segment's endpoint through generateStack, so an id segment is read
 * according to the segment before it.
 */
package com.dallaren.joyn.push

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.TaskStackBuilder

import com.dallaren.joyn.network.RetrofitApi
import com.dallaren.joyn.push.NavigationComponent.DeepLinkEndPoint.*
import com.dallaren.joyn.ui.MainActivity
import com.dallaren.joyn.ui.membership.AddMembershipActivity
import com.dallaren.joyn.ui.membership.AddMembershipListActivity
import com.dallaren.joyn.ui.message.MessageWebViewActivity
import com.dallaren.joyn.ui.partner.CardActivity
import com.dallaren.joyn.ui.support.FeedbackActivity
import com.dallaren.joyn.ui.useraccount.UserAccountProfileActivity
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers

import java.util.UUID

/**
 * The current activity is used both as the Intent context for every launched screen and as the one
 * finished after a stack launch; api is only needed for the card-benefits request in
 * generateStack.
 */
class NavigationComponent(private val activity: Activity,
                          private val uri: Uri,
                          private var destroyCurrentActivity: Boolean,
                          private val buildStacksWithRoot: Boolean,
                          private val api: RetrofitApi.JoynApi? = null
) {

    /**
     * Endpoint matched by the previous path segment in generateStack; it is instance state, so it
     * keeps the last segment's value after a call returns.
     */
    private var lastPattern: DeepLinkEndPoint? = null
    fun handleDeepLink() {
        // getEndPoint returns only MESSAGE, CAROUSEL, ADD_MEMBERSHIP or CARD, so only those
        // branches are reached on this route.
        if (destroyCurrentActivity) when (DeepLinkEndPoint.getEndPoint(uri)) {
            CAROUSEL -> execute(buildBasicStack(MainActivity.Tab.CAROUSEL))
            INBOX -> execute(buildBasicStack(MainActivity.Tab.INBOX))
            PROFILE -> execute(buildBasicStack(MainActivity.Tab.PROFILE))
            MESSAGE -> execute(buildMessageStack())
            MEMBERSHIPS -> execute(buildMembershipsStack())
            ADD_MEMBERSHIP -> execute(buildAddMembershipsStack())
            CARD -> execute(buildCardStack())
            FEEDBACK -> execute(buildFeedbackStack())
            TILE -> {
                throw NotImplementedError()
            }
            BENEFITS, NONE -> {}
        } else {
            // A null result (a Uri with no path segments) makes the chain below skip, so nothing
            // is started.
            val stack = generateStack(uri, api)
            // The map keeps insertion order, so activities start in the order their segments
            // appeared; a key assigned again keeps its first position.
            stack?.entries?.withIndex()?.forEach { (position, pair) ->
                when (pair.key) {
                    DeepLinkEndPoint.PROFILE.key -> {
                        val profileIntent = Intent(activity, UserAccountProfileActivity::class.java)
                        // Every entry but the last gets FLAG_ACTIVITY_NO_ANIMATION, so only the
                        // final screen animates; with one entry, position 0 is not below size
                        // minus 1 (0), so it animates. Assigning flags replaces any flags already
                        // set.
                        if (position < (stack?.size?.minus(1) ?: 0))
                            profileIntent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                        activity.startActivity(profileIntent)
                    }

                    DeepLinkEndPoint.FEEDBACK.key -> {
                        val feedbackIntent = Intent(activity, FeedbackActivity::class.java)
                        if (position < (stack?.size?.minus(1) ?: 0))
                            feedbackIntent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                        activity.startActivity(feedbackIntent)
                    }

                    DeepLinkEndPoint.MEMBERSHIPS.key -> {
                        val membershipsIntent = Intent(activity, AddMembershipListActivity::class.java)
                        activity.startActivity(membershipsIntent)
                    }
                    DeepLinkEndPoint.ADD_MEMBERSHIP.key -> {
                        val membershipsIntent = Intent(activity, AddMembershipActivity::class.java)
                        if (position < (stack?.size?.minus(1) ?: 0))
                            membershipsIntent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                        // generateStack stores a Bundle with membershipId under this key, so the
                        // cast holds for maps it produces.
                        membershipsIntent.putExtras(pair.value as Bundle)
                        activity.startActivity(membershipsIntent)
                    }

                    DeepLinkEndPoint.INBOX.key -> {
                        val messageIntent = Intent(activity, MessageWebViewActivity::class.java)
                        if (position < (stack?.size?.minus(1) ?: 0))
                            messageIntent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                        // MessageWebViewActivity looks the message up by its data's last segment.
                        messageIntent.data = Uri.parse("joyn://messagesandoffers/${(pair.value as Bundle).getString("messageId")}")
                        activity.startActivity(messageIntent)
                    }

                    DeepLinkEndPoint.CARD.key -> {
                        val cardIntent = Intent(activity, CardActivity::class.java)
                        if (position < (stack?.size?.minus(1) ?: 0))
                            cardIntent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                        // The Bundle carries cardId, taken from the segment that followed "cards".
                        cardIntent.putExtras(pair.value as Bundle)
                        activity.startActivity(cardIntent)
                    }
                }
            }
        }
    }

    /**
     * These builders differ only in the screens pushed after the optional MainActivity root.
     */
    private fun buildFeedbackStack(): TaskStackBuilder = buildBasicStack().addFeedbackView()
    private fun buildMembershipsStack(): TaskStackBuilder = buildBasicStack().addMembershipView()
    private fun buildProfileStack(): TaskStackBuilder = buildBasicStack().addProfileView()
    private fun buildMessageStack(tab: MainActivity.Tab = MainActivity.Tab.INBOX): TaskStackBuilder {
        return buildBasicStack(tab = tab).addMessageView()
    }
    /**
     * addPromotionView is called without extras, so AddMembershipActivity is created from the Uri.
     */
    private fun buildAddMembershipsStack(tab: MainActivity.Tab = MainActivity.Tab.CAROUSEL): TaskStackBuilder = buildBasicStack().addMembershipView().addPromotionView()

    private fun buildProfileStack(tab: MainActivity.Tab = MainActivity.Tab.CAROUSEL): TaskStackBuilder = buildBasicStack().addMembershipView().addPromotionView()

    private fun buildCardStack(tab: MainActivity.Tab = MainActivity.Tab.CAROUSEL): TaskStackBuilder = buildBasicStack(tab = tab, isCard = true)


    /**
     * With buildStacksWithRoot false the builder starts empty and the first added screen becomes
     * the bottom of the task.
     */
    private fun buildBasicStack(tab: MainActivity.Tab = MainActivity.Tab.CAROUSEL, isCard: Boolean = false): TaskStackBuilder {
        return TaskStackBuilder.create(activity).apply {
            if (buildStacksWithRoot)
                addRootView(tab = tab, isCard = isCard)
        }
    }

    private fun TaskStackBuilder.addMembershipView(): TaskStackBuilder = addGenericView(AddMembershipListActivity::class.java)
    private fun TaskStackBuilder.addFeedbackView(): TaskStackBuilder = addGenericView(FeedbackActivity::class.java)
    private fun TaskStackBuilder.addCardView(extras: Bundle? = null): TaskStackBuilder = addGenericView(CardActivity::class.java, extras)
    private fun TaskStackBuilder.addProfileView(): TaskStackBuilder = addGenericView(UserAccountProfileActivity::class.java)
    /**
     * With extras, the membership id is read with an empty-string default; without extras the
     * whole Uri is handed to AddMembershipActivity.create. addNextIntent here adds no parent
     * activities, unlike addGenericView.
     */
    private fun TaskStackBuilder.addPromotionView(extras: Bundle? = null): TaskStackBuilder {
        val intent = extras?.let {
            val membershipId = it.getString("membershipId","")
            AddMembershipActivity.create(activity, membershipId)
        } ?: run {
            AddMembershipActivity.create(activity,uri)
        }
        return addNextIntent(intent)
    }
    private fun TaskStackBuilder.addMessageView(extras: Bundle? = null): TaskStackBuilder = addGenericView(MessageWebViewActivity::class.java, extras)
    /**
     * MainActivity reads "selectedTab" as the tab's index and "isCard" to choose the card view,
     * e.g. buildCardStack passes isCard true.
     */
    private fun TaskStackBuilder.addRootView(tab: MainActivity.Tab = MainActivity.Tab.CAROUSEL, isCard: Boolean = false): TaskStackBuilder {
        val bundle = Bundle().apply {
            putInt("selectedTab",tab.getIndex())
            putBoolean("isCard",isCard)
        }
        return addGenericView(MainActivity::class.java,bundle)
    }

    private fun TaskStackBuilder.addGenericView(activityClassName: Class<*>, extras: Bundle? = null): TaskStackBuilder {
        val intent = Intent(activity, activityClassName)
        // Every screen built this way receives the original deep-link Uri as its data.
        intent.data = uri
        extras?.let{
            intent.putExtras(it)
        }
        // addNextIntentWithParentStack also inserts the activity's declared parent chain before
        // it.
        return addNextIntentWithParentStack(intent)
    }

    private fun execute(stack: TaskStackBuilder) {
        // The scene transition options are passed to every intent in the stack, which is then
        // started in one call; the current activity finishes afterwards so it does not stay under
        // the new stack.
        val transitionBundle = ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
        stack.startActivities(transitionBundle)
        activity.finish()
    }

    /**
     * Each endpoint's key is the path segment text that getView matches, and the map key used by
     * generateStack and handleDeepLink.
     */
    enum class DeepLinkEndPoint {
        CAROUSEL {
            override val key: String
                get() = "carousel"
        },
        INBOX {
            override val key: String
                get() = "messages"
        },
        PROFILE {
            override val key: String
                get() = "profile"
        },
        MESSAGE {
            override val key: String
                get() = "message"
        },
        MEMBERSHIPS {
            override val key: String
                get() = "memberships"
        },
        ADD_MEMBERSHIP {
            override val key: String
                get() = "add"
        },
        CARD {
            override val key: String
                get() = "cards"
        },
        FEEDBACK {
            override val key: String
                get() = "feedback"
        },
        TILE {
            override val key: String
                get() = ""
        },
        BENEFITS {
            override val key: String
                get() = "benefits"
        },
        NONE {
            override val key: String
                get() = ""
        };

        abstract val key: String

        companion object {
            /**
             * Host decides first; only the two web hosts look at the path, and any other host
             * falls back to CAROUSEL.
             */
            fun getEndPoint(uri: Uri): DeepLinkEndPoint {
                return when {
                    uri.host == "messagesandoffers" -> MESSAGE
                    uri.host == "app" -> CAROUSEL
                    uri.host == HOST_NO -> when {
                        // The add-membership check runs first, so a path containing both
                        // "addMembership" and "membership" maps to ADD_MEMBERSHIP. contains is
                        // case-sensitive.
                        uri.path?.contains(PATH_ADD_MEMBERSHIP) == true -> ADD_MEMBERSHIP
                        uri.path?.contains(PATH_MEMBERSHIP) == true || uri.path?.contains(PATH_CARD) == true -> CARD
                        else -> CAROUSEL
                    }
                    uri.host == HOST_APP -> when {
                        uri.path?.contains(PATH_ADD_MEMBERSHIP) == true -> ADD_MEMBERSHIP
                        uri.path?.contains(PATH_MEMBERSHIP) == true || uri.path?.contains(PATH_CARD) == true -> CARD
                        else -> CAROUSEL
                    }
                    else -> CAROUSEL
                }
            }

            fun getView(viewName: String): DeepLinkEndPoint {
                // Searches in declaration order and returns NONE for any segment with no matching
                // key, which generateStack treats as an id.
                return values().firstOrNull { it.key == viewName } ?: NONE
            }
        }
    }

    companion object {

        const val HOST_APP = "www.mainhost.example"
        const val HOST_NO = "www.nordichost.example"
        const val PATH_ADD_MEMBERSHIP = "addMembership"
        const val PATH_BENEFITS = "benefits"
        const val PATH_UPDATE_APP = "update-app"
        const val PATH_MEMBERSHIP = "membership"
        const val PATH_CARD = "cards"
        const val REQUIRMENT_REWRITE = "rewrite"

    }

    /**
     * Worked example: "/memberships/123" gives "memberships" → null, then "123" (NONE after
     * MEMBERSHIPS) reassigns memberships to null and adds "add" → membershipId 123, so the list
     * opens and then AddMembershipActivity.
     */
    fun generateStack(uri: Uri, api: RetrofitApi.JoynApi? = null): Map<String, Bundle?>? {
        val endpoints: MutableMap<String, Bundle?> = mutableMapOf()
        val stackBuilder = buildBasicStack()
        // Returning null here leaves lastPattern unchanged.
        if(uri.pathSegments.size == 0) return null
        uri.pathSegments.forEach {pathSegment ->
            when(DeepLinkEndPoint.getView(pathSegment)){

                DeepLinkEndPoint.PROFILE -> endpoints[DeepLinkEndPoint.PROFILE.key] = null
                DeepLinkEndPoint.FEEDBACK -> endpoints[DeepLinkEndPoint.FEEDBACK.key] = null
                DeepLinkEndPoint.MEMBERSHIPS -> endpoints[DeepLinkEndPoint.MEMBERSHIPS.key] = null

                // A segment matching no key is treated as the id for the previous segment's
                // endpoint; with no previous endpoint, or one not listed below, it is ignored.
                DeepLinkEndPoint.NONE -> lastPattern?.let {
                    when (it) {
                        DeepLinkEndPoint.INBOX -> {
                            val bundle = Bundle().apply {
                                putString("messageId", pathSegment)
                            }
                            endpoints[DeepLinkEndPoint.INBOX.key] = bundle
                        }
                        DeepLinkEndPoint.MEMBERSHIPS -> {
                            val bundle = Bundle().apply {
                                putString("membershipId", pathSegment)
                            }
                            endpoints[DeepLinkEndPoint.MEMBERSHIPS.key] = null
                            endpoints[DeepLinkEndPoint.ADD_MEMBERSHIP.key] = bundle
                        }
                        DeepLinkEndPoint.CARD -> {
                            val bundle = Bundle().apply {
                                putString("cardId", pathSegment)
                            }
                            endpoints[DeepLinkEndPoint.CARD.key] = bundle
                            // The request runs only when the link ends in "benefits" and an api
                            // was given. UUID.fromString throws IllegalArgumentException if the id
                            // segment is not in UUID form.
                            if(uri.lastPathSegment == PATH_BENEFITS && api != null)
                            {
                                val cardId = UUID.fromString(pathSegment)
                                // The subscription completes on its own schedule, so the map may
                                // already have been returned and iterated before the callback
                                // runs.
                                api.getCardWithTiles(cardId)
                                    .applySchedulers()
                                    .doFinally {
                                    }
                                    .subscribe({
                                        endpoints[DeepLinkEndPoint.CARD.key] = bundle
                                    }, { error ->
                                        ErrorHandler.show(error)
                                    })
                            } else {}

                        }
                        else -> {}
                    }
                }

                else -> {}
            }
            // Recomputed from the same segment so the next segment knows what preceded it; for
            // example "cards" sets CARD, and the following id fills the cardId Bundle.
            lastPattern = DeepLinkEndPoint.getView(pathSegment)
        }
        return endpoints
    }
}

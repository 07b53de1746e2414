/*
 * Two nullable unread counts, for messages and offers, both defaulting to null.
 */
package com.dallaren.joyn.data.model

data class Notifications (

    val UnreadMessages: Int? = null,
    val UnreadOffers: Int? = null

    )

/*
 * Pairs a partner name and membership id with a mutable notification flag.
 */
package com.dallaren.joyn.data.model

data class NotificationSettings(
    val PartnerName: String,
    var RecieveNotifications: Boolean,
    val UserMembershipId: Int
)

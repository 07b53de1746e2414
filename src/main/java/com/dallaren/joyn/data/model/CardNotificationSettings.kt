/*
 * Parcelable pair of nullable flags for push notifications and location services, so it can be
 * passed between Android components.
 */
package com.dallaren.joyn.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CardNotificationSettings(
    var ReceivePushNotifications: Boolean? = null,
    var LocationServicesEnabled: Boolean?
) : Parcelable

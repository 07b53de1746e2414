/*
 * Holds a user's language culture, country code, per-partner notification settings and
 * system-notification flag.
 */
package com.dallaren.joyn.data.model

data class UserSettings(var LanguageCulture: String,
                        var CountryCode: String,
                        val PartnerNotifications: Array<NotificationSettings> = emptyArray(),
                        var ReceiveSystemNotifications: Boolean) {

}

/*
 * Holds optional app-launch and store links for iOS and Android, tied to one partner tile.
 */
package com.dallaren.joyn.data.model

data class AppToAppTile(
        val Id: Int? = null,
        val JoynPartnerId: Int? = null,
        val TileId: Int? = null,
        val IosAppUrl: String? = null,
        val IosStoreUrl: String? = null,
        val AndroidAppUrl: String? = null,
        val AndroidStoreUrl: String? = null
)

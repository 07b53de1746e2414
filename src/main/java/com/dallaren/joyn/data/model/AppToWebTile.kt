/*
 * Holds an optional web link tied to one partner tile.
 */
package com.dallaren.joyn.data.model

data class AppToWebTile(
        val Id: Int? = null,
        val JoynPartnerId: Int? = null,
        val TileId: Int? = null,
        val WebUrl: String? = null
)

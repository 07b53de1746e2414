/*
 * Holds a tile's ids and its web URL; each property defaults to null.
 */
package com.dallaren.joyn.data.model

data class AppToWebEmbeddedTile(
    val Id: Int? = null,
    val JoynPartnerId: Int? = null,
    val TileId: Int? = null,
    val WebUrl: String? = null
)

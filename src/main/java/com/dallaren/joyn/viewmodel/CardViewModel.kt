/*
 * Keeps three tile lists for a card's provider and lets callers look up a tile by id in each list.
 * For non-manual cards, the init block starts three separate api loads, and each one replaces its
 * empty list when it finishes. A failed load goes to ErrorHandler and leaves its list empty.
 * Manual cards never load tiles, so every lookup on them returns null.
 */
package com.dallaren.joyn.viewmodel

import android.app.Application

import com.dallaren.joyn.data.model.AppToAppTile
import com.dallaren.joyn.data.model.AppToWebTile
import com.dallaren.joyn.data.model.NewCard
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers

class CardViewModel(application: Application, card: NewCard) : BaseViewModel(application) {
    var card: NewCard = card

    private var appToWebEmbeddedTiles: List<AppToWebTile> = listOf()
    private var appToAppTiles: List<AppToAppTile> = listOf()
    private var appToWebTiles: List<AppToWebTile> = listOf()

    init {
        if (!card.isManualCard()) {
            getAppToAppTiles()
            getAppToWebEmbeddedTiles()
            getAppToWebTiles()
        }
    }

    private fun getAppToAppTiles() {
        disposable.add(api.getAppToAppTile(card.ProviderId)
                .applySchedulers()
                .subscribe({
                    appToAppTiles = it
                }, { ErrorHandler.show(it) }))
    }

    private fun getAppToWebTiles() {
        disposable.add(api.getAppToWebTile(card.ProviderId)
                .applySchedulers()
                .subscribe({
                    appToWebTiles = it
                }, { ErrorHandler.show(it) }))
    }

    private fun getAppToWebEmbeddedTiles() {
        disposable.add(api.getAppToWebEmbeddedTiles(card.ProviderId)
                .applySchedulers()
                .subscribe({
                    appToWebEmbeddedTiles = it
                }, { ErrorHandler.show(it) }))
    }

    /**
     * Returns null if the tile is absent or its list has not loaded yet. If ids repeat, find
     * returns the first match.
     */
    fun findAppToWeb(tileId: Int): AppToWebTile? {
        return appToWebTiles.find { it.TileId == tileId }
    }

    fun findAppToApp(tileId: Int): AppToAppTile? {
        return appToAppTiles.find { it.TileId == tileId }
    }

    fun findEmbedded(tileId: Int): AppToWebTile? {
        return appToWebEmbeddedTiles.find { it.TileId == tileId }
    }
}

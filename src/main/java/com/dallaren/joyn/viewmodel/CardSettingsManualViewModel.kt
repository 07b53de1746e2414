/*
 * Card settings view model for manual cards, with no behaviour of its own.
 */
package com.dallaren.joyn.viewmodel

import android.app.Application
import com.dallaren.joyn.data.model.CardModel

class CardSettingsManualViewModel(app: Application, card: CardModel) :
    BaseCardSettingsViewModel(app, card)

package com.dallaren.joyn.views

import android.text.TextWatcher

/**
 * A TextWatcher for listeners that only need afterTextChanged.
 */
abstract class TitleTextWatcher : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}

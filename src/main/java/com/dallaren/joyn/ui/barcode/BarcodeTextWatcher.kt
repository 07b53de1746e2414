package com.dallaren.joyn.ui.barcode

import com.dallaren.joyn.views.TitleTextWatcher

/**
 * The same afterTextChanged-only TextWatcher as the views use.
 */
typealias BarcodeTextWatcher = TitleTextWatcher

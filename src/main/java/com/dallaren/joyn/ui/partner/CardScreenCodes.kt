/*
 * Shared integer request and result codes for the card screens.
 */
package com.dallaren.joyn.ui.partner

const val REQUEST_CAMERA_PERMISSION = 1
const val RESULT_UPDATED = 2
const val RESULT_REMOVED = 1

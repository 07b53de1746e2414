package com.dallaren.joyn.ui

/**
 * Package-level request code; keep it distinct from other request codes handled by the same
 * activity.
 */
const val REQUEST_REWRITE = 1

package com.dallaren.joyn.ui.message

/**
 * listener for actions, success will have action completed(server and local DB).
 * success will update the UI to reflect the change
 */
interface OnActionListener {
    /**
     * Called only after both the server and the local DB delete have completed.
     */
    fun onSuccess()
}

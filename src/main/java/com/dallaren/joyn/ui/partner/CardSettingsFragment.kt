package com.dallaren.joyn.ui.partner

/**
 * Argument key telling whether the membership was deleted.
 */
const val ARG_WAS_MEMBERSHIP_DELETED = "wasMembershipDeleted"

package com.dallaren.joyn.ui.partner

/**
 * Argument key strings; readers must use these exact values.
 */
const val ARG_DEEP_LINK_TO_BENEFITS = "benefitsTileDeepLink"

const val ARG_IS_CREATED = "isCreated"

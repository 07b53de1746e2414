/*
 * Carries only a first and last name; either may be null, but neither has a default, so both must
 * be passed.
 */
package com.dallaren.joyn.data.model

data class UserLookupData(
      val FirstName :String?,
      val LastName :String?
)

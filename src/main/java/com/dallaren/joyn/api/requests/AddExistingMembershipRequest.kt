package com.dallaren.joyn.api.requests

import java.util.UUID

/**
 * One queued call of PUT api/membership/addExistingMembership/{id}/{memberId} with its fields.
 */
class AddExistingMembershipRequest {
    var id: Int = 0
    lateinit var memberId: UUID
    var fields: Map<String, String> = mapOf()
}

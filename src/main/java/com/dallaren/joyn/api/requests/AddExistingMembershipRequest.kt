package com.dallaren.joyn.api.requests

import java.util.UUID

/**
 * One queued addExistingMembership call: the membership's id, the member's id and the fields sent
 * as the body.
 */
class AddExistingMembershipRequest {
    var id: Int = 0
    lateinit var memberId: UUID
    var fields: Map<String, String> = HashMap()
}

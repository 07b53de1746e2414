/*
 * Wraps a single client identifier stored as a UUID.
 */
package com.dallaren.joyn.data.model

import java.util.UUID

data class FluxloopMetadata(
    val ClientId: UUID
)

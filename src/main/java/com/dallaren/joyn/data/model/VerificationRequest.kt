/*
 * Holds a single Code string; the data class supplies equals and copy.
 */
package com.dallaren.joyn.data.model

data class VerificationRequest(val Code: String) {}

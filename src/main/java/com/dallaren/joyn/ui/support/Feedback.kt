/*
 * Payload posted to the feedback api: the rating's string form plus the comment.
 */
package com.dallaren.joyn.ui.support

data class Feedback(
    val FeedbackType: String,
    val Comment: String
)

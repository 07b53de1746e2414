/*
 * Lists the three feedback outcomes, each printed as a capitalised word by toString;
 * FeedbackReceivedFragment refuses NONE.
 */
package com.dallaren.joyn.ui.support

enum class FeedbackType {
    NONE {
        override fun toString() = "None"
    },
    NEGATIVE {
        override fun toString() = "Negative"
    },
    POSITIVE {
        override fun toString() = "Positive"
    }
}

/*
 * Ready-made values for LogBuilder.add; toBundle turns each into its toString text, so partner,
 * basic or manual is what gets sent.
 */
package com.dallaren.joyn.log

enum class LogEventValue {
    EVENT_VALUE_PARTNER
    {
        override fun toString(): String {
            return "partner"
        }
    },
    EVENT_VALUE_BASIC
    {
        override fun toString(): String {
            return "basic"
        }
    },
    EVENT_VALUE_MANUAL
    {
        override fun toString(): String {
            return "manual"
        }
    }
}

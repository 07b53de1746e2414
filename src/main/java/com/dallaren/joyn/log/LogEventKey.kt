/*
 * Names the parameter keys attached to events; LogBuilder.add stores each under its toString text,
 * so that text becomes the parameter name.
 */
package com.dallaren.joyn.log

enum class LogEventKey {
    EVENT_KEY_CARD_TYPE
    {
        override fun toString(): String {
            return "card_type"
        }
    },
    EVENT_KEY_FILTERED
    {
        override fun toString(): String {
            return "filtered"
        }
    },
    EVENT_KEY_NEW_LANGUAGE
    {
        override fun toString(): String {
            return "new_language"
        }
    },
    EVENT_KEY_NEW_REGION
    {
        override fun toString(): String {
            return "new_region"
        }
    },
    EVENT_KEY_ALLOWED
    {
        override fun toString(): String {
            return "allowed"
        }
    }
    ;
    /**
     * Declared abstract, so every key must define its own text.
     */
    abstract override fun toString(): String
}

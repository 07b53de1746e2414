/*
 * Maps each kind of web view loading error to a short code string, which each constant must supply
 * through toString.
 */
package com.dallaren.joyn.ui

enum class WebViewErrorType {
    INTERNAL_SERVER_ERROR {
        override fun toString(): String = "500"
    },
    NOT_FOUND {
        override fun toString(): String = "404"
    },
    BAD_URL {
        override fun toString(): String = "bad_url"
    },
    GENERIC_ERROR {
        override fun toString(): String = "not_connected"
    };

    abstract override fun toString(): String
}

@file:JvmName("ErrorHandlerKt")

package com.dallaren.joyn.utils

import android.os.Bundle

fun Bundle.toLogString(): String {
    val sb = StringBuilder("Bundle{")
    // An empty bundle gives "Bundle{}"; each key is listed once as key=value.
    keySet().forEach { key -> sb.append("$key=" + get(key) + "\' ") }
    return sb.append("}").toString()
}

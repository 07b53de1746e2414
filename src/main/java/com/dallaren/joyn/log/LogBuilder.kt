/*
 * Collects event parameters through chained add calls, a repeated key overwriting the earlier
 * value, and logs a copy of them.
 */
package com.dallaren.joyn.log

class LogBuilder(private val log: Log) {

    private val eventsMap: MutableMap<String, Any> = mutableMapOf()

    fun add(key: LogEventKey, value: Any): LogBuilder {
        eventsMap[key.toString()] = value
        return this
    }

    fun logEvent(logEvent: LogEvent) {
        log.logEvent(logEvent, HashMap(eventsMap))
    }
}

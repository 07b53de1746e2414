package com.calnevia.internal.core;

/**
 * Base of the SDK parts that publish events, such as the Logger's entries. No part of the SDK
 * subscribes to them, so an event ends here.
 */
public class EventListener {

    public void emit(Object event) {
    }
}

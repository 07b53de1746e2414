package com.calnevia.internal.scan;

/**
 * Receives each sighting a scanner accepts.
 */
public interface EntryListener<T> {

    void onEntry(T entry);
}

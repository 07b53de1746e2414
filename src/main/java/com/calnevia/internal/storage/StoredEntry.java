package com.calnevia.internal.storage;

/**
 * One stored event or log line, as the JSON text that is sent.
 */
public class StoredEntry {

    private String json;

    public StoredEntry setJson(String json) {
        this.json = json;
        return this;
    }

    public String toJson() {
        return json;
    }
}

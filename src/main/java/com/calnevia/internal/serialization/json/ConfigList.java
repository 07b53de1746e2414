package com.calnevia.internal.serialization.json;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * A list of config values that is sent as it is: its text is a JSON array.
 */
public class ConfigList extends ArrayList<Object> {

    @Override
    public String toString() {
        return new JSONArray(this).toString();
    }
}

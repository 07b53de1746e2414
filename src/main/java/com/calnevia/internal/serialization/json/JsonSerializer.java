package com.calnevia.internal.serialization.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

/**
 * Writes the SDK's models as JSON: one key per instance field, null fields left out, nested
 * models and lists written the same way.
 */
public final class JsonSerializer {

    private JsonSerializer() {
    }

    public static JSONObject serialize(Object object) {
        JSONObject json = new JSONObject();
        for (Class<?> type = object.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    json.put(field.getName(), toJsonValue(field.get(object)));
                } catch (IllegalAccessException | JSONException e) {
                    // A value JSON cannot hold, such as NaN, is left out.
                }
            }
        }
        return json;
    }

    private static Object toJsonValue(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject) {
            return value;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        return serialize(value);
    }
}

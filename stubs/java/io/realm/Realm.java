// Stand-in for Realm's Realm: in-memory, one default instance whose tables are lists of the stored objects.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;

import io.realm.annotations.Ignore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements java.io.Closeable {

    /**
     * A single instance serves every thread and call, unlike Realm, which gives each thread its
     * own reference-counted instance.
     */
    private static final Realm DEFAULT = new Realm();

    private final Map<Class<?>, List<Object>> tables = new HashMap<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return DEFAULT;
    }

    /** Realm releases the caller's instance; the one in-memory instance here stays open. */
    @Override
    public void close() {
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Runs the block at once; unlike Realm, nothing is rolled back if the block throws.
     */
    public synchronized void executeTransaction(Transaction transaction) {
        transaction.execute(this);
    }

    /**
     * Needs no open transaction here; Realm throws when writing outside one.
     */
    public synchronized <E> E createObject(Class<E> clazz) {
        E object = newInstance(clazz);
        table(clazz).add(object);
        return object;
    }

    public synchronized <E> E copyToRealm(E object) {
        for (Object stored : table(object.getClass())) {
            if (stored == object) return object;
        }
        E copy = copy(object);
        table(object.getClass()).add(copy);
        return copy;
    }

    public <E> E createObjectFromJson(Class<E> clazz, String json) {
        return copyToRealm(new Gson().fromJson(json, clazz));
    }

    /**
     * Copies any objects, stored or not; Realm throws for unmanaged ones.
     */
    public <E> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) copies.add(copy(object));
        return copies;
    }

    public synchronized void delete(Class<?> clazz) {
        table(clazz).clear();
    }

    synchronized List<Object> table(Class<?> clazz) {
        List<Object> table = tables.get(clazz);
        if (table == null) tables.put(clazz, table = new ArrayList<>());
        return table;
    }

    /** Deep copy of a model, as Realm stores it: fields marked @Ignore keep the new object's defaults. */
    @SuppressWarnings("unchecked")
    private static <E> E copy(E object) {
        if (object instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object item : (RealmList<Object>) object) list.add(copy(item));
            return (E) list;
        }
        if (!(object instanceof RealmObject)) return object;
        E copy = newInstance((Class<E>) object.getClass());
        for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(Ignore.class)) continue;
                field.setAccessible(true);
                try {
                    field.set(copy, copy(field.get(object)));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return copy;
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName() + " needs a constructor without arguments", e);
        }
    }
}

// Stand-in for Realm's RealmQuery: in-memory, filters a table by the fields named, read by reflection.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> names = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        names.add(fieldName);
        values.add(value);
        return this;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Filled once, so later writes leave it unchanged, unlike Realm, whose findAll results are
     * live.
     */
    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>();
        synchronized (realm) {
            for (Object object : realm.table(clazz)) {
                if (matches(object)) results.add(clazz.cast(object));
            }
        }
        return results;
    }

    private boolean matches(Object object) {
        for (int i = 0; i < names.size(); i++) {
            if (!Objects.equals(read(object, names.get(i)), values.get(i))) return false;
        }
        return true;
    }

    private static Object read(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field '" + fieldName + "' in " + object.getClass().getName());
    }
}

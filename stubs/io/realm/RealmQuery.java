// Stand-in for Realm Java (cannot run on a JVM): filters a class's stored objects by field values.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> filters = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    private Object value(Object item, String fieldName) {
        for (Class<?> c = item.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(item);
            } catch (NoSuchFieldException ignored) {
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + fieldName + "'");
    }

    private RealmQuery<E> filter(String fieldName, Predicate<Object> test) {
        filters.add(item -> test.test(value(item, fieldName)));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return filter(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return filter(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return filter(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return filter(fieldName, v -> !Objects.equals(v, value));
    }

    /**
     * Empty values match nothing here; Realm throws instead.
     */
    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return filter(fieldName, v -> Arrays.asList(values).contains(v));
    }

    /**
     * Gives a snapshot, not Realm's live results; a bad field name throws only here and only once
     * an object is stored, where Realm throws as the filter is added.
     */
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E item : realm.all(clazz)) {
            if (filters.stream().allMatch(f -> f.test(item))) found.add(item);
        }
        return new RealmResults<>(realm, found);
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    public long count() {
        return findAll().size();
    }
}
